/*
 * Reads VDC compute policies through the vCloud OpenAPI client, caches each new one as a
 * SizingPolicy, records its name in adapter.getSizingPolicyIdToNameMap(), and asks the API which
 * VDCs use it. Each such VDC gets the policy id added to its child set in relationshipMap. Unlike
 * the other tenant collectors, this one uses the id exactly as the API returns it and queues no
 * metric task.
 */
package com.galvarex.adapter3.vcloud.collector.resource.tenant;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceDataCollector;
import com.galvarex.adapter3.vcloud.vmentity.SizingPolicy;
import com.vmware.vcloud.rest.openapi.api.VdcComputePoliciesApi;
import com.vmware.vcloud.rest.openapi.model.EntityReference;
import com.vmware.vcloud.rest.openapi.model.VdcComputePolicies;
import com.vmware.vcloud.rest.openapi.model.VdcComputePolicy;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class SizingPolicyTenantResourceCollector extends ResourceDataCollector {

	public SizingPolicyTenantResourceCollector(VCloudAdapter vcloudAdapter) {
		super(vcloudAdapter);
	}
	
	
	@Override
	public void collect() {
		logger.info("starting Org Vdc Sizing policy resource collect at " + System.currentTimeMillis());
		try {
			adapter.getCollectedOrgVdcIds();
			
			VdcComputePoliciesApi openAPI = adapter.getVcloudClient()
					.getOpenApiClient().createProxy(VdcComputePoliciesApi.class);
			
			// One request is made: page 1 with up to 128 policies, with the three string arguments
			// left empty.
			VdcComputePolicies result = openAPI.queryVdcComputePolicies(1, 128, "", "" , "");
			List<VdcComputePolicy> vdcComputePolicies = result.getValues();
			
			for (VdcComputePolicy vdcComputePolicy : vdcComputePolicies) {
				String id = vdcComputePolicy.getId();
				if(cache.get(id) == null) {
					String name = vdcComputePolicy.getName();
					String description = vdcComputePolicy.getDescription();
					// The "System Default" policy, matched ignoring case, gets its description
					// appended. For example, a description of "Small VMs" gives "System Default
					// (Small VMs)", and that name goes to both the entity and the name map.
					if (name.equalsIgnoreCase("System Default")) {
						name = name + " (" + description + ")";
					}
				    SizingPolicy sizingPolicy = new SizingPolicy(adapter.getVCloudId(), id, name);
				    cache.put(id, sizingPolicy);
				    adapter.getSizingPolicyIdToNameMap().put(id, name);
				    
					List<EntityReference> vdcs = openAPI.getVdcComputePolicyVdcs(id);
				    for (EntityReference ovdc : vdcs) {
				    	// The policy's own empty entry is created only inside this loop, so a
				    	// policy used by no VDC gets none.
				    	Collection<String> existingChildren = relationshipMap.get(id);
				    	if(existingChildren == null) existingChildren = Collections.synchronizedCollection(new HashSet<String>());
	
				    	relationshipMap.put(id, existingChildren);
				    	
				    	String ovdcId = ovdc.getId();
				    	// References without an id are skipped rather than stored under a null
				    	// key.
				    	if (ovdcId != null) {
					    	Collection<String> existingvdcChildren = relationshipMap.get(ovdcId);
					    	if(existingvdcChildren == null) existingvdcChildren = Collections.synchronizedCollection(new HashSet<String>());
				    		existingvdcChildren.add(id);
				    		relationshipMap.put(ovdcId, existingvdcChildren);
				    	}
				    }
				}
				
			}
			
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
		logger.info("completed Org Vdc Sizing policy resource collect at " + System.currentTimeMillis());
	}
}
