/*
 * Builds the metric list for one catalog record and stores it in the shared map under the entity
 * UUID, once per entity. The values come from the inherited common catalog metrics, while
 * metadata, when enabled, is left to an asynchronous collector.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.async.impl.CatalogMetadataCollector;
import com.galvarex.adapter3.vcloud.collector.metrics.common.CatalogCommonMetricCollector;
import com.galvarex.adapter3.vcloud.vmentity.VCloudEntity;
import com.galvarex.alive.common.adapter3.MetricData;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;

public class CatalogMetricCollector extends CatalogCommonMetricCollector {	
	
	public CatalogMetricCollector(VCloudAdapter adapter, QueryResultRecordType record, VCloudEntity entity) {
		super(adapter, record, entity);		
	}


	@Override
	public void collect() {
        logger.info("starting admin catalog metric collect for " + record.getId() + " at " + System.currentTimeMillis());

        // A list already stored for this UUID is kept as is, so repeat calls queue no second
        // metadata job.
        MetricData.MetricDataList metricDataList = data.get(entity.getUuid());
        if(metricDataList == null) {      	
    		metricDataList = getCatalogMetrics();
            data.put(entity.getUuid(), metricDataList);
        }
        
        logger.info("completed admin catalog metric collect for " + record.getId()+ " at " + System.currentTimeMillis());

	}
	
	private MetricData.MetricDataList getCatalogMetrics() {
		
		// Both switches must be on; the queued job adds nothing to the returned list.
		if( adapter.isCollectMetadata() && adapter.getAdapterInfo().metadataCollectionEnabled ) {
			logger.debug("Collecting metadata for Catalog:" + record.getId());
			adapter.getAsyncMetricProcessor().add(new CatalogMetadataCollector(adapter, record, entity));
		}
		
		return super.getCommonMetrics();
	}

}
