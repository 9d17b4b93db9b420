/*
 * Records one org VDC network, from the OpenAPI model, in the shared relationship map. The network
 * is added as a child of its org VDC. Its own child set receives the edge gateway it routes
 * through and the parent network, when either is present. The network's entry is stored even when
 * that set ends up empty.
 */
package com.galvarex.adapter3.vcloud.collector.relationship.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.relationship.RelationshipCollector;
import com.vmware.vcloud.rest.openapi.model.EntityReference;
import com.vmware.vcloud.rest.openapi.model.VdcNetwork;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public class OrgVdcNetworkRelationshipCollector extends RelationshipCollector {

	private final VdcNetwork vdcNetworkRecord;
	
	/**
	 * No query record is used, so the superclass record is null and all ids come from the model.
	 */
	public OrgVdcNetworkRelationshipCollector(VCloudAdapter vcloudAdapter, VdcNetwork record) {
		super(vcloudAdapter, null);
		this.vdcNetworkRecord = record;
	}

	@Override
	public void collect() {
		logger.info("starting Org Vdc Network relationship collect for " + vdcNetworkRecord.getId() + " at " + System.currentTimeMillis());
		
		String uuid = vdcNetworkRecord.getId();
		
		// Set up VDC-network relationship
		String vdcId = vdcNetworkRecord.getOrgVdc() != null ? vdcNetworkRecord.getOrgVdc().getId() : null;
		// Get-or-create the VDC's child set, add this network, then store it back.
		Collection<String> existingVdcChildren = relationshipMap.get(vdcId);
		if (existingVdcChildren == null) {
			existingVdcChildren = Collections.synchronizedCollection(new HashSet<>());
		}
		existingVdcChildren.add(uuid);		
		relationshipMap.put(vdcId, existingVdcChildren);

		Collection<String> existingChildren = relationshipMap.get(uuid);
		if (existingChildren == null) {
			existingChildren = Collections.synchronizedCollection(new HashSet<>());
		}
		
		//Set up edge gateway related relationship
		EntityReference networkGatewayEntity = null;
		
		// The router reference is read only when a connection is present; otherwise no gateway
		// link is made.
		if (vdcNetworkRecord.getConnection() != null)
		{
			networkGatewayEntity = vdcNetworkRecord.getConnection().getRouterRef();
		}
		
		if (networkGatewayEntity != null) {
			String edgeGatewayUUID = networkGatewayEntity.getId();
				// The id must contain "gateway" at a position after the first character; for
				// example, "urn:vcloud:gateway:..." passes, while ids of other router types are
				// ignored.
				if(edgeGatewayUUID != null && edgeGatewayUUID.indexOf("gateway") > 0){
					logger.debug(" Org Vdc network relationship collect for " + vdcNetworkRecord.getId() + " edgeGateway Name & UUID "+ networkGatewayEntity.getName() +"::" + edgeGatewayUUID);
					existingChildren.add(edgeGatewayUUID);
				}						
		}
		
		//Link the parent network, if any
		String parentNetworkUUID = vdcNetworkRecord.getParentNetworkId() != null ? vdcNetworkRecord.getParentNetworkId().getId() : null;
		// A routed network's parent network also becomes its child.
		if(parentNetworkUUID != null){
			existingChildren.add(parentNetworkUUID);
		}
		// Stored after the children are added, so an empty set still registers the network.
		relationshipMap.put(uuid, existingChildren);
		
		logger.info("Completed Org Vdc network relationship collect for " + vdcNetworkRecord.getId() + " at " + System.currentTimeMillis());
	}
}
