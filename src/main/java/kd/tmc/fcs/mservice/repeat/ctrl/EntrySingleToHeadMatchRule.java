/*
 * Amount rule "EntrySingle-Head": the amount of each linked source entry row against the head amounts of the target bills linked to it.
 */
package kd.tmc.fcs.mservice.repeat.ctrl;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

import org.apache.commons.lang3.tuple.Pair;

public class EntrySingleToHeadMatchRule extends AbstractMatchRule {

    @Override
    protected Pair<String, BigDecimal> source(DynamicObject record) {
        return entrySingle(record, true);
    }

    @Override
    protected Pair<String, BigDecimal> target(DynamicObject record) {
        return head(record, false);
    }
}
