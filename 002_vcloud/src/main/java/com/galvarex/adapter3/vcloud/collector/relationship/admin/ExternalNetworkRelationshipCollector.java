package com.galvarex.adapter3.vcloud.collector.relationship.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricCollectorTask;
import com.galvarex.adapter3.vcloud.collector.metrics.admin.ExternalNetworkMetricCollector;
import com.galvarex.adapter3.vcloud.collector.relationship.RelationshipCollector;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.VCloudEntity;
import com.vmware.vcloud.api.rest.schema_v1_5.ExternalNetworkType;
import com.vmware.vcloud.api.rest.schema_v1_5.IpScopeType;
import com.vmware.vcloud.api.rest.schema_v1_5.IpScopesType;
import com.vmware.vcloud.api.rest.schema_v1_5.NetworkConfigurationType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultNetworkRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.ReferenceType;
import com.vmware.vcloud.api.rest.schema_v1_5.SubAllocationType;
import com.vmware.vcloud.api.rest.schema_v1_5.SubAllocationsType;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Collector for object relationship data for external networks
 */
public class ExternalNetworkRelationshipCollector  extends RelationshipCollector {	
	/**
	 * Passed through to the metric collector; not used for relationships.
	 */
	private VCloudEntity externalNetworkEntity;

	/**
	 * Constructor for the collector
	 * 
	 * @param adapter The adapter instance that will be used for global data
	 * @param record The metadata need to collect data
	 * @param externalNetworkEntity The network object entity needed to create the object and assign metrics
	 */
	public ExternalNetworkRelationshipCollector(VCloudAdapter adapter, QueryResultNetworkRecordType record, VCloudEntity externalNetworkEntity) {
		super(adapter, record);
		this.externalNetworkEntity = externalNetworkEntity;
	}

	/**
	 * The method that will implement the collection logic. 
	 */
	@Override	
	public void collect() {
		// Records the external network as a child of each edge gateway that holds a sub-allocation
		// of its IP scopes. The network's own relationship entry is created first, so it exists
		// even when the fetch fails. After the first collect cycle, a metric collector is queued
		// before the relationship walk. It is queued even if the fetch failed, in which case it
		// receives a null network.
		logger.info("starting External Network relationship collect for " + record.getId() + " at " + System.currentTimeMillis());
		QueryResultNetworkRecordType record = (QueryResultNetworkRecordType) this.record;
		String uuid = MiscUtils.parseIdFromHref(record.getHref());

		// Get-or-create the network's own entry; nothing is added to it here.
		Collection<String> existingChildren = relationshipMap.get(uuid);
		if (existingChildren == null) {
			existingChildren = Collections.synchronizedCollection(new HashSet<String>());						
		}
		relationshipMap.put(uuid, existingChildren);

		ExternalNetworkType externalNetwork = null;
		try {
			// On failure externalNetwork stays null, which later skips the whole sub-allocation
			// walk.
			externalNetwork = adapter.getVcloudClient().getResource(new URI(record.getHref()), ExternalNetworkType.class);			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);			
		}		

		// Queued before the walk and whether or not the fetch worked.
		if (!adapter.isFirstCollectCycle()) {
			adapter.getMetricCollectorTasks().add(metricCollectorTaskExecutor.submit(new MetricCollectorTask(new ExternalNetworkMetricCollector(adapter, record, externalNetworkEntity, externalNetwork))));
		}

		if (externalNetwork != null) {
			NetworkConfigurationType networkConfigurationType = externalNetwork.getConfiguration();
			// A missing configuration, scope list or sub-allocation list simply yields no links
			// rather than an error.
			if (networkConfigurationType != null) {
				IpScopesType ipScopesType = networkConfigurationType.getIpScopes();
				if (ipScopesType != null) {
					List<IpScopeType> ipScopes = ipScopesType.getIpScope();
					// For example, one scope whose sub-allocations point at gateways G1 and G2
					// adds this network's UUID under both G1 and G2.
					for (IpScopeType ipscope : ipScopes) {
						SubAllocationsType subAllocationsType = ipscope.getSubAllocations();
						List<SubAllocationType> suballocations = subAllocationsType != null ? subAllocationsType.getSubAllocation() : null;
						if (suballocations != null) {
							for (SubAllocationType subAllocation : suballocations) {
								ReferenceType edgeGateway = subAllocation.getEdgeGateway();
								String edgeGatewayUUID = MiscUtils.parseIdFromHref(edgeGateway.getHref());
								// Sub-allocations whose gateway href yields no ID are skipped.
								if (edgeGatewayUUID != null) {
									Collection<String> existingGatewayChildren = relationshipMap.get(edgeGatewayUUID);
									if (existingGatewayChildren == null) {
										existingGatewayChildren = Collections.synchronizedCollection(new HashSet<String>());
									}
									// The edge gateway collector also adds uplink networks to the
									// gateway's own set; the HashSet keeps a network listed once
									// if both add it.
									existingGatewayChildren.add(uuid);
									relationshipMap.put(edgeGatewayUUID, existingGatewayChildren);
								}
							}
						}
					}
				}
			}
		}

		logger.info("Completed External Network relationship collect for " + this.record + " at " + System.currentTimeMillis());
	}
}
