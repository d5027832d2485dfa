/*
 * Tests bills against a stored condition (CRCondition): its filter rows, joined by their logic and
 * brackets, and its advanced expression must both hold. Both are turned into one DataSet filter
 * (the rows' values as text, which the filter compares by the field's type). A bill is seen as
 * flat rows holding the condition's fields, as a query of those fields returns them: one per
 * combination of rows of the entries the fields touch (one for head fields only), a basedata field
 * giving its pk. A bill meets the condition when one of its rows does; a condition without rows
 * and expression is met by every bill.
 */
package kd.tmc.fcs.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.MemDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ConditionFactory {

	/** A text literal, or a name not following a letter, digit or dot. */
	private static final Pattern NAME = Pattern.compile("'(?:[^']|'')*'|(?<![\\w.])([A-Za-z_][\\w.]*)");
	private static final Set<String> WORDS = new HashSet<>(
			Arrays.asList("and", "or", "not", "in", "is", "null", "like", "true", "false"));

	private CRCondition condition;
	private String entityNumber;
	private MainEntityType entityType;

	public void init(CRCondition condition, String entityNumber) {
		this.condition = condition;
		this.entityNumber = entityNumber;
		this.entityType = EntityMetadataCache.getDataEntityType(entityNumber);
	}

	/** The given ids whose bill is in the store and meets the condition. */
	public Set<Long> runCondition(Set<Long> ids) {
		Set<String> select = new LinkedHashSet<>();
		select.add("id");
		select.addAll(getAllFields(condition));
		Set<Long> fit = new HashSet<>();
		try (DataSet rows = QueryServiceHelper.queryDataSet("ConditionFactory.runCondition", entityNumber,
				String.join(",", select), new QFilter[]{new QFilter("id", "in", ids)}, null)) {
			for (Row row : filter(rows, condition)) {
				fit.add(row.getLong("id"));
			}
		}
		return fit;
	}

	/** The field names of the rows and of the expression, as written there. */
	public Set<String> getAllFields(CRCondition condition) {
		Set<String> fields = new LinkedHashSet<>();
		for (SimpleFilterRow row : condition.getFilterCondition().getFilterRow()) {
			fields.add(row.getFieldName());
		}
		if (StringUtils.isNotBlank(condition.getExpression())) {
			Matcher m = NAME.matcher(condition.getExpression());
			while (m.find()) {
				if (m.group(1) != null && !WORDS.contains(m.group(1).toLowerCase())) {
					fields.add(m.group(1));
				}
			}
		}
		return fields;
	}

	/** The bill, saved or not, as the flat objects described above, holding the fields. */
	public List<DynamicObject> convertToPlainObjects(DynamicObject bill, Set<String> fields) {
		DynamicObjectType type = new DynamicObjectType(entityNumber);
		List<Map<String, DynamicObject>> combinations = new ArrayList<>();
		combinations.add(new HashMap<>());
		Set<String> entries = new LinkedHashSet<>();
		for (String field : fields) {
			type.addProperty(new DynamicProperty(field, Object.class, field, null));
			String entry = entryOf(field);
			if (entry != null && entries.add(entry)) {
				List<Map<String, DynamicObject>> next = new ArrayList<>();
				DynamicObjectCollection rows = bill.getDynamicObjectCollection(entry);
				for (Map<String, DynamicObject> combination : combinations) {
					for (DynamicObject row : rows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : rows) {
						Map<String, DynamicObject> with = new HashMap<>(combination);
						with.put(entry, row);
						next.add(with);
					}
				}
				combinations = next;
			}
		}
		List<DynamicObject> objects = new ArrayList<>();
		for (Map<String, DynamicObject> combination : combinations) {
			DynamicObject obj = new DynamicObject(type);
			for (String field : fields) {
				obj.set(field, value(bill, combination, field));
			}
			objects.add(obj);
		}
		return objects;
	}

	/** Whether one of the flat objects of a bill meets the condition given to init. */
	public boolean isMatchConditionBills(List<DynamicObject> objects) {
		if (objects.isEmpty()) {
			return false;
		}
		List<String> fields = new ArrayList<>();
		for (IDataEntityProperty property : objects.get(0).getDataEntityType().getProperties()) {
			fields.add(property.getName());
		}
		List<Object[]> rows = new ArrayList<>(objects.size());
		for (DynamicObject obj : objects) {
			rows.add(fields.stream().map(obj::get).toArray());
		}
		return !filter(new MemDataSet(fields.toArray(new String[0]), rows), condition).isEmpty();
	}

	/** The rows of the bill's entry that meet the condition, its head fields read from the bill. */
	public List<DynamicObject> getMatchConditionEntries(DynamicObject bill, String entryName, CRCondition condition) {
		String[] fields = getAllFields(condition).toArray(new String[0]);
		List<DynamicObject> matched = new ArrayList<>();
		for (DynamicObject row : bill.getDynamicObjectCollection(entryName)) {
			Map<String, DynamicObject> rows = Collections.singletonMap(entryName, row);
			Object[] values = Arrays.stream(fields).map(field -> value(bill, rows, field)).toArray();
			if (!filter(new MemDataSet(fields, Collections.singletonList(values)), condition).isEmpty()) {
				matched.add(row);
			}
		}
		return matched;
	}

	/** The rows of the data set that meet the condition. */
	private static DataSet filter(DataSet rows, CRCondition condition) {
		StringBuilder filter = new StringBuilder();
		List<SimpleFilterRow> filterRows = condition.getFilterCondition().getFilterRow();
		for (int i = 0; i < filterRows.size(); i++) {
			SimpleFilterRow row = filterRows.get(i);
			if (i > 0) {
				filter.append("or".equalsIgnoreCase(String.valueOf(filterRows.get(i - 1).getLogic()).trim()) ? " or " : " and ");
			}
			filter.append(StringUtils.isNotBlank(row.getLeftBracket()) ? row.getLeftBracket() : "")
					.append(row.getFieldName()).append(' ').append(row.getCompareType()).append(operand(row))
					.append(StringUtils.isNotBlank(row.getRightBracket()) ? row.getRightBracket() : "");
		}
		String expression = condition.getExpression();
		if (StringUtils.isNotBlank(expression)) {
			filter = filter.length() == 0 ? new StringBuilder(expression) : filter.insert(0, '(').append(") and (").append(expression).append(')');
		}
		return filter.length() == 0 ? rows : rows.filter(filter.toString());
	}

	/** A row's values as filter text: none for is (not) null, a list for (not) in, else the first. */
	private static String operand(SimpleFilterRow row) {
		String compareType = row.getCompareType().trim().toLowerCase();
		if (compareType.endsWith("null")) {
			return "";
		}
		List<String> values = new ArrayList<>();
		for (FilterValue value : row.getValue()) {
			values.add(value.getValue() == null ? "null" : "'" + value.getValue().toString().replace("'", "''") + "'");
		}
		if (compareType.endsWith("in")) {
			return " (" + String.join(", ", values) + ")";
		}
		return values.isEmpty() ? " null" : " " + values.get(0);
	}

	/** The entry a field ("f" or "entry.f") belongs to, null for a head field. */
	private String entryOf(String field) {
		IDataEntityProperty property = entityType.findProperty(field);
		if (property == null) {
			property = entityType.findProperty(field.split("\\.")[0]);
		}
		return property != null && property.getParent() instanceof EntryType ? property.getParent().getName() : null;
	}

	/** A field's value in the bill, entry fields read from the given rows (null without one). */
	private Object value(DynamicObject bill, Map<String, DynamicObject> rows, String field) {
		String entry = entryOf(field);
		Object value;
		if (entry == null) {
			value = bill.get(field);
		} else {
			DynamicObject row = rows.get(entry);
			value = row == null ? null : row.get(field.startsWith(entry + ".") ? field.substring(entry.length() + 1) : field);
		}
		return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
	}
}
