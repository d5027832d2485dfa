/*
 * Property constants of the payment-access (duplicate-push and over-amount) control.
 */
package kd.tmc.fcs.common.property;

import java.util.Arrays;
import java.util.List;

public class PayAccesslProp {

	/**
	 * Target entities whose check failures are saved at once and then reported over the whole
	 * link (all failed records of the full link in one message); the safety inspection counts
	 * their coverage.
	 */
	public static final List<String> BLACK_LIST = Arrays.asList("cas_paybill", "cas_agentpaybill");
}
