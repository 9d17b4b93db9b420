/*
 * Turns the paged vCloud media query into Media entities in the inherited cache. Only media whose
 * VDC id is in adapter.getCollectedOrgVdcIds() are kept, so the VDC collector needs to have run
 * earlier in the cycle. Each newly seen media item is added as a child of both its VDC and its
 * catalog in relationshipMap, which maps a parent id to a set of child ids. Outside the first
 * collect cycle, a metric task is also queued for it.
 */
package com.galvarex.adapter3.vcloud.collector.resource.tenant;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricCollectorTask;
import com.galvarex.adapter3.vcloud.collector.metrics.tenant.MediaTenantMetricCollector;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceDataCollector;
import com.galvarex.adapter3.vcloud.sdk.QueryRecordType;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.Media;
import com.vmware.vcloud.api.rest.client.VcdClient;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultMediaRecordType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class MediaTenantResourceCollector extends ResourceDataCollector {
	
	public MediaTenantResourceCollector(VCloudAdapter vcloudAdapter) {
		super(vcloudAdapter);
	}
	
	public void collect() {
		
		logger.info("starting Media resource collect at " + System.currentTimeMillis());
		try {
			Set<String> collectedVDCIds = this.adapter.getCollectedOrgVdcIds();
			List<QueryResultMediaRecordType> records = new java.util.ArrayList<QueryResultMediaRecordType>();
			ListIterator<VcdClient.QueryListPage<QueryResultMediaRecordType>> queryListPageIterator = adapter.getVcloudClient()
					.getQuery(QueryRecordType.MEDIA.value(), QueryResultMediaRecordType.class).execute();
			while(queryListPageIterator.hasNext()) {
				records.addAll(queryListPageIterator.next().getPage());
			}
			
			for (QueryResultMediaRecordType record : records) {
					// Ids are taken from the VDC and item hrefs. A record whose VDC was not
					// collected is skipped before its own id is parsed.
					String vdcId = MiscUtils.parseIdFromHref(record.getVdc());
					if(!collectedVDCIds.contains(vdcId)) continue;
					
					String uuid = MiscUtils.parseIdFromHref(record.getHref());
					// Media already in the cache is skipped entirely, so links and metric tasks
					// are only made the first time an item is seen.
					if(cache.get(uuid) == null) {
						Media media = new Media(adapter.getVCloudId(), uuid, record.getName());
						cache.put(uuid, media);
						
						if(!adapter.isFirstCollectCycle()) {
							adapter.getMetricCollectorTasks().add(metricCollectorTaskExecutor.submit(new MetricCollectorTask(new MediaTenantMetricCollector(adapter, record, media))));
						}
						
						String vdcUuid = vdcId;
						Collection<String> existingChildren = relationshipMap.get(vdcUuid);
						if(existingChildren == null) {
							existingChildren = Collections.synchronizedCollection(new HashSet<String>());
						}
						existingChildren.add(uuid);
						relationshipMap.put(vdcUuid, existingChildren);
						
						// The catalog link keys on the catalog id even if no Catalog entity is
						// cached for it, and creates that id's child set on demand.
						String catalogUuid = MiscUtils.parseIdFromHref(record.getCatalog());
						Collection<String> catalogChildren = relationshipMap.get(catalogUuid);
						if(catalogChildren == null) {
							catalogChildren = Collections.synchronizedCollection(new HashSet<String>());
						}
						catalogChildren.add(uuid);
						relationshipMap.put(catalogUuid, catalogChildren);

					}
			}
		} catch(Exception e) {
			logger.error("Failed to collect Media", e);
		}
		logger.info("Complete Media resource collect at " + System.currentTimeMillis());
		
	}
}
