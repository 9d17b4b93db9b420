/*
 * Discovers the VM sizing policies of every collected org VDC and records each VDC as the parent
 * of its policies. For each VDC, getSizingPolicies reads one page of the VDC's compute policies
 * from the cloudapi endpoint. collect creates a SizingPolicy entity the first time a policy id is
 * seen, stores it in the inherited cache, and stores its display name in the adapter's id-to-name
 * map. Every sighting, new or cached, adds the policy id to the VDC's child set in
 * relationshipMap.
 */
package com.galvarex.adapter3.vcloud.collector.resource.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceDataCollector;
import com.galvarex.adapter3.vcloud.vmentity.SizingPolicy;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Response;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class SizingPolicyResourceCollector extends ResourceDataCollector {

	public SizingPolicyResourceCollector(VCloudAdapter vcloudAdapter) {
		super(vcloudAdapter);
	}

	/**
	 * Only the first page of up to 128 policies is requested, filtered to sizing-only VDC VM
	 * policies; the two %s slots take the vCloud host and the org VDC id.
	 */
	private static final String GET_SIZING_POLICY_V2 = "https://%s/cloudapi/2.0.0/vdcs/%s/computePolicies?page=1&pageSize=128&filterEncoded=true&filter=isSizingOnly==true;policyType==VdcVmPolicy";
	
	@Override
	public void collect() {
		logger.info("starting Org Vdc Sizing policy resource collect at " + System.currentTimeMillis());
		try {
			Set<String> ovdcIds = adapter.getCollectedOrgVdcIds();
			for( String ovdcId : ovdcIds) {
				JSONArray vdcComputePolicies = getSizingPolicies(ovdcId);
				for( int i = 0 ; i < vdcComputePolicies.size() ; i++) {
					JSONObject policy = (JSONObject)vdcComputePolicies.get(i);
					String id = (String)policy.get("id");
					// The cache is keyed by policy id, so a policy shared by several VDCs is built
					// once and only linked for the later ones.
					if(cache.get(id) == null ) {
						String name = (String)policy.get("name");
						String description = (String)policy.get("description");
						// A name equal to System Default, ignoring case, gets the description
						// appended, e.g. "System Default" with description "Default" becomes
						// "System Default (Default)".
						if(name.equalsIgnoreCase("System Default")) {
							name = name + " (" + description + ")";
						}
						SizingPolicy sizingPolicy = new SizingPolicy(adapter.getVCloudId(), id, name);

						cache.put(id, sizingPolicy);
						adapter.getSizingPolicyIdToNameMap().put(id, name);

						Collection<String> existingChildren = relationshipMap.get(id);
						if(existingChildren == null) {
							existingChildren = Collections.synchronizedCollection(new HashSet<String>());
						}

						// The VDC's child set is created on first use and always put back, so
						// repeated ids collapse into one entry.
						if(ovdcId != null) {
							Collection<String> existingvdcChildren = relationshipMap.get(ovdcId);
							if(existingvdcChildren == null) {
								existingvdcChildren = Collections.synchronizedCollection(new HashSet<String>());
							}
							existingvdcChildren.add(id);
							relationshipMap.put(ovdcId, existingvdcChildren);
						}
					}else if(ovdcId != null) {
						Collection<String> existingvdcChildren = relationshipMap.get(ovdcId);
						if(existingvdcChildren == null) {
							existingvdcChildren = Collections.synchronizedCollection(new HashSet<String>());
						}
						existingvdcChildren.add(id);
						relationshipMap.put(ovdcId, existingvdcChildren);
					}
				}
			}
		} catch (Exception e) {
			// Any failure, such as a bad URI or an unparsable body, ends the run for all remaining
			// VDCs.
			logger.error(e.getMessage(),e);
		}
		logger.info("completed Org Vdc Sizing policy resource collect at " + System.currentTimeMillis());
	}
	
	/**
	 * Builds the URL from the vCloud endpoint's host and fetches it through the adapter's OpenAPI
	 * client. It reads the body as a string, parses it as a JSON object, and returns its values
	 * array, which is null when the body has no such key.
	 */
	private  JSONArray getSizingPolicies(String ovdcId) throws URISyntaxException, Exception {
		Response response = adapter.getvCloudJSONClient().getOpenApiClient().getResource(
				new URI(String.format(GET_SIZING_POLICY_V2, adapter.getVcloudClient().getEndpoint().getHost(), ovdcId)));

		String rawResponse = response.readEntity(String.class);

		JSONParser parser = new JSONParser();

		Object obj = parser.parse(rawResponse);
		JSONObject jsonObject = (JSONObject) obj;
		JSONObject vdcPolicies = (JSONObject)jsonObject;
		JSONArray policies = (JSONArray) vdcPolicies.get("values");

		return policies;
	}
}
