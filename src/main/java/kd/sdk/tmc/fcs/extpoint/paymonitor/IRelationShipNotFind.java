package kd.sdk.tmc.fcs.extpoint.paymonitor;

import java.util.Set;

/**
 * Extension point called with the counterparties that have no link to the own party.
 */
public interface IRelationShipNotFind {

	void doExt(String srcObj, Set<String> notFoundObjs);
}
