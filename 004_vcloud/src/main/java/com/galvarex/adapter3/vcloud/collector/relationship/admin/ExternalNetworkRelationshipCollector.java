/*
 * Records one external network, taken from the OpenAPI model, in the shared relationship map. The
 * network always gets its own entry, with an empty child set if new. After the first collect
 * cycle, its metric collector is submitted. When the network has a dedicated edge gateway with an
 * id, the network is added as a child of that gateway.
 */
package com.galvarex.adapter3.vcloud.collector.relationship.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricCollectorTask;
import com.galvarex.adapter3.vcloud.collector.metrics.admin.ExternalNetworkMetricCollector;
import com.galvarex.adapter3.vcloud.collector.relationship.RelationshipCollector;
import com.galvarex.adapter3.vcloud.vmentity.VCloudEntity;
import com.vmware.vcloud.rest.openapi.model.EntityReference;
import com.vmware.vcloud.rest.openapi.model.ExternalNetwork;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public class ExternalNetworkRelationshipCollector extends RelationshipCollector {

/**
 * Entity handed to the metric collector for this network.
 */
private VCloudEntity externalNetworkEntity;
	private ExternalNetwork externalNetwork;
	
	public ExternalNetworkRelationshipCollector(VCloudAdapter vcloudAdapter, ExternalNetwork record, VCloudEntity externalNetworkEntity) {
		// The model object replaces the query record, so the superclass record is left null and
		// the id comes from the model.
		super(vcloudAdapter, null);
		this.externalNetworkEntity = externalNetworkEntity;
		this.externalNetwork = record;
	}

	@Override
	public void collect() {
		logger.info("starting External Network relationship collect for " + externalNetwork.getId() + " at " + System.currentTimeMillis());
		String uuid = externalNetwork.getId();
		
		// Ensures the network has a relationship entry even when nothing lists it as a parent.
		Collection<String> existingChildren = relationshipMap.get(uuid);
		if (existingChildren == null) {
			existingChildren = Collections.synchronizedCollection(new HashSet<>());
		}
		relationshipMap.put(uuid, existingChildren);

		// Metrics are not scheduled on the first cycle; the future is kept in the adapter's task
		// list.
		if (adapter.isFirstCollectCycle() == false) {
			adapter.getMetricCollectorTasks().add(metricCollectorTaskExecutor.submit(new MetricCollectorTask(new ExternalNetworkMetricCollector(adapter, externalNetwork, externalNetworkEntity))));
		}		
		
		// Get associated edge gateway for cross linking the external network
		EntityReference dedicatedEdgeGateway = externalNetwork.getDedicatedEdgeGateway();
		if (dedicatedEdgeGateway != null) {
			String edgeGatewayUUID = dedicatedEdgeGateway.getId();
			if(edgeGatewayUUID != null){
				// Get-or-create the gateway's child set, so the link works whichever of the two is
				// collected first.
				Collection<String> existingGatewayChildren = relationshipMap.get(edgeGatewayUUID);
				if (existingGatewayChildren == null) {
					existingGatewayChildren = Collections.synchronizedCollection(new HashSet<>());
				}			
				existingGatewayChildren.add(uuid);
				relationshipMap.put(edgeGatewayUUID, existingGatewayChildren);
			}						
		}
		logger.info("Completed External Network relationship collect for " + externalNetwork + " at " + System.currentTimeMillis());
	}
}
