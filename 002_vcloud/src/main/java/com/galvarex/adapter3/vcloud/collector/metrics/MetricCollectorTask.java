/*
 * Wraps a metric collector as a Runnable, so an executor thread can call its collect method.
 */
package com.galvarex.adapter3.vcloud.collector.metrics;

public class MetricCollectorTask implements Runnable {
	
	private IMetricCollector dataCollector;
	
	public MetricCollectorTask(IMetricCollector dataCollector) {
		this.dataCollector = dataCollector;
	}
	
	public void run() {
		dataCollector.collect();
	}
}
