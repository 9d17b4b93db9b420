/*
 * Builds the metric list for one media record and stores it in the shared map under the entity
 * UUID, only when none is stored yet. Values come from the inherited common media metrics;
 * metadata, when enabled, goes to an asynchronous collector instead.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.async.impl.MediaMetadataCollector;
import com.galvarex.adapter3.vcloud.collector.metrics.common.MediaCommonMetricCollector;
import com.galvarex.adapter3.vcloud.vmentity.VCloudEntity;
import com.galvarex.alive.common.adapter3.MetricData;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;

public class MediaMetricCollector extends MediaCommonMetricCollector {	
	
	public MediaMetricCollector(VCloudAdapter adapter, QueryResultRecordType record, VCloudEntity entity) {
		super(adapter, record, entity);		
	}

	@Override
	public void collect() {
        logger.info("starting media metric collect for " + record.getId() + " at " + System.currentTimeMillis());

        // An existing list for this UUID is kept, so repeat calls neither rebuild it nor queue
        // another metadata job.
        MetricData.MetricDataList metricDataList = data.get(entity.getUuid());
        if(metricDataList == null) {      	
    		metricDataList = getMediaMetrics();
            data.put(entity.getUuid(), metricDataList);
        }
        
        logger.info("completed media metric collect for " + record.getId()+ " at " + System.currentTimeMillis());

	}
	
	private MetricData.MetricDataList getMediaMetrics() {
		
		// metadata
		if( adapter.isCollectMetadata() && adapter.getAdapterInfo().metadataCollectionEnabled ) {
			logger.debug("Collecting metadata for Media:" + record.getId());
			adapter.getAsyncMetricProcessor().add(new MediaMetadataCollector(adapter, record, entity));
		}
		
		return super.getCommonMetrics();
	}

}
