/*
 * Runnable wrapper that lets an executor run one resource collector's collect method.
 */
package com.galvarex.adapter3.vcloud.collector.resource;

public class ResourceCollectorTask implements Runnable {

	private IResourceCollector dataCollector;
	
	public ResourceCollectorTask(IResourceCollector dataCollector) {
		this.dataCollector = dataCollector;
	}
	
	@Override
	public void run() {
		this.dataCollector.collect();		
	}
}
