/*
 * Lists CSE 4 Kubernetes clusters, entities of the capvcdCluster type, through the open API and
 * hands each uncached cluster to a CSEV4RelationshipCollector task. It does not cache or link
 * clusters itself. It only submits those tasks to the relationship executor and stores their
 * futures in the adapter's relationship task list. Fetch and parse failures are logged and end the
 * collect.
 */
package com.galvarex.adapter3.vcloud.collector.resource.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.relationship.admin.CSEV4RelationshipCollector;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceCollectorTask;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceDataCollector;

import java.net.URI;

import javax.ws.rs.core.Response;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class CSEV4ClusterResourceCollector extends ResourceDataCollector {
    private static final String GET_CSE_v4_CLUSTERS = "https://%s/cloudapi/1.0.0/entities/types/vmware/capvcdCluster/1";

    public CSEV4ClusterResourceCollector(VCloudAdapter vcloudAdapter) {
        super(vcloudAdapter);
    }

    @Override
    public void collect() {
        logger.debug("starting CSE v4 kubernetes cluster resource collect at " + System.currentTimeMillis());
        // Declared outside the try so the raw body can be logged on a cast failure.
        String clusteroutputJson = null;
        try {
            Response response = adapter.getvCloudJSONClient().getOpenApiClient().getResource(
                    new URI(String.format(GET_CSE_v4_CLUSTERS, adapter.getVcloudClient().getEndpoint().getHost())));
            clusteroutputJson = response.readEntity(String.class);
            JSONParser jsonParser = new JSONParser();
            Object obj = jsonParser.parse(clusteroutputJson);

            JSONObject clusters = (JSONObject) obj;
            // Entities are read from "values" of this single response; a body without that key
            // submits nothing.
            JSONArray clusterArray = (JSONArray) clusters.get("values");
            if (clusterArray != null) {
                for (int i = 0; i < clusterArray.size(); i++) {
                    JSONObject cluster = (JSONObject) clusterArray.get(i);
                    logger.debug("Found CAPVCDCluster = " + cluster.get("id"));

                    String clusterUUID = (String) cluster.get("id");
                    String name = (String) cluster.get("name");
                    // The entity id is the cache key and is passed with the name to the
                    // relationship collector; a cluster already cached gets no new task.
                    if (cache.get(clusterUUID) == null) {
                        adapter.getRelationshipCollectorTasks().add(relationshipCollectorTaskExecutor
                                .submit(new ResourceCollectorTask(new CSEV4RelationshipCollector(adapter, clusterUUID, name))));
                    }
                }
            }
        } catch(ClassCastException ex)
        {
            // An unexpected JSON shape, such as a non-object body or non-array "values", is logged
            // with the raw response.
            logger.error("Failed to collect CSE v4 clusters " + clusteroutputJson, ex);
        }
        catch (Exception e) {
            logger.error("Failed to collect CSE v4 clusters " + e.getMessage(), e);
        }
        logger.debug("completed CSE v4 kubernetes cluster resource collect at " + System.currentTimeMillis());
    }

}
