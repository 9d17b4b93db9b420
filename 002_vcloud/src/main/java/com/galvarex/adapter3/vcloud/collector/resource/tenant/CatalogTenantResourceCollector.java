/*
 * Turns the paged vCloud catalog query into Catalog entities in the inherited cache and hangs each
 * new one under its owning organization in relationshipMap, which maps a parent id to its child
 * ids. All pages are read into one list before any record is handled. The owner is found by name
 * among the ids in adapter.getCollectedOrgIds(), so the organization collector has to have filled
 * that set and the cache earlier in the cycle.
 */
package com.galvarex.adapter3.vcloud.collector.resource.tenant;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricCollectorTask;
import com.galvarex.adapter3.vcloud.collector.metrics.tenant.CatalogTenantMetricCollector;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceDataCollector;
import com.galvarex.adapter3.vcloud.sdk.QueryRecordType;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.Catalog;
import com.galvarex.adapter3.vcloud.vmentity.VCloudEntity;
import com.vmware.vcloud.api.rest.client.VcdClient;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultCatalogRecordType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class CatalogTenantResourceCollector extends ResourceDataCollector {
	
	public CatalogTenantResourceCollector(VCloudAdapter vcloudAdapter) {
		super(vcloudAdapter);
	}
	
	public void collect() {
		
		logger.info("starting Catalog resource collect at " + System.currentTimeMillis());
		try {
			List<QueryResultCatalogRecordType> records = new java.util.ArrayList<QueryResultCatalogRecordType>();
			ListIterator<VcdClient.QueryListPage<QueryResultCatalogRecordType>> queryListPageIterator = adapter.getVcloudClient()
					.getQuery(QueryRecordType.CATALOG.value(), QueryResultCatalogRecordType.class).execute();
			while(queryListPageIterator.hasNext()) {
				records.addAll(queryListPageIterator.next().getPage());
			}
			
			for (QueryResultCatalogRecordType record : records) {
					String uuid = MiscUtils.parseIdFromHref(record.getHref());
					// Ids already in the cache are skipped entirely, so metric tasks and links are
					// only made the first time a catalog appears.
					if(cache.get(uuid) == null) {
						Catalog catalog = new Catalog(adapter.getVCloudId(), uuid, record.getName());
						cache.put(uuid, catalog);
						
						// No metric task is queued during the first collect cycle; later cycles
						// queue one for each newly seen catalog.
						if(!adapter.isFirstCollectCycle()) {
							adapter.getMetricCollectorTasks().add(metricCollectorTaskExecutor.submit(new MetricCollectorTask(new CatalogTenantMetricCollector(adapter, record, catalog))));
						}
						
						Set<String> collectedOrgIds = adapter.getCollectedOrgIds();
						for(String orgUUID : collectedOrgIds) {
							VCloudEntity org = (VCloudEntity) cache.get(orgUUID);
							// The first organization whose cached name equals the record's org
							// name takes the catalog as a child, and then the loop stops. With no
							// match, the catalog gets no parent.
							if(!org.getName().equals(record.getOrgName())) continue;
		
							Collection<String> existingOrgChildren = relationshipMap.get(orgUUID);
							if(existingOrgChildren == null) existingOrgChildren = Collections.synchronizedCollection(new HashSet<String>());
							
							existingOrgChildren.add(uuid);
							relationshipMap.put(orgUUID, existingOrgChildren);
							break;
						}
						Collection<String> existingChildren = relationshipMap.get(uuid);
						if(existingChildren == null) existingChildren = Collections.synchronizedCollection(new HashSet<String>());
						
						relationshipMap.put(uuid, existingChildren);
					}
				}
		} catch(Exception e) {
			logger.error("Failed to collect Catalogs", e);
		}
		logger.info("Complete Catalog resource collect at " + System.currentTimeMillis());
		
	}
}
