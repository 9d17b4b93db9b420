/*
 * Turns the paged vApp template query into VAppTemplate entities in the inherited cache. Only
 * templates whose VDC id is in adapter.getCollectedOrgVdcIds() are kept, so the VDC collector
 * needs to have run earlier in the cycle. All pages are read into one list first. Each new
 * template is added to its VDC's child set in relationshipMap, which maps a parent id to child
 * ids. After the first collect cycle, a metric task is queued for it.
 */
package com.galvarex.adapter3.vcloud.collector.resource.tenant;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricCollectorTask;
import com.galvarex.adapter3.vcloud.collector.metrics.tenant.VAppTemplateTenantMetricCollector;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceDataCollector;
import com.galvarex.adapter3.vcloud.sdk.QueryRecordType;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.VAppTemplate;
import com.vmware.vcloud.api.rest.client.VcdClient;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultVAppTemplateRecordType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class VAppTemplateTenantResourceCollector extends ResourceDataCollector {
	
	public VAppTemplateTenantResourceCollector(VCloudAdapter vcloudAdapter) {
		super(vcloudAdapter);
	}
	
	public void collect() {
		
		logger.info("starting VApp Template resource collect at " + System.currentTimeMillis());
		try {
			Set<String> collectedVDCIds = this.adapter.getCollectedOrgVdcIds();
			List<QueryResultVAppTemplateRecordType> records = new java.util.ArrayList<QueryResultVAppTemplateRecordType>();
			ListIterator<VcdClient.QueryListPage<QueryResultVAppTemplateRecordType>> queryListPageIterator = adapter.getVcloudClient()
					.getQuery(QueryRecordType.VAPPTEMPLATE.value(), QueryResultVAppTemplateRecordType.class).execute();
			while(queryListPageIterator.hasNext()) {
				records.addAll(queryListPageIterator.next().getPage());
			}
			
			for (QueryResultVAppTemplateRecordType record : records) {
					String vdcId = MiscUtils.parseIdFromHref(record.getVdc());
					// Templates in VDCs that were not collected are skipped before their own id is
					// parsed or cached.
					if(!collectedVDCIds.contains(vdcId)) continue;
					
					String uuid = MiscUtils.parseIdFromHref(record.getHref());
					// Templates already in the cache are skipped entirely, so links and metric
					// tasks come only the first time a template is seen.
					if(cache.get(uuid) == null) {
						VAppTemplate template = new VAppTemplate(adapter.getVCloudId(), uuid, record.getName());
						cache.put(uuid, template);
						
						if(!adapter.isFirstCollectCycle()) {
							adapter.getMetricCollectorTasks().add(metricCollectorTaskExecutor.submit(new MetricCollectorTask(new VAppTemplateTenantMetricCollector(adapter, record, template))));
						}
						
						// This is the same VDC id checked above. Its child set is created on first
						// use, and a repeated template id is ignored by the HashSet.
						String vdcUuid = MiscUtils.parseIdFromHref(record.getVdc());
						Collection<String> existingChildren = relationshipMap.get(vdcUuid);
						if(existingChildren == null) {
							existingChildren = Collections.synchronizedCollection(new HashSet<String>());
						}
						existingChildren.add(uuid);
						relationshipMap.put(vdcUuid, existingChildren);
					}
			}
		} catch(Exception e) {
			logger.error("Failed to collect VApp Templates", e);
		}
		logger.info("Complete VApp Template resource collect at " + System.currentTimeMillis());
		
	}
}
