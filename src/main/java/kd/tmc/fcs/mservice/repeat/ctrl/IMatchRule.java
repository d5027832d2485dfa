/*
 * One amount rule of a control setting (fcs_checkctrl entryentity row): decides whether the
 * target amounts linked to each source bill or source entry stay within the source amount.
 */
package kd.tmc.fcs.mservice.repeat.ctrl;

import kd.bos.dataentity.entity.DynamicObject;

public interface IMatchRule {

    /**
     * allRecords are the fcs_payaccess_record rows of every source bill that the checked bill is
     * linked to. Returns false when some source is exceeded.
     */
    boolean isMatch(DynamicObject[] allRecords);
}
