/*
 * Discovers Kubernetes clusters through the CSE JSON API on the vCloud endpoint host. collect
 * lists clusters, calls getClusterInfo per cluster name for details, and for each new cluster id
 * caches a CSECluster and links it under the CSE plugin entity and its vDC, with its vApp as the
 * cluster's own child. getClusterInfo returns null on any failure and that cluster is skipped. A
 * cast failure on the list response logs the raw body to show its unexpected shape.
 */
package com.galvarex.adapter3.vcloud.collector.resource.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceDataCollector;
import com.galvarex.adapter3.vcloud.model.cse.CSECluster;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import javax.ws.rs.core.Response;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class CSEClusterResourceCollector extends ResourceDataCollector {

	/**
	 * The %s receives the host of the vCloud client endpoint.
	 */
	private static final String GET_CSE_CLUSTERS = "https://%s/api/cse/clusters";
	/**
	 * The second %s receives the cluster name exactly as listed.
	 */
	private static final String GET_CSE_CLUSTER_INFO = "https://%s/api/cse/cluster/%s";

	public CSEClusterResourceCollector(VCloudAdapter vcloudAdapter) {
		super(vcloudAdapter);
	}

	@Override
	public void collect() {
		logger.debug("starting CSE kubernetes cluster resource collect at " + System.currentTimeMillis());
		String clusteroutputJson = null;

		try {
			Response response = adapter.getvCloudJSONClient()
					.getResource(new URI(String.format(GET_CSE_CLUSTERS,
							adapter.getVcloudClient().getEndpoint().getHost())));
			clusteroutputJson = response.readEntity(String.class);

			// parse the JSON response
			JSONParser parser = new JSONParser();
			Object obj = parser.parse(clusteroutputJson);
			// The list is expected as a JSON array; any other top-level value raises
			// ClassCastException, caught below with the body logged.
			JSONArray clusters = (JSONArray) obj;

			for (int i = 0; i < clusters.size(); i++) {
				JSONObject cluster = (JSONObject) clusters.get(i);

				// A list entry without a name throws NullPointerException, which ends the whole
				// loop at the generic catch.
				CSECluster cseCluster = getClusterInfo(cluster.get("name").toString());

				// The cache check means a cluster already cached, from this or an earlier run,
				// gets no new relationship entries.
				if (cseCluster != null && cache.get(cseCluster.getUuid()) == null) {
					cache.put(cseCluster.getUuid(), cseCluster);

					// The CSE id is set by CSEResourceCollector; while it is null only this link
					// is skipped and the vDC and vApp links still go in.
					if (adapter.getCSEID() != null) {
						// Add child to map
						Collection<String> cseChildren = relationshipMap.get(adapter.getCSEID());
						if (cseChildren == null) {
							cseChildren = Collections.synchronizedCollection(new HashSet<String>());
						}

						cseChildren.add(cseCluster.getUuid());
						// Update relationship map
						relationshipMap.put(adapter.getCSEID(), cseChildren);						
					} else {
						logger.warn("Failed to add relationship, CSE ID is null");
					}

					// Add child to map 
					Collection<String> vdcChildren = relationshipMap.get(cseCluster.getVdc_id());
					if (vdcChildren == null) {
						vdcChildren = Collections.synchronizedCollection(new HashSet<String>());
					}
					vdcChildren.add(cseCluster.getUuid());
					// Update relationship map
					relationshipMap.put(cseCluster.getVdc_id(), vdcChildren);

					// The cluster's own entry holds its vApp id, so the cluster sits between the
					// vDC and the vApp.
					Collection<String> cseClusterChildren = relationshipMap.get(cseCluster.getUuid());
					if (cseClusterChildren == null) {
						cseClusterChildren = Collections.synchronizedCollection(new HashSet<String>());
					}
					cseClusterChildren.add(cseCluster.getVapp_id());
					// Update relationship map
					relationshipMap.put(cseCluster.getUuid(), cseClusterChildren);
				}
			}

		} catch (ClassCastException ex) {
			logger.error("Failed to collect container clusters " + clusteroutputJson, ex);
		} catch (Exception e) {
			logger.error("Failed to collect container clusters " + e.getMessage(), e);
		}

		logger.debug("completed vCloud Availability resource collect at " + System.currentTimeMillis());
	}

	// Retrieve details of the Kubernetes Cluster
	public CSECluster getClusterInfo(String clusterName) {

		String clusterinfo = null;
		try {
			Response response = adapter.getvCloudJSONClient().getResource(
					new URI(String.format(GET_CSE_CLUSTER_INFO, adapter.getVcloudClient().getEndpoint().getHost(), clusterName)));
			clusterinfo = response.readEntity(String.class);

			// parse the JSON response
			JSONParser parser = new JSONParser();
			Object obj = parser.parse(clusterinfo);
			// The detail response must be a JSON object; an array or other value raises
			// ClassCastException, logging the body.
			JSONObject cluster = (JSONObject) obj;

			// A non-string cluster_id also raises ClassCastException; a missing key yields a null
			// id.
			String cluster_id = (String) cluster.get("cluster_id");
			String vdc_id = MiscUtils.parseIdFromHref((String) cluster.get("vdc_href"));
			String vapp_id = MiscUtils.parseIdFromHref((String) cluster.get("vapp_href"));

			// The raw detail JSON is passed along with the parsed ids.
			return new CSECluster(adapter.getVCloudId(), cluster_id, clusterName, clusterinfo, vdc_id, vapp_id);

		} catch (ClassCastException ex) {
			logger.error("Failed to cluster info " + clusterinfo, ex);
		} catch (Exception e) {
			logger.error("Failed to get cluster info " + e.getMessage(), e);
		}

		// Reached only after a logged failure, telling collect to skip this cluster.
		return null;
	}
}
