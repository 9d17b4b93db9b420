/*
 * Builds Kubernetes compute-policy entities from the vCloud OpenAPI, reading the policy list page
 * by page. Each policy is cached and entered in the relationship map as a key, and is added as a
 * child of its org VDC. A policy whose supervisor namespace name matches a vCenter Namespace
 * resource is mapped to that resource on the adapter. A metric collection task is submitted for
 * the match, except during the first collect cycle.
 */
package com.galvarex.adapter3.vcloud.collector.resource.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricCollectorTask;
import com.galvarex.adapter3.vcloud.collector.metrics.admin.K8PolicyMetricCollector;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceDataCollector;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.utils.VRopsSuiteApiUtil;
import com.galvarex.adapter3.vcloud.vmentity.K8Policy;
import com.vmware.ops.api.model.resource.ResourceDto;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.ws.rs.core.Response;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class K8PolicyResourceCollector extends ResourceDataCollector {

	/**
	 * The host is filled from the vCloud client endpoint, and "&page=N" is appended per request.
	 */
	private static final String GET_KUBE_POLICY = "https://%s/cloudapi/2.0.0/vdcComputePolicies?filter=policyType==VdcKubernetesPolicy";
	
	public K8PolicyResourceCollector(VCloudAdapter vcloudAdapter) {
		super(vcloudAdapter);
	}

	@Override
	public void collect() {
		logger.info("starting K8 policy resource collect at " + System.currentTimeMillis());
		try {
			// This is null if the namespace query failed; namespace matching is then skipped while
			// policies are still created.
			List<ResourceDto> NameSpaces = getVCNameSpaces();
			JSONArray policies = getVCDK8Policies();
			
			if (policies != null) {
				for(int i = 0; i < policies.size(); i++) {
					JSONObject policy = (JSONObject) policies.get(i);
					String id = (String)policy.get("id");
					String name = (String)policy.get("name");
					String supervisorNamespaceName = (String)policy.get("supervisorNamespaceName");
					K8Policy k8Policy = new K8Policy(adapter.getVCloudId(), id, name);
					cache.put(id, k8Policy);
					
					// For inverse relationship - K8 policy is a parent to VC namespace
					Collection<String> existingChildren = relationshipMap.get(id);
					// An existing collection is reused so its children are kept. Otherwise an
					// empty one is created so the policy appears as a key even with no children.
					if(existingChildren == null) existingChildren = Collections.synchronizedCollection(new HashSet<String>());
					relationshipMap.put(id, existingChildren);
					
					if (NameSpaces != null) {
						for(ResourceDto resource : NameSpaces) {
							// The match ignores case. A null supervisorNamespaceName never
							// matches. If two namespaces share the name, the later one wins the
							// map entry, and a metric task is submitted for each match.
							if(resource.getResourceKey().getName().equalsIgnoreCase(supervisorNamespaceName)) {
								adapter.getK8PolicyToNameSpaceMap().put(id,resource);
								logger.debug("Matched K8 policy " + supervisorNamespaceName + " with Namespace " + resource.getResourceKey().getName());
								// On the first cycle the mapping is still recorded, but no metric
								// task is started.
								if (!adapter.isFirstCollectCycle()) {
									adapter.getMetricCollectorTasks().add(metricCollectorTaskExecutor.submit(new MetricCollectorTask
											    (new K8PolicyMetricCollector(adapter, policy, k8Policy))));
								}
							}
							
						}
					}
					
					// Use Org VDC as a parent for K8 policies
	                JSONObject ovdc = (JSONObject)policy.get("vdc");
	                String ovdcId = (String) ovdc.get("id");
	                // A policy without a VDC id gets no org VDC parent.
	                if(ovdcId != null) {
	                	Collection<String> existingvdcChildren = relationshipMap.get(ovdcId);
						if(existingvdcChildren == null) existingvdcChildren = Collections.synchronizedCollection(new HashSet<String>());
						// The set keeps the link unique if the same policy id is seen twice.
						existingvdcChildren.add(id);
	    				relationshipMap.put(ovdcId, existingvdcChildren);
	    			}
				}
			}
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		logger.info("completed K8 policy resource collect at " + System.currentTimeMillis());
	}

	private List<ResourceDto> getVCNameSpaces(){
		List<ResourceDto> NameSpaces = null;
	    try {
	    	String[] adapterKinds = new String[]{"VMWARE"};
	        String [] resourceKinds = new String [] {"Namespace"};
	        NameSpaces = VRopsSuiteApiUtil.queryAllResources(MiscUtils.createVRopsClient(adapter), adapterKinds, resourceKinds, null);
	    } catch (Exception e) {
	    	logger.error(e.getMessage(), e);
	    }
		return NameSpaces;
	}
	
	/**
	 * Returns an empty array, never null, when no page has values.
	 */
	private JSONArray getVCDK8Policies() throws URISyntaxException, Exception {
		JSONArray policies = new JSONArray();
		JSONParser parser = new JSONParser();
		int page = 1;
		long pageCount;
		do {
			Response response = adapter.getvCloudJSONClient().getOpenApiClient()
					.getResource(new URI(String.format(GET_KUBE_POLICY, adapter.getVcloudClient().getEndpoint().getHost()) + "&page=" + page));
			String rawResponse = response.readEntity(String.class);
			Object obj = parser.parse(rawResponse);
			JSONObject vdcPolicies = (JSONObject) obj;
			JSONArray values = (JSONArray) vdcPolicies.get("values");
			// A page without "values" adds nothing, but paging still advances.
			if (values != null) policies.addAll(values);
			Object pc = vdcPolicies.get("pageCount");
			// A missing or non-numeric pageCount is treated as the current page, which ends the
			// loop. For example, with pageCount 3, pages 1, 2 and 3 are fetched, then page becomes
			// 4 and the loop exits.
			pageCount = (pc instanceof Number) ? ((Number) pc).longValue() : page;
			page++;
		} while (page <= pageCount);
		return policies;
	}
}
