package kd.sdk.tmc.fcs.extpoint.paymonitor;

/**
 * Extension point called when a related-party check finds no link between two parties; flag is
 * "NotLink" when the source party has no linked names at all, "HasLinkButNotFound" otherwise.
 */
public interface IRelationShipJob {

	void doExt(String srcObj, String destObj, String flag);
}
