/*
 * A thin entry point that hands suspected-repeat generation and write-back to a fresh
 * SuspectRepeatServiceImpl, logging before and after each call.
 */
package kd.tmc.fcs.mservice.suspect;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SuspectRepeatService {
	
	private static final Log logger = LogFactory.getLog(SuspectRepeatService.class);
	
	public void suspectRepeatGen(String targetEntity, List<Long> billIds, String operationKey, String checkEntityParam) {
		logger.info("调用疑似防重生成服务方法");
		// TX.requiresNew opens a transaction separate from the caller's, and try-with-resources
		// closes it even if generation throws.
		try (TXHandle txHandle = TX.requiresNew()) {
			SuspectRepeatServiceImpl suspectRepeatServiceImpl = new SuspectRepeatServiceImpl();
			suspectRepeatServiceImpl.suspectRepeatGen(targetEntity, billIds, operationKey, checkEntityParam);
		}
		logger.info("调用疑似防重生成服务结束");
	}
	
	/**
	 * Unlike generation, write-back opens no transaction of its own and runs in whatever context
	 * the caller provides.
	 */
	public void updateSuspectRepeatInfo(List<Long> billIds, Map<String, Set<Long>> confirmBills, String confirmStatus) {
		logger.info("调用疑似防重反写服务");
		SuspectRepeatServiceImpl suspectRepeatServiceImpl = new SuspectRepeatServiceImpl();
		suspectRepeatServiceImpl.updateSuspectRepeatInfo(billIds, confirmBills, confirmStatus);
		logger.info("调用疑似防重反写服务");
	}
}
