/*
 * Records one host query record in the shared relationship map. The host gets its own entry and is
 * added as a child of the vCenter parsed from its vc href. When both advanced-metric switches are
 * on, the full host object is fetched. After the first cycle a host metric collector is submitted
 * with that object, or with null if it was not fetched.
 */
package com.galvarex.adapter3.vcloud.collector.relationship.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricCollectorTask;
import com.galvarex.adapter3.vcloud.collector.metrics.admin.HostMetricCollector;
import com.galvarex.adapter3.vcloud.collector.relationship.RelationshipCollector;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.VMEntity;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultHostRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.extension.HostType;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public class HostRelationshipCollector extends RelationshipCollector {

	/**
	 * Entity handed to the host metric collector.
	 */
	private VMEntity host;

	public HostRelationshipCollector(VCloudAdapter vcloudAdapter, QueryResultRecordType r, VMEntity virtualMachine) {
		super(vcloudAdapter, r);
		this.host = virtualMachine;
	}

	@Override
	public void collect() {
		logger.info("starting Host relationship collect for " + record.getId() + " at " + System.currentTimeMillis());
		QueryResultHostRecordType record = (QueryResultHostRecordType) super.record;
		String uuid = MiscUtils.parseIdFromHref(record.getHref());
		// Ensures the host has an entry with an empty child set when new.
		Collection<String> existingChildren = relationshipMap.get(uuid);
		if (existingChildren == null) {
			existingChildren = Collections.synchronizedCollection(new HashSet<>());
		}
		relationshipMap.put(uuid, existingChildren);		
		
		// Relations with vCenter
		String vcId = MiscUtils.parseIdFromHref(record.getVc());
		// Get-or-create the vCenter's child set, add the host, then store it back.
		Collection<String> existingVCChildren = relationshipMap.get(vcId);
		if (existingVCChildren == null) {
			existingVCChildren = Collections.synchronizedCollection(new HashSet<>());
		}
		existingVCChildren.add(uuid);
		relationshipMap.put(vcId, existingVCChildren);
		HostType vmwHost = null;
		// The adapter info setting and the runtime switch must both be on before the full host is
		// fetched.
		if (adapter.getAdapterInfo().advancedMetricsCollectionEnabled && adapter.isCollectAdvancedMetrics()) {
			logger.debug("Collecting advanced metrics for host:" + record.getId());
			// Fetch vmwhost explicitly
			try {
				vmwHost = adapter.getVcloudClient().getResource(new URI(record.getHref()), HostType.class);					
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			
		}
		
		// Metrics are not scheduled on the first cycle; the future is kept in the adapter's task
		// list.
		if (adapter.isFirstCollectCycle() == false) {
			adapter.getMetricCollectorTasks().add(metricCollectorTaskExecutor.submit(new MetricCollectorTask(new HostMetricCollector(adapter, record, host,vmwHost))));
		}
		logger.info("Completed Host relationship collect for " + super.record.getId() + " at " + System.currentTimeMillis());
	}

}
