/*
 * Collects the sizing-only VM compute policies of every org VDC that the adapter has already
 * gathered. For each org VDC it pages through the cloud API computePolicies endpoint and creates a
 * SizingPolicy entity the first time a policy id is seen. It records the policy's display name on
 * the adapter and links the policy id under the org VDC in the relationship map. A policy shared
 * by several VDCs therefore becomes one entity with several parents.
 */
package com.galvarex.adapter3.vcloud.collector.resource.admin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceDataCollector;
import com.galvarex.adapter3.vcloud.vmentity.SizingPolicy;
import com.vmware.vcloud.rest.openapi.model.VdcComputePolicies2;
import com.vmware.vcloud.rest.openapi.model.VdcComputePolicy2;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.Response;

public class SizingPolicyResourceCollector extends ResourceDataCollector {


	/**
	 * Filled in order with host, org VDC id, page and page size; the filter keeps only sizing-only
	 * VdcVmPolicy entries.
	 */
	private static final String GET_COMPUTEPOLICIES_SIZING_vDCV2 = "https://%s/cloudapi/2.0.0/vdcs/%s/computePolicies?page=%s&pageSize=%s&filterEncoded=true&filter=isSizingOnly==true;policyType==VdcVmPolicy";

	public SizingPolicyResourceCollector(VCloudAdapter vcloudAdapter) {
		super(vcloudAdapter);
	}

	@Override
	public void collect() {
		logger.info("starting Org Vdc Sizing policy resource collect at " + System.currentTimeMillis());

		try {
			Set<String> ovdcIds = adapter.getCollectedOrgVdcIds();
			for(String ovdcId : ovdcIds) {
				// getAllSizingPolicies logs its own failures and returns what it fetched, so one
				// VDC's error does not stop the others.
				List<VdcComputePolicy2> vdcComputePolicies = getAllSizingPolicies(ovdcId);
				for (VdcComputePolicy2 vdcComputePolicy2 : vdcComputePolicies) {
					String id = vdcComputePolicy2.getId();
					// Creation and naming happen once per id across all VDCs; later sightings take
					// the else branch and only add the link.
					if(cache.get(id) == null) {
						String name = vdcComputePolicy2.getName();
						String description = vdcComputePolicy2.getDescription();
						// Example: the name "System Default" with the description "Gold" becomes
						// "System Default (Gold)".
						if(name.equalsIgnoreCase("System Default")) {
							name = name + " (" + description + ")";
						}
						SizingPolicy sizingPolicy = new SizingPolicy(adapter.getVCloudId(), id, name);

						cache.put(id, sizingPolicy);
						adapter.getSizingPolicyIdToNameMap().put(id, name);

						Collection<String> existingChildren = relationshipMap.get(id);
						if (existingChildren == null) {
							existingChildren = Collections.synchronizedCollection(new HashSet<String>());
						}
						if(ovdcId != null) {
							Collection<String> existingvdcChildren = relationshipMap.get(ovdcId);
							if (existingvdcChildren == null) {
								existingvdcChildren = Collections.synchronizedCollection(new HashSet<String>());
							}
							existingvdcChildren.add(id);
							relationshipMap.put(ovdcId, existingvdcChildren);
						}
					}
					else {
						if(ovdcId != null) {
							Collection<String> existingvdcChildren = relationshipMap.get(ovdcId);
							if (existingvdcChildren == null) {
								existingvdcChildren = Collections.synchronizedCollection(new HashSet<String>());
							}
							existingvdcChildren.add(id);
							relationshipMap.put(ovdcId, existingvdcChildren);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		logger.info("completed Org Vdc Sizing policy resource collect at " + System.currentTimeMillis());
	}

	/**
	 * Reads pages of 25 starting at page 1. It stops when the response is null, pageCount is 0,
	 * the last page is reached, or the collected count reaches resultTotal. Example: resultTotal
	 * 60 with pageCount 3 reads pages 1, 2 and 3, holding 25, 50 and then 60 policies. Errors are
	 * logged and the partial list is returned.
	 */
	private List<VdcComputePolicy2> getAllSizingPolicies(String ovdcId) throws Exception {
		List<VdcComputePolicy2> vdcComputePolicies2List = new ArrayList<VdcComputePolicy2>();

		try {
			int page = 1;
			int pageSize = 25;
			boolean islast = false;

			do {
				Response response = adapter.getvCloudJSONClient().getOpenApiClient().getResource(
						new URI(String.format(GET_COMPUTEPOLICIES_SIZING_vDCV2, adapter.getVcloudClient().getEndpoint().getHost(), ovdcId, page, pageSize)));
				String rawResponse = response.readEntity(String.class);
				VdcComputePolicies2 vdcComputePolicies2s = new ObjectMapper().readValue(rawResponse, VdcComputePolicies2.class);
				if (vdcComputePolicies2s != null && vdcComputePolicies2s.getValues() != null && vdcComputePolicies2s.getValues().size() != 0) {
					vdcComputePolicies2List.addAll(vdcComputePolicies2s.getValues());
				}
				if (vdcComputePolicies2s == null || vdcComputePolicies2s.getPageCount()  == 0  || page >= vdcComputePolicies2s.getPageCount()) {
					islast = true;
				}
				if (!islast && ((vdcComputePolicies2s.getResultTotal()) > vdcComputePolicies2List.size())) {
					page++;
				} else {
					islast = true;
				}
			} while (!islast);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return vdcComputePolicies2List;
	}

}
