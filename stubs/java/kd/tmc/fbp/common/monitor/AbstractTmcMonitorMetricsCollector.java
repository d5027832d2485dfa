/*
 * Stand-in for the treasury base library: a metrics collector. gatherData lets the subclass fill a
 * new MonitorMetrics and hands it to the platform monitor, which here records it in the host's
 * "metrics" outbox.
 */
package kd.tmc.fbp.common.monitor;

import kd.bos.stub.Host;

public abstract class AbstractTmcMonitorMetricsCollector {

	protected abstract MonitorMetrics getMetrics(MonitorMetrics monitorMetrics);

	public void gatherData() {
		Host.record("metrics", getMetrics(new MonitorMetrics()));
	}
}
