/*
 * Records relationships for one organization VDC network in the shared relationshipMap, where each
 * key is a parent id and its value is a set of child ids. The owning VDC gains the network's id as
 * a child. The network gains its edge gateway and parent network ids, which are read from the
 * network resource fetched through the vCloud client. Entries are merged into any set already
 * stored, so repeated collects only add ids and never remove them.
 */
package com.galvarex.adapter3.vcloud.collector.relationship.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.relationship.RelationshipCollector;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.vmware.vcloud.api.rest.schema_v1_5.NetworkConfigurationType;
import com.vmware.vcloud.api.rest.schema_v1_5.OrgVdcNetworkType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultOrgVdcNetworkRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.ReferenceType;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public class OrgVdcNetworkRelationshipCollector extends RelationshipCollector {

	public OrgVdcNetworkRelationshipCollector(VCloudAdapter vcloudAdapter, QueryResultOrgVdcNetworkRecordType record) {
		super(vcloudAdapter, record);
	}
	
	@Override
	public void collect() {
		logger.info("starting Org Vdc Network relationship collect for " + record.getId() + " at " + System.currentTimeMillis());
		
		QueryResultOrgVdcNetworkRecordType record = (QueryResultOrgVdcNetworkRecordType)this.record;
		
		String uuid = MiscUtils.parseIdFromHref(record.getHref());
		String vdcId = MiscUtils.parseIdFromHref(record.getVdc());
		
		// The VDC link is written before the remote fetch, so it is kept even when the fetch below
		// fails.
		Collection<String> existingVdcChildren = relationshipMap.get(vdcId);
		if (existingVdcChildren == null) {
			existingVdcChildren = Collections.synchronizedCollection(new HashSet<String>());
		}
		
		existingVdcChildren.add(uuid);
		relationshipMap.put(vdcId, existingVdcChildren);
		
		Collection<String> existingChildren = relationshipMap.get(uuid);
		
		if (existingChildren == null) {
			existingChildren = Collections.synchronizedCollection(new HashSet<String>());
		}

		try {
			OrgVdcNetworkType orgVdcNetwork = adapter.getVcloudClient().getResource(new URI(record.getHref()), OrgVdcNetworkType.class);
			
			ReferenceType edgeGateway = orgVdcNetwork.getEdgeGateway();
			if (edgeGateway != null) {
				String edgeGatewayUUID = MiscUtils.parseIdFromHref(edgeGateway.getHref());
				// A null id from parseIdFromHref is skipped rather than stored in the set.
				if ( edgeGatewayUUID != null) {
					existingChildren.add(edgeGatewayUUID);
				}
			}
			
			NetworkConfigurationType configuration = orgVdcNetwork.getConfiguration();
			if (configuration != null) {
				ReferenceType parentNetwork = configuration.getParentNetwork();
				if (parentNetwork != null) {
					String parentNetworkUUID = MiscUtils.parseIdFromHref(parentNetwork.getHref());
					if (parentNetworkUUID != null) {
						existingChildren.add(parentNetworkUUID);
					}
				}
			}
		
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		// This put is outside the try block, so the network gets an entry even when the fetch
		// fails, holding whatever ids were added before the failure.
		relationshipMap.put(uuid, existingChildren);
		
		logger.info("Completed Org Vdc network relationship collect for " + record.getId() + " at " + System.currentTimeMillis());
	}
}
