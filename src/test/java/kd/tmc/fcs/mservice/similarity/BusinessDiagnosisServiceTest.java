/*
 * Runs BusinessDiagnosisService.diagnosis over bills seeded from JSON resources under /diagnosis,
 * each time against one fcs_riskitemconfig row picked by id. load resets the host with the given
 * settings, clears the store, seeds every top-level key of the resource as an entity table and
 * returns the config. Each case or reload therefore starts from that one resource alone. Configs
 * 900 and 902 in content.json check a payment's purpose against the counterparty's business, 902
 * through a model call. Configs 901 and 903 in business.json compare counterparties with ones
 * already checked.
 */
package kd.tmc.fcs.mservice.similarity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.tmc.fbp.common.risk.RiskItemResult;

class BusinessDiagnosisServiceTest {

	private static DynamicObject load(String data, long configId, JSONObject settings) throws IOException {
		Host.load(new JSONObject(), settings);
		Store.clear();
		// The resource is read from the test classpath under /diagnosis.
		try (InputStream in = BusinessDiagnosisServiceTest.class.getResourceAsStream("/diagnosis/" + data)) {
			JSONObject rows = JSON.parseObject(in, JSONObject.class);
			// Each top-level key names an entity, and its array becomes that table's rows.
			rows.keySet().forEach(entity -> Store.seed(entity, rows.getJSONArray(entity)));
		}
		return BusinessDataServiceHelper.loadSingle(configId, "fcs_riskitemconfig");
	}

	@Test
	void contentScopeFlagsOnlyAPurposeFarFromTheCounterpartysBusiness() throws IOException {
		DynamicObject config = load("content.json", 900L, new JSONObject());
		// Of four bills, only 1001 is flagged.
		List<RiskItemResult> results = new BusinessDiagnosisService().diagnosis(Arrays.asList(1001L, 1002L, 1003L, 1004L), config);

		assertEquals(1, results.size());
		RiskItemResult result = results.get(0);
		assertEquals(Long.valueOf(1001L), result.getBillId());
		assertEquals("cas_paybill", result.getDataType());
		// The detail quotes both the counterparty's business and the stated purpose.
		assertTrue(result.getErrorDescDetail().contains("软件开发与技术服务"));
		assertTrue(result.getErrorDescDetail().contains("购买办公家具"));
	}

	@Test
	void contentScopeByModelSurfacesAFailedCall() throws IOException {
		DynamicObject config = load("content.json", 902L, new JSONObject());
		KDBizException e = assertThrows(KDBizException.class,
				() -> new BusinessDiagnosisService().diagnosis(Collections.singletonList(1001L), config));

		// The first recorded prompt call; its errMsg becomes the exception's message.
		Map<?, ?> call = (Map<?, ?>) Host.outboxes().get("ai.prompt").get(0);
		assertEquals(call.get("errMsg"), e.getMessage());
	}

	@Test
	void otherScopeFlagsABillWhoseCounterpartyResemblesACheckedOne() throws IOException {
		DynamicObject config = load("business.json", 901L, new JSONObject());
		List<RiskItemResult> results = new BusinessDiagnosisService().diagnosis(Arrays.asList(2001L, 2002L, 2003L, 2004L), config);

		assertEquals(1, results.size());
		assertEquals("P-1", results.get(0).getBillNo());

		// two configs alike: the bill flagged by the first one's last batch is not checked again
		DynamicObject twoConfigs = load("business.json", 903L, new JSONObject());
		// Reloading clears the first run's results, so this count comes from config 903 alone.
		assertEquals(1, new BusinessDiagnosisService().diagnosis(Arrays.asList(2001L, 2002L, 2003L, 2004L), twoConfigs).size());
	}
}
