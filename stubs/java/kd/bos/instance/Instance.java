/*
 * Stand-in for the platform's instance information: the cluster name is the host setting
 * "clusterName" (empty when unset).
 */
package kd.bos.instance;

import kd.bos.stub.Host;

public final class Instance {

	private Instance() {
	}

	public static String getClusterName() {
		String name = Host.settings().getString("clusterName");
		return name == null ? "" : name;
	}
}
