/*
 * Records relationships for one vApp network in the shared relationshipMap. The owning vApp gains
 * the network's id as a child, and the network gains the id of its parent network, which is read
 * from the vApp network resource fetched through the vCloud client. Existing sets are reused, so
 * ids are only added.
 */
package com.galvarex.adapter3.vcloud.collector.relationship.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.relationship.RelationshipCollector;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.vmware.vcloud.api.rest.schema_v1_5.NetworkConfigurationType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminVAppNetworkRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.ReferenceType;
import com.vmware.vcloud.api.rest.schema_v1_5.VAppNetworkType;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public class VappNetworkRelationshipCollector extends RelationshipCollector {
	
	public VappNetworkRelationshipCollector(VCloudAdapter vcloudAdapter, QueryResultAdminVAppNetworkRecordType record) {
		super(vcloudAdapter, record);
	}

	@Override	
	public void collect() {
		logger.info("starting Vapp network relationship collect for " + record.getId() + " at " + System.currentTimeMillis());
		
		QueryResultAdminVAppNetworkRecordType record = (QueryResultAdminVAppNetworkRecordType)this.record;
		
		// The whole body sits in one try block, so a failure at any step stops the remaining
		// writes for this record.
		try {
			String uuid = MiscUtils.parseIdFromHref(record.getHref());
			
			Collection<String> existingChildren = relationshipMap.get(uuid);
			
			if (existingChildren == null) {
				existingChildren = Collections.synchronizedCollection(new HashSet<String>());
			}
			
			String vappId = MiscUtils.parseIdFromHref(record.getVApp());
			Collection<String> existingVappChildren = relationshipMap.get(vappId);
			if (existingVappChildren == null) {
				existingVappChildren = Collections.synchronizedCollection(new HashSet<String>());
			}
			existingVappChildren.add(uuid);
			// The vApp link is stored before the remote fetch, so it survives a fetch failure even
			// though the network's own entry is then not stored.
			relationshipMap.put(vappId, existingVappChildren);
			
			VAppNetworkType vappNetwork = adapter.getVcloudClient().getResource(new URI(record.getHref()), VAppNetworkType.class);
			NetworkConfigurationType configuration = vappNetwork.getConfiguration();
			if (configuration != null) {
				ReferenceType parentNetwork = configuration.getParentNetwork();
				if (parentNetwork != null) {
					String networkUUID = MiscUtils.parseIdFromHref(parentNetwork.getHref());
					if (networkUUID != null) {
						existingChildren.add(networkUUID);
					}
				}
			}
			
			// Unlike the org VDC network collector, this put is inside the try, so a failed fetch
			// leaves no new entry for the network.
			relationshipMap.put(uuid, existingChildren);
		
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		logger.info("Completed Vapp Network relationship collect for " + record.getId() + " at " + System.currentTimeMillis());
	}
}
