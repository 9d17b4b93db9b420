/*
 * Records parent-child links for one vApp network query record in the shared relationship map. The
 * network's id, parsed from the record href, is added as a child of its parent vApp, and the
 * parent Org vDC network named in the fetched network configuration, when present, becomes the
 * vApp network's own child. Any exception is logged and not rethrown, and map entries written
 * before the failure stay in place.
 */
package com.galvarex.adapter3.vcloud.collector.relationship.tenant;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.relationship.RelationshipCollector;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.vmware.vcloud.api.rest.schema_v1_5.NetworkConfigurationType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultVAppNetworkRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.ReferenceType;
import com.vmware.vcloud.api.rest.schema_v1_5.VAppNetworkType;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

//Tenant relationship collector for vApp Network
public class VappNetworkTenantRelationshipCollector extends RelationshipCollector {

	public VappNetworkTenantRelationshipCollector(VCloudAdapter adapter, QueryResultVAppNetworkRecordType record) {
		super(adapter, record);
	}

	@Override
	public void collect() {
		logger.info("starting Vapp Network relationship collect for " + record.getId() + " at " + System.currentTimeMillis());
		
		// The constructor only accepts a QueryResultVAppNetworkRecordType, so this cast holds for
		// instances built through it.
		QueryResultVAppNetworkRecordType vappNetworkRecord = (QueryResultVAppNetworkRecordType)record;
		
		try {
			//Get UUID for record
			String uuid = MiscUtils.parseIdFromHref(vappNetworkRecord.getHref());			
			// Reusing the set already stored under this id keeps children added earlier; a new set
			// is made only when none exists.
			Collection<String> existingChildren = relationshipMap.get(uuid);

			if(existingChildren == null) {
				// A synchronized HashSet lets collectors running on different executor threads add
				// to the same entry, and a repeated id is stored once.
				existingChildren = Collections.synchronizedCollection(new HashSet<String>());
			}

			//Get parent vApp
			String vappId = MiscUtils.parseIdFromHref(vappNetworkRecord.getVApp());
			Collection<String> existingVappChildren = relationshipMap.get(vappId);
			if(existingVappChildren == null) {
				existingVappChildren = Collections.synchronizedCollection(new HashSet<String>());
			}
			existingVappChildren.add(uuid);
			// The put is needed when the set was just created; for an existing set it stores the
			// same object again.
			relationshipMap.put(vappId, existingVappChildren);
			
			//Get Parent Org vDC network
			VAppNetworkType vappNetwork = adapter.getVcloudClient().getResource(new URI(vappNetworkRecord.getHref()), VAppNetworkType.class);
			// The parent network comes from the full VAppNetworkType fetched by href, not from the
			// query record fields.
			NetworkConfigurationType configuration = vappNetwork.getConfiguration();
			if (configuration != null){
				ReferenceType parentNetwork = configuration.getParentNetwork();
				if (parentNetwork != null){
					String networkUUID = MiscUtils.parseIdFromHref(parentNetwork.getHref());
					// Only a null parsed id is skipped, so a parent reference without a usable
					// href adds no child.
					if(networkUUID != null) {
						existingChildren.add(networkUUID);
					}
				}
			}
			// Add children of the vApp network to map			
			relationshipMap.put(uuid, existingChildren);

		} catch (Exception e) {
			// Errors are only logged, so the completion message below is still written after a
			// failure.
			logger.error(e.getMessage(), e);
		}
	
		logger.info("Completed Vapp Network relationship collect for " + record.getId() + " at " + System.currentTimeMillis());
	}
}
