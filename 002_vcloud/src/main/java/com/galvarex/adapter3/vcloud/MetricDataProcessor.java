/*
 * Pushes buffered metric samples into the adapter's monitored resources. For each resource id in
 * the adapter's resource-to-metric map, it looks up the cached entity and walks that entity's
 * samples. A sample goes to addMetricData only after it passes the adapter's shouldCollect filter
 * and has a non-null monitoring config. Every outcome is logged at debug level.
 */
package com.galvarex.adapter3.vcloud;

import com.galvarex.adapter3.vcloud.vmentity.IEntity;
import com.galvarex.alive.common.adapter3.Logger;
import com.galvarex.alive.common.adapter3.MetricData;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.adapter3.ResourceKey;
import com.galvarex.alive.common.adapter3.config.ResourceConfig;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.util.Map;

public class MetricDataProcessor {

	private final Logger logger;
	private final VCloudAdapter adapter;

	public MetricDataProcessor(AdapterLoggerFactory adapterLoggerFactory, VCloudAdapter adapter) {
		logger = adapterLoggerFactory.getLogger(MetricDataProcessor.class);
		this.adapter = adapter;
	}

	public void processMetrics() {
		logger.info("Processing Metrics Started");
		Map<String, MetricData.MetricDataList> resourceToMetricMap = adapter.getResourceToMetricMap();
		Map<String, IEntity> cache = adapter.getVcloudCache();
		for (String key : resourceToMetricMap.keySet()) {
			MetricData.MetricDataList mdl = resourceToMetricMap.get(key);
			IEntity entity = cache.get(key);
			// Ids with no cached entity are skipped without logging, so their samples are left out
			// of this pass.
			if(entity != null) {
				ResourceKey rk = entity.getResourceKey();
				for (MetricData md : mdl) {
					// Null entries in a sample list are skipped rather than failing the whole
					// resource.
					if(md == null) {
						continue;
					}
					MetricKey mk = md.getMetricKey();
					if (adapter.shouldCollect(rk, mk) ) {
						// The monitoring config is looked up for each sample, not once per
						// resource; a null result means the sample is dropped.
						ResourceConfig rc = adapter.getMonitoringResource(rk);
						if(rc != null) {
							if (!adapter.addMetricData(rc, md) ) {
								logger.debug("Failed to add metric " + mk + " : " + md.getValue() + " to " +rk);
							} else {
								logger.debug("added metric "+mk+" to "+ rk + " " + md);
							}
						} else {
							logger.debug("Not monitoring " + rk);
						}
						
					} else {
						logger.debug("Not configured to collect "+mk+" for "+ rk);
					}
					
				}
			}
		}
		logger.info("Processing Metrics Finished");
	}

}
