/*
 * Turns the paged vCloud organization query into Organization entities in the inherited cache and
 * records each new id in adapter.getCollectedOrgIds(). The catalog and org VDC collectors read
 * that set, together with the cached names, to find an owning organization, so this collector has
 * to run before them. Each new organization gets an empty child set in relationshipMap for later
 * collectors to fill. After the first collect cycle, it also gets a metric task.
 */
package com.galvarex.adapter3.vcloud.collector.resource.tenant;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricCollectorTask;
import com.galvarex.adapter3.vcloud.collector.metrics.tenant.OrganizationTenantMetricCollector;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceDataCollector;
import com.galvarex.adapter3.vcloud.sdk.QueryRecordType;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.Organization;
import com.vmware.vcloud.api.rest.client.VcdClient;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultOrgRecordType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;

/**
 * Collector class responsible for collecting all the objects and metrics for the Organization
 */
public class OrganizationTenantResourceCollector extends ResourceDataCollector {

	public OrganizationTenantResourceCollector(VCloudAdapter vcloudAdapter) {
		super(vcloudAdapter);
	}
	
	public void collect() {
		logger.info("starting Organization resource collect for Org Tenant at " + System.currentTimeMillis());
		try {
			List<QueryResultOrgRecordType> records = new java.util.ArrayList<QueryResultOrgRecordType>();
			ListIterator<VcdClient.QueryListPage<QueryResultOrgRecordType>> queryListPageIterator = adapter.getVcloudClient()
					.getQuery(QueryRecordType.ORGANIZATION.value(), QueryResultOrgRecordType.class).execute();
			while(queryListPageIterator.hasNext()) {
				records.addAll(queryListPageIterator.next().getPage());
			}
			
			for (QueryResultOrgRecordType record : records) {
					String uuid = MiscUtils.parseIdFromHref(record.getHref());
					// Only ids not yet cached are handled, so an organization is added to the
					// collected set, cached and given a metric task just once.
					if(cache.get(uuid) == null) {
						adapter.getCollectedOrgIds().add(uuid);
						String name = record.getName();
						Organization org = new Organization(adapter.getVCloudId(), uuid, name);
						cache.put(uuid, org);
						
						if(!adapter.isFirstCollectCycle()) {
							adapter.getMetricCollectorTasks().add(metricCollectorTaskExecutor.submit(new MetricCollectorTask(new OrganizationTenantMetricCollector(adapter, record, org))));
						}
						
						// An existing child set is kept and put back, so children added by other
						// collectors are not lost. Otherwise an empty synchronized set is stored.
						Collection<String> existingChildren = relationshipMap.get(uuid);
						if(existingChildren == null) existingChildren = Collections.synchronizedCollection(new HashSet<String>());
						
						relationshipMap.put(uuid, existingChildren);
					}
				}
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
		logger.info("Completed Organization resource collect for Org Tenant at " + System.currentTimeMillis());
	}
}
