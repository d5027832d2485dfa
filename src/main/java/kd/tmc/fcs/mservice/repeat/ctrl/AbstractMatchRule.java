/*
 * The shared reading of amounts for the amount rules. Each link record yields a source side (a
 * source bill or source entry with its amount) and a target side (a target bill or target entry
 * with its amount); a concrete rule only says how each side is read: Head (head amount of the
 * bill), EntrySingle (the linked entry row) or EntrySum (sum of the bill's entry rows). The rule
 * holds when, for every source, the distinct targets linked to it add up to no more than the source
 * amount. Only link records whose target is the setting's control entity (ctrlentity) count, since
 * the amount fields belong to that entity. An amount is the rule's single field (srcamtfield /
 * targetamtfield) or else the sum of the fields of its multi-amount rule (srcmulamt_tag /
 * targetmulamt_tag, a JSON list whose items' "F" is "entity.field"). The checked bill is read from
 * the bill in hand, its entries narrowed to matchedEntries when the target condition gave them;
 * other bills come from the store.
 */
package kd.tmc.fcs.mservice.repeat.ctrl;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

public abstract class AbstractMatchRule implements IMatchRule {

    private static final Log logger = LogFactory.getLog(AbstractMatchRule.class);

    protected DynamicObject targetBill, rule;

    /** The setting's control entity, the entity the target amount fields belong to. */
    private String ctrlEntity;

    protected List<DynamicObject> matchedEntries;

    /** Bills read from the store, by entity and id, so that each is loaded once per check. */
    private final Map<String, DynamicObject> loadedBills = new HashMap<>();

    public void init(DynamicObject targetBill, DynamicObject config, DynamicObject rule, List<DynamicObject> matchedEntries) {
        this.targetBill = targetBill;
        this.rule = rule;
        this.ctrlEntity = config.getDynamicObject("ctrlentity").getString("number");
        this.matchedEntries = matchedEntries;
    }

    /** The source of a link record: its key (bill id or entry id) and its amount. */
    protected abstract Pair<String, BigDecimal> source(DynamicObject record);

    /** The target of a link record: its key (bill id or entry id) and its amount. */
    protected abstract Pair<String, BigDecimal> target(DynamicObject record);

    @Override
    public boolean isMatch(DynamicObject[] allRecords) {
        Map<String, BigDecimal> srcAmounts = new HashMap<>();
        Map<String, Map<String, BigDecimal>> targetAmounts = new HashMap<>();
        for (DynamicObject record : allRecords) {
            if (!ctrlEntity.equals(record.getString("destentity"))) {
                continue;
            }
            Pair<String, BigDecimal> src = source(record);
            Pair<String, BigDecimal> target = target(record);
            srcAmounts.put(src.getKey(), src.getValue());
            targetAmounts.computeIfAbsent(src.getKey(), k -> new HashMap<>()).put(target.getKey(), target.getValue());
        }
        for (Map.Entry<String, BigDecimal> src : srcAmounts.entrySet()) {
            BigDecimal targetSum = targetAmounts.get(src.getKey()).values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
            if (targetSum.compareTo(src.getValue()) > 0) {
                logger.info("超额：源" + src.getKey() + "金额" + src.getValue() + "，目标金额合计" + targetSum);
                return false;
            }
        }
        return true;
    }

    /** Head: the bill's head amount, keyed by the bill id. */
    protected Pair<String, BigDecimal> head(DynamicObject record, boolean isSrc) {
        DynamicObject bill = bill(record, isSrc);
        return Pair.of(record.getString(side(isSrc) + "billpkid"), bill == null ? BigDecimal.ZERO : amount(bill, isSrc));
    }

    /** EntrySingle: the linked entry row's amount, keyed by the entry id (srcbillid / destbillid). */
    protected Pair<String, BigDecimal> entrySingle(DynamicObject record, boolean isSrc) {
        String entryId = record.getString(side(isSrc) + "billid");
        return Pair.of(entryId, sum(entries(record, isSrc).stream().filter(e -> entryId.equals(e.getString("id"))).collect(Collectors.toList()), isSrc));
    }

    /** EntrySum: the sum over the bill's entry rows, keyed by the bill id. */
    protected Pair<String, BigDecimal> entrySum(DynamicObject record, boolean isSrc) {
        return Pair.of(record.getString(side(isSrc) + "billpkid"), sum(entries(record, isSrc), isSrc));
    }

    private String side(boolean isSrc) {
        return isSrc ? "src" : "dest";
    }

    private DynamicObject bill(DynamicObject record, boolean isSrc) {
        String entity = record.getString(side(isSrc) + "entity");
        String billId = record.getString(side(isSrc) + "billpkid");
        if (!isSrc && entity.equals(targetBill.getDataEntityType().getName()) && billId.equals(String.valueOf(targetBill.getPkValue()))) {
            return targetBill;
        }
        return loadedBills.computeIfAbsent(entity + "#" + billId, k -> {
            DynamicObject[] bills = TmcDataServiceHelper.load(new Object[]{Long.valueOf(billId)}, EntityMetadataCache.getDataEntityType(entity));
            return bills.length > 0 ? bills[0] : null;
        });
    }

    /** The entry rows holding the side's amount fields; for the checked bill only matchedEntries when given. */
    private List<DynamicObject> entries(DynamicObject record, boolean isSrc) {
        DynamicObject bill = bill(record, isSrc);
        if (bill == null) {
            return Collections.emptyList();
        }
        String entity = bill.getDataEntityType().getName();
        String entryName = EntityMetadataCache.getDataEntityType(entity).getAllFields().get(amountFields(isSrc).get(0)).getParent().getName();
        List<DynamicObject> rows = bill.getDynamicObjectCollection(entryName);
        if (bill == targetBill && matchedEntries != null) {
            Set<Object> matchedIds = matchedEntries.stream().map(DynamicObject::getPkValue).collect(Collectors.toSet());
            rows = rows.stream().filter(e -> matchedIds.contains(e.getPkValue())).collect(Collectors.toList());
        }
        return rows;
    }

    private BigDecimal sum(List<DynamicObject> rows, boolean isSrc) {
        return rows.stream().map(e -> amount(e, isSrc)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private BigDecimal amount(DynamicObject row, boolean isSrc) {
        return amountFields(isSrc).stream().map(row::getBigDecimal).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /** The single amount field, or else the fields ("entity.field" without the entity) of the multi-amount rule. */
    @SuppressWarnings("unchecked")
    private List<String> amountFields(boolean isSrc) {
        String prefix = isSrc ? "src" : "target";
        String amtField = rule.getString(prefix + "amtfield");
        if (StringUtils.isNotBlank(amtField)) {
            return Collections.singletonList(amtField);
        }
        List<Map<String, String>> calAmtRule = (List<Map<String, String>>) SerializationUtils.fromJsonString(rule.getString(prefix + "mulamt_tag"), List.class);
        return calAmtRule.stream().map(item -> item.get("F")).map(f -> f.substring(f.indexOf('.') + 1)).collect(Collectors.toList());
    }
}
