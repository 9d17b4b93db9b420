/*
 * Registers vCloud admin media that sit in collected org VDCs, and records each one as a child of
 * its VDC and its catalog in the shared relationship map. Each media not yet cached gets a Media
 * entity in the cache. Outside the adapter's first collect cycle, each new media also gets a
 * metric task. Media found in VDCs that were not collected are logged and skipped.
 */
package com.galvarex.adapter3.vcloud.collector.resource.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricCollectorTask;
import com.galvarex.adapter3.vcloud.collector.metrics.admin.MediaMetricCollector;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceDataCollector;
import com.galvarex.adapter3.vcloud.sdk.QueryRecordType;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.Media;
import com.vmware.vcloud.api.rest.client.VcdClient;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminMediaRecordType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class MediaResourceCollector extends ResourceDataCollector {

	public MediaResourceCollector(VCloudAdapter vcloudAdapter) {
		super(vcloudAdapter);
	}

	@Override
	public void collect() {
		logger.info("starting Media resource collect at " + System.currentTimeMillis());
		try {
			Set<String> collectedVDCIds = adapter.getCollectedOrgVdcIds();
			List<QueryResultAdminMediaRecordType> records = new ArrayList<>();
			ListIterator<VcdClient.QueryListPage<QueryResultAdminMediaRecordType>> queryListPageIterator = adapter
					.getVcloudClient()
					.getQuery(QueryRecordType.ADMINMEDIA.value(), QueryResultAdminMediaRecordType.class).execute();
			while (queryListPageIterator.hasNext()) {
				records.addAll(queryListPageIterator.next().getPage());
			}

			for (QueryResultAdminMediaRecordType record : records) {
				String vdcId = MiscUtils.parseIdFromHref(record.getVdc());
				// The VDC must already be in the adapter's collected set; otherwise the media is
				// skipped and is checked again in the next cycle.
				if (!collectedVDCIds.contains(vdcId)) {
					logger.warn("Skipping " + record.getName() + " because its vdc " + record.getVdcName() + " with id " + vdcId + " not collected");
					continue;
				}
				String uuid = MiscUtils.parseIdFromHref(record.getHref());
				if (cache.get(uuid) == null) {
					Media media = new Media(adapter.getVCloudId(), uuid, record.getName());
					cache.put(uuid, media);
					// On the first collect cycle the media is cached without a metric task, and
					// later cycles then skip it at the cache check above.
					if (!adapter.isFirstCollectCycle()) {
						adapter.getMetricCollectorTasks().add(
								metricCollectorTaskExecutor.submit(
										new MetricCollectorTask(new MediaMetricCollector(adapter, record, media))));
					}
					
					// add media to vdc children relationship map
                    String vdcUuid = MiscUtils.parseIdFromHref(record.getVdc());
                    // The VDC UUID is parsed again from the same href, so it equals vdcId. The
                    // VDC's child set is created on first use and then put back into the map.
                    Collection<String> existingChildren = relationshipMap.get(vdcUuid);
                    if (existingChildren == null) {
                        // The set is wrapped with Collections.synchronizedCollection so that each
                        // add to it is synchronized.
                        existingChildren = Collections.synchronizedCollection(new HashSet<String>());
                    }
                    existingChildren.add(uuid);
                    relationshipMap.put(vdcUuid, existingChildren);
                    
                    // add media to catalog children relationship map
                    String catalogUuid = MiscUtils.parseIdFromHref(record.getCatalog());
                    Collection<String> catalogChildren = null;
                    // If the catalog href gives no ID, no catalog link is recorded. The media is
                    // then a child of its VDC only.
                    if (catalogUuid != null) {
	                    catalogChildren = relationshipMap.get(catalogUuid);
	                    if (catalogChildren == null) {
	                    	catalogChildren = Collections.synchronizedCollection(new HashSet<String>());
	                    }
	                    catalogChildren.add(uuid);
	                    relationshipMap.put(catalogUuid, catalogChildren);
                    }

				}
			}
		} catch (Exception e) {
			logger.error("Failed to collect Media", e);
		}
		logger.info("Complete Media resource collect at " + System.currentTimeMillis());
	}
}
