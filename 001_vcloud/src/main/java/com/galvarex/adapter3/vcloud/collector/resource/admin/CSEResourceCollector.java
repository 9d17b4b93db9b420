/*
 * Starts both CSE cluster collectors as separate resource collect tasks on the adapter's resource
 * executor and does not wait for them. Their futures are added to the adapter's resource task
 * list. The CSE 4 collector is submitted before the CSE 3.0 collector. A failure to submit is
 * logged.
 */
package com.galvarex.adapter3.vcloud.collector.resource.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceCollectorTask;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceDataCollector;

public class CSEResourceCollector extends ResourceDataCollector {

    public CSEResourceCollector(VCloudAdapter vcloudAdapter) {
        super(vcloudAdapter);
    }

    @Override
    public void collect() {
        logger.debug("starting CSE kubernetes plugin collect at " + System.currentTimeMillis());
        try {
            adapter.getResourceCollectorTasks()
                    .add(adapter.getResourceCollectTaskExecutor().submit(new ResourceCollectorTask(new CSEV4ClusterResourceCollector(adapter))));
            adapter.getResourceCollectorTasks()
                    .add(adapter.getResourceCollectTaskExecutor().submit(new ResourceCollectorTask(new CSEClusterResourceCollector(adapter))));
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        logger.debug("completed CSE kubernetes plugin resource collect at " + System.currentTimeMillis());
    }

}
