/*
 * Turns the paged org VDC query into OrganizationVDC entities in the inherited cache, adds each
 * new id to adapter.getCollectedOrgVdcIds(), and links each VDC under its owning organization in
 * relationshipMap. The media, template and storage profile collectors filter their records by that
 * id set, so this collector has to run before them. It in turn needs the organization collector's
 * ids and cached names. Metric tasks are queued only outside the first collect cycle.
 */
package com.galvarex.adapter3.vcloud.collector.resource.tenant;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricCollectorTask;
import com.galvarex.adapter3.vcloud.collector.metrics.tenant.OrganizationVDCTenantMetricCollector;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceDataCollector;
import com.galvarex.adapter3.vcloud.sdk.QueryRecordType;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.OrganizationVDC;
import com.galvarex.adapter3.vcloud.vmentity.VCloudEntity;
import com.vmware.vcloud.api.rest.client.VcdClient;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultOrgVdcRecordType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class OrganizationVDCTenantResourceCollector extends ResourceDataCollector {

	public OrganizationVDCTenantResourceCollector(VCloudAdapter vcloudAdapter) {
		super(vcloudAdapter);
	}
	
	public void collect() {
		logger.info("starting Organization vdc resource collect for Org Tenant at " + System.currentTimeMillis());
		try {
			List<QueryResultOrgVdcRecordType> records = new java.util.ArrayList<QueryResultOrgVdcRecordType>();
			ListIterator<VcdClient.QueryListPage<QueryResultOrgVdcRecordType>> queryListPageIterator = adapter.getVcloudClient()
					.getQuery(QueryRecordType.ORGVDC.value(), QueryResultOrgVdcRecordType.class).execute();
			while(queryListPageIterator.hasNext()) {
				records.addAll(queryListPageIterator.next().getPage());
			}
			
			for (QueryResultOrgVdcRecordType record : records) {
					String uuid = MiscUtils.parseIdFromHref(record.getHref());
					// A VDC already in the cache is skipped entirely, so it is registered, linked
					// and given a metric task only the first time it is seen.
					if(cache.get(uuid) == null) {
						adapter.getCollectedOrgVdcIds().add(uuid);
						String name = record.getName();
						OrganizationVDC orgvdc = new OrganizationVDC(adapter.getVCloudId(), uuid, name);
						cache.put(uuid, orgvdc);
						
						if(!adapter.isFirstCollectCycle()) {
							adapter.getMetricCollectorTasks().add(metricCollectorTaskExecutor.submit(new MetricCollectorTask(new OrganizationVDCTenantMetricCollector(adapter, record, orgvdc))));
						}
						
						Set<String> collectedOrgIds = adapter.getCollectedOrgIds();
						for(String orgUUID : collectedOrgIds) {
							VCloudEntity org = (VCloudEntity) cache.get(orgUUID);
							// Owners are matched by name. The first collected organization whose
							// name equals the record's org name receives the VDC as a child, and
							// then the search stops. With no match, the VDC has no parent.
							if(!org.getName().equals(record.getOrgName())) continue;
		
							Collection<String> existingOrgChildren = relationshipMap.get(orgUUID);
							if(existingOrgChildren == null) existingOrgChildren = Collections.synchronizedCollection(new HashSet<String>());
							
							existingOrgChildren.add(uuid);
							relationshipMap.put(orgUUID, existingOrgChildren);
							break;
						}
						
						// The VDC's own entry is kept or created empty, because other collectors
						// add media, templates, storage profiles and sizing policies under this
						// id.
						Collection<String> existingChildren = relationshipMap.get(uuid);
						if(existingChildren == null) existingChildren = Collections.synchronizedCollection(new HashSet<String>());
						
						relationshipMap.put(uuid, existingChildren);
					}
				}
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
		logger.info("Completed Organization vdc resource collect for Org Tenant at " + System.currentTimeMillis());
	}
}
