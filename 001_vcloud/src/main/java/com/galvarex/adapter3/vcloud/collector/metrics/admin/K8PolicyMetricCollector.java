/*
 * Fetches CPU, memory and storage usage for one compute policy from the vCloud OpenAPI metrics
 * endpoint and turns the figures into numeric metrics for its entity. collect stores the list in
 * the inherited data map under the entity's UUID, and fetches only when no list is stored there
 * yet. getK8PolicyMetrics builds the URL from the client endpoint's host and the policy's id, then
 * parses the JSON body. It adds the CPU limit and usage, the memory limit and usage, and the
 * storage usage, in that order.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.VCloudConstants;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricDataCollector;
import com.galvarex.adapter3.vcloud.vmentity.VCloudEntity;
import com.galvarex.alive.common.adapter3.MetricData;
import com.galvarex.alive.common.adapter3.MetricData.MetricDataList;

import java.net.URI;

import javax.ws.rs.core.Response;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class K8PolicyMetricCollector extends MetricDataCollector {
	private JSONObject policy;

	/**
	 * Filled with the vCloud host first and the compute policy id second.
	 */
	private static final String GET_KUBE_POLICY_METRICS = "https://%s/cloudapi/2.0.0/vdcComputePolicies/%s/metrics";

	public K8PolicyMetricCollector(VCloudAdapter adapter, JSONObject policy, VCloudEntity entity) {
		super(adapter, null,entity);
		this.policy = policy;
	}

	@Override
	public void collect() {
		logger.info("starting K8 policy metric collect at " + System.currentTimeMillis());
		MetricDataList metricDataList = data.get(entity.getUuid());
		if (metricDataList == null) {
			metricDataList = getK8PolicyMetrics();
			data.put(entity.getUuid(), metricDataList);
		}
		logger.info("completed K8 policy metric collect for at " + System.currentTimeMillis());
	}
	
	

	protected MetricDataList getK8PolicyMetrics() {
		MetricDataList metricDataList = new MetricDataList();
		try {
			long currentTime = System.currentTimeMillis();
			String id = (String) policy.get("id");
			Response response = adapter.getvCloudJSONClient().getOpenApiClient().getResource(new URI(
					String.format(GET_KUBE_POLICY_METRICS, adapter.getVcloudClient().getEndpoint().getHost(), id)));
			String rawResponse = response.readEntity(String.class);
			JSONParser parser = new JSONParser();
			Object obj = parser.parse(rawResponse);
			// json-simple returns null for a JSON null body, which is the case this check skips; a
			// body that is not a JSON object fails the cast and goes to the catch.
			JSONObject policyMetrics = (JSONObject) obj;
			
			if (policyMetrics != null) {
				JSONObject cpuMetrics = (JSONObject) policyMetrics.get("cpuMetrics");
				// json-simple returns whole numbers as Long, so these casts hold for integral
				// values; a missing section or field throws and ends collection in the catch
				// below.
				Long totalCpuMHz = (Long) cpuMetrics.get("totalCpuMHz");
				Long cpuUsedMHz  = (Long) cpuMetrics.get("cpuUsedMHz");
				
				metricDataList.add(new MetricData(VCloudConstants.METRIC_CPU_LIMIT, currentTime, totalCpuMHz.longValue()));
				metricDataList.add(new MetricData(VCloudConstants.METRIC_CPU_USED, currentTime, cpuUsedMHz.longValue()));


				JSONObject memoryMetrics = (JSONObject) policyMetrics.get("memoryMetrics");
				Long memmoryLimit = (Long) memoryMetrics.get("totalMemoryMB");
				Long memoryUsed  = (Long) memoryMetrics.get("memoryUsedMB");
				
				metricDataList.add(new MetricData(VCloudConstants.METRIC_MEMORY_LIMIT, currentTime, memmoryLimit.longValue()));
				metricDataList.add(new MetricData(VCloudConstants.METRIC_MEMORY_USED, currentTime, memoryUsed.longValue()));
				
				
				JSONArray storageMetricsArray = (JSONArray) policyMetrics.get("storageMetrics");

				// Get first element
				JSONObject storageMetrics = (JSONObject) storageMetricsArray.get(0);
				// Only the first storageMetrics entry is read, and any further entries are
				// ignored.
				Long storageUsedMB  = (Long) storageMetrics.get("storageUsedMB");
				metricDataList.add(new MetricData(VCloudConstants.METRIC_STORAGE_USED, currentTime, storageUsedMB.longValue()));

				
				
				
			}

		} catch (Exception e) {
			// Metrics added before a failure stay in the returned list. For example, if
			// memoryMetrics is missing, the two CPU metrics are still returned.
			logger.error("Failed to get K8 Policy Metric " ,e);
		}
		
		return metricDataList;
	}
	
}
