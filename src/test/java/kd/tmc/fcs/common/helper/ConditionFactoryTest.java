/*
 * Tests ConditionFactory against stored demo_condbill rows. Each test builds the stored JSON of a
 * condition (filter rows with brackets, operators, values and logic, plus a free expression),
 * deserializes it into a CRCondition and initializes the factory for the entity. The condition is
 * then checked in two ways: runCondition narrows a set of ids to the stored bills that match, and
 * in-memory bills are matched head and entry rows alike.
 */
package kd.tmc.fcs.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Store;

/** Stored conditions on demo_condbill (test metadata): rows, brackets, logic and expression. */
class ConditionFactoryTest {

	private static final String ENTITY = "demo_condbill";

	/**
	 * JUnit Jupiter creates a new test instance for each test method by default, so every test
	 * starts with a fresh factory.
	 */
	private final ConditionFactory factory = new ConditionFactory();

	@BeforeEach
	void seed() {
		// Clearing before seeding keeps rows from other tests out of each run.
		Store.clear();
		Store.seed("bos_org", JSON.parseArray("[{id:100,number:'ORG-A'},{id:200,number:'ORG-B'}]"));
		// Four bills: ids 1 and 3 belong to org 100, ids 2 and 4 to org 200, with amounts 100,
		// 600, 50 and 300.
		Store.seed(ENTITY, JSON.parseArray("[{id:1,amount:100,payee:'A',org:100},{id:2,amount:600,payee:'A',org:200},"
				+ "{id:3,amount:50,payee:'B',org:100},{id:4,amount:300,payee:'C',org:200}]"));
	}

	/** A row as stored: brackets, field, operator, values, logic to the next row. */
	private static JSONObject row(String left, String field, String op, String right, String logic, String... values) {
		// Each operand is wrapped as an object with a single "value" key, which is the shape the
		// stored filter rows use.
		JSONArray value = new JSONArray();
		for (String v : values) {
			value.add(Collections.singletonMap("value", v));
		}
		// The true argument keeps insertion order of the keys in the built JSON.
		JSONObject row = new JSONObject(true);
		row.put("fieldName", field);
		row.put("compareType", op);
		row.put("value", value);
		row.put("logic", logic);
		row.put("leftBracket", left);
		row.put("rightBracket", right);
		return row;
	}

	private CRCondition init(String expression, JSONObject... rows) {
		JSONObject json = new JSONObject();
		// Rows go under filterCondition.filterRow. The expression is stored beside them and is
		// applied together with the rows.
		json.put("filterCondition", Collections.singletonMap("filterRow", Arrays.asList(rows)));
		json.put("expression", expression);
		CRCondition condition = SerializationUtils.fromJsonString(json.toJSONString(), CRCondition.class);
		// The factory must be initialized with the condition and entity before any matching call.
		factory.init(condition, ENTITY);
		return condition;
	}

	private boolean matches(DynamicObject bill, CRCondition condition) {
		// Only the fields the condition uses are converted from the bill to plain values before
		// evaluation.
		return factory.isMatchConditionBills(factory.convertToPlainObjects(bill, factory.getAllFields(condition)));
	}

	private static DynamicObject bill(String payee, int amount, long org) {
		// These bills are built in memory and never saved, so only the in-memory match path sees
		// them.
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(ENTITY);
		bill.set("payee", payee);
		bill.set("amount", amount);
		bill.set("org", org);
		return bill;
	}

	@Test
	void bracketedRowsAndExpressionNarrowStoredIds() {
		init("amount < 500", row("(", "amount", ">=", "", "or", "100"), row("", "payee", "=", ")", "and", "B"),
				row("", "org", "=", "", "and", "100"));
		// (amount >= 100 or payee = B) and org = 100, and amount < 500; id 99 is not stored
		assertEquals(new HashSet<>(Arrays.asList(1L, 3L)), factory.runCondition(new HashSet<>(Arrays.asList(1L, 2L, 3L, 4L, 99L))));
	}

	@Test
	void listAndNullOperatorsTakeTheirOperands() {
		// The "is null" row carries one empty value, and it must not be taken as an operand. The
		// bill matches while its payee is in A or C and its billno is null.
		CRCondition condition = init("", row("", "payee", "in", "", "and", "A", "C"), row("", "billno", "is null", "", "", ""));
		DynamicObject bill = bill("C", 1, 200);
		bill.set("billno", null);
		assertTrue(matches(bill, condition));
		bill.set("payee", "B");
		assertFalse(matches(bill, condition));
	}

	@Test
	void entryRowsMeetWithHeadFieldsOfTheBill() {
		CRCondition condition = init("e_memo like '%rent%'", row("", "payee", "=", "", "and", "A"),
				row("", "entry.e_amount", ">", "", "", "50"));
		DynamicObject bill = bill("A", 100, 100);
		// Three entry rows: (90, fee) fails the memo expression, (10, rent) fails amount > 50, so
		// only (80, rent) is returned.
		for (Object[] values : new Object[][]{{90, "fee"}, {80, "rent"}, {10, "rent"}}) {
			DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
			row.set("e_amount", values[0]);
			row.set("e_memo", values[1]);
		}
		List<DynamicObject> rows = factory.getMatchConditionEntries(bill, "entry", condition);
		assertEquals(1, rows.size());
		assertEquals(80, rows.get(0).getInt("e_amount"));
		// The whole bill matches through its one matching entry together with head payee A.
		// Changing the payee to B makes the head row fail.
		assertTrue(matches(bill, condition));
		bill.set("payee", "B");
		assertFalse(matches(bill, condition));
	}

	@Test
	void emptyConditionKeepsStoredIdsAndNoIdsGiveNone() {
		// A null expression with no rows: runCondition keeps only stored ids, so {1, 99} gives
		// {1}, and an empty input gives an empty result.
		init(null);
		assertEquals(Collections.singleton(1L), factory.runCondition(new HashSet<>(Arrays.asList(1L, 99L))));
		assertTrue(factory.runCondition(new HashSet<>()).isEmpty());
	}
}
