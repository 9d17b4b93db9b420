/*
 * Handles one host query record: fetches the full host only when advanced metrics are both enabled
 * and requested, and queues a metric collector after the first collect cycle. It then ensures the
 * host has its own relationship entry. When vCenter collection is enabled, it also lists the host
 * under its vCenter's UUID.
 */
package com.galvarex.adapter3.vcloud.collector.relationship.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricCollectorTask;
import com.galvarex.adapter3.vcloud.collector.metrics.admin.HostMetricCollector;
import com.galvarex.adapter3.vcloud.collector.relationship.RelationshipCollector;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.Host;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultHostRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.extension.HostType;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * Collector for object relationship data for hosts
 */
public class HostRelationshipCollector extends RelationshipCollector {
	/**
	 * Passed through to the metric collector only.
	 */
	private Host host;

	/**
	 * Constructor for the collector
	 * 
	 * @param adapter The adapter instance that will be used for global data
	 * @param record The metadata need to collect data
	 * @param host The host object entity needed to create the object and assign metrics
	 */
	public HostRelationshipCollector(VCloudAdapter adapter, QueryResultRecordType record, Host host) {
		super(adapter, record);
		this.host = host;
	}

	/**
	 * The method that will implement the collection logic. 
	 */
	@Override			
	public void collect() {
		logger.info("starting Host relationship collect for " + record.getId() + " at " + System.currentTimeMillis());
		// The cast is outside any try, so a non-host record throws out of collect.
		QueryResultHostRecordType record = (QueryResultHostRecordType) this.record;

		String uuid = MiscUtils.parseIdFromHref(record.getHref());

		HostType vmwHost = null;

		// Both flags must be true; otherwise, or if the fetch fails, the metric collector receives
		// a null host.
		if(adapter.getAdapterInfo().advancedMetricsCollectionEnabled && adapter.isCollectAdvancedMetrics()){
			logger.debug("Collecting advanced metrics for host:"+record.getId());	
			try {
				vmwHost = adapter.getVcloudClient().getResource(new URI(record.getHref()), HostType.class);			
			} catch (Exception e) {
				logger.error(e.getMessage(), e);			
			}
		}	

		// On the first collect cycle no metrics are queued, but relationships below are still
		// recorded.
		if (!adapter.isFirstCollectCycle()) {
			adapter.getMetricCollectorTasks().add(metricCollectorTaskExecutor.submit(new MetricCollectorTask(new HostMetricCollector(adapter, record, host, vmwHost))));
		}

		// Get-or-create the host's own entry; nothing is added to it here.
		Collection<String> existingChildren = relationshipMap.get(uuid);
		if (existingChildren == null) {
			existingChildren = Collections.synchronizedCollection(new HashSet<String>());			
		}
		relationshipMap.put(uuid, existingChildren);

		// When disabled, the host keeps its own entry but is linked to no vCenter.
		if(adapter.getAdapterInfo().vcenterCollectionEnabled) {
			String vcId = MiscUtils.parseIdFromHref(record.getVc());
			Collection<String> existingVCChildren = relationshipMap.get(vcId);
			if (existingVCChildren == null) {
				existingVCChildren = Collections.synchronizedCollection(new HashSet<String>());						
			}
			// The put stores a newly created collection; for an existing one it re-stores the same
			// set.
			existingVCChildren.add(uuid);
			relationshipMap.put(vcId, existingVCChildren);
		}
		else {
			logger.info("Collection of vCloud vCenter is Disabled, so cannot make relationship with vCenter");
		}
		logger.info("Completed Host relationship collect for " + this.record.getId() + " at " + System.currentTimeMillis());

	}
}
