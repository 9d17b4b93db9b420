/*
 * Gives a vCenter record an entry in the shared relationship map and, when the caller supplied a
 * matching vCenter adapter resource, stores it in the adapter's vCloud-vCenter map under the same
 * id.
 */
package com.galvarex.adapter3.vcloud.collector.relationship.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.relationship.RelationshipCollector;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.vmware.ops.api.model.resource.ResourceDto;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultVirtualCenterRecordType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public class VCenterRelationshipCollector extends RelationshipCollector {

	/**
	 * Chosen by the caller; null means no vCenter adapter resource matched this vCenter.
	 */
	private ResourceDto matchedVC;

    public VCenterRelationshipCollector(VCloudAdapter vcloudAdapter, QueryResultVirtualCenterRecordType record, ResourceDto matchedVC) {
        super(vcloudAdapter, record);
    	this.matchedVC = matchedVC;
    }
    
    
    
    /**
     * Collect relationship data for vCenter and push to adapter
     */
    @Override
    public void collect() {
            logger.info("starting Vcenter relationship collect for " + record.getId() + " at " + System.currentTimeMillis());
            QueryResultVirtualCenterRecordType record = (QueryResultVirtualCenterRecordType) this.record;

            String uuid = MiscUtils.parseIdFromHref(record.getHref());

            // No children are ever added here; the put only ensures the vCenter id has an entry,
            // possibly an empty one.
            Collection<String> existingChildren = relationshipMap.get(uuid);
            if (existingChildren == null) {
                existingChildren = Collections.synchronizedCollection(new HashSet<>());
            }

            relationshipMap.put(uuid, existingChildren);
            
            if(matchedVC != null) {
	            try {
	            	// A failure while storing the match is logged as a warning and does not stop
	            	// the collect.
	            	adapter.getvCloudVCToVCAI().put(uuid, matchedVC);
	            } catch (Exception e) {
	            	logger.warn(e.getMessage(), e);
	            }
            } else {
            	logger.warn("No matching vCenter adapter instance was found for vCloud vCenter, please add the corresponding vCloud vCenter adapter instance");
            }
            logger.info("Completed Vcenter relationship collect for " + record.getId() + " at " + System.currentTimeMillis());
    }
    
}
