/*
 * Creates a single Licensing entity per adapter, under the fixed cache key "Licensing", the first
 * time collect finds it missing from the shared cache. A licensing metric task is submitted only
 * at that moment, and only if it is not the adapter's first collect cycle.
 */
package com.galvarex.adapter3.vcloud.collector.resource.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricCollectorTask;
import com.galvarex.adapter3.vcloud.collector.metrics.admin.LicensingMetricCollector;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceDataCollector;
import com.galvarex.adapter3.vcloud.vmentity.Licensing;

public class LicensingResourceCollector extends ResourceDataCollector {

    public LicensingResourceCollector(VCloudAdapter vcloudAdapter) {
        super(vcloudAdapter);
    }

    @Override
    public void collect() {
    	logger.info("starting Licensing resource collect at " + System.currentTimeMillis());
        String uuid = "Licensing";

		if (cache.get(uuid) == null) {
			Licensing lic = new Licensing(adapter.getVCloudId(), uuid, adapter.getVCloudId()); 
			cache.put(uuid, lic);
			// Once the entity is cached, later calls skip this whole block, so no further metric
			// task is submitted from here.
			if (!adapter.isFirstCollectCycle()) {
				adapter.getMetricCollectorTasks().add(metricCollectorTaskExecutor.submit(new MetricCollectorTask(new LicensingMetricCollector(adapter, lic))));
			} 
    	}
        logger.info("completed Licensing resource collect at " + System.currentTimeMillis());
    }
}
