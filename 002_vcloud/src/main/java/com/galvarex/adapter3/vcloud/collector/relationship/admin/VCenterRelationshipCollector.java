/*
 * Registers one vCenter server in the shared relationshipMap and, when cloud cell collection is
 * enabled, links it under the cell named by its vcProxy value. The vCenter itself gets an entry
 * with no children added here, while the cell entry gains the vCenter's id.
 */
package com.galvarex.adapter3.vcloud.collector.relationship.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.relationship.RelationshipCollector;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultVirtualCenterRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.extension.VimServerType;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public class VCenterRelationshipCollector extends RelationshipCollector {

	public VCenterRelationshipCollector(VCloudAdapter vcloudAdapter, QueryResultVirtualCenterRecordType record) {
		super(vcloudAdapter, record);
	}
	
	@Override
	public void collect() {
		
		logger.info("starting Vcenter relationship collect for " + record.getId() + " at " + System.currentTimeMillis());
		
		QueryResultVirtualCenterRecordType record = (QueryResultVirtualCenterRecordType)this.record;
		
		String uuid = MiscUtils.parseIdFromHref(record.getHref());
		
		Collection<String> existingChildren = relationshipMap.get(uuid);
		if (existingChildren == null) {
			existingChildren = Collections.synchronizedCollection(new HashSet<String>());
		}
		// Stored before the optional fetch, so the vCenter has an entry even when cell collection
		// is off or the fetch fails.
		relationshipMap.put(uuid, existingChildren);
		
		if (adapter.getAdapterInfo().cloudCellCollectionEnabled) {
			try {
				VimServerType vcenter = adapter.getVcloudClient().getResource(new URI(record.getHref()), VimServerType.class);
				String cellName = vcenter.getVcProxy();
				if (cellName != null) {
					// The proxy name is used as the key as it stands, without parsing an id from
					// an href as is done for the other entities.
					String cellUUID = cellName;
					Collection<String> existingCellChildren = relationshipMap.get(cellUUID);
					if (existingCellChildren == null) {
						existingCellChildren = Collections.synchronizedCollection(new HashSet<String>());
					}
					existingCellChildren.add(uuid);
					relationshipMap.put(cellUUID, existingCellChildren);
				}
			} catch (Exception e) {
				// Failures here are logged as warnings, leaving the vCenter's own entry in place.
				logger.warn(e.getMessage(), e);
			}
		}
		logger.info("Completed Vcenter relationship collect for " + record.getId() + " at " + System.currentTimeMillis());
	}
}
