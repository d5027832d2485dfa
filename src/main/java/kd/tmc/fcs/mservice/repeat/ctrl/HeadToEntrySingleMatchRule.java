/*
 * Amount rule "Head-EntrySingle": the head amount of each source bill against the linked target entry rows.
 */
package kd.tmc.fcs.mservice.repeat.ctrl;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

import org.apache.commons.lang3.tuple.Pair;

public class HeadToEntrySingleMatchRule extends AbstractMatchRule {

    @Override
    protected Pair<String, BigDecimal> source(DynamicObject record) {
        return head(record, true);
    }

    @Override
    protected Pair<String, BigDecimal> target(DynamicObject record) {
        return entrySingle(record, false);
    }
}
