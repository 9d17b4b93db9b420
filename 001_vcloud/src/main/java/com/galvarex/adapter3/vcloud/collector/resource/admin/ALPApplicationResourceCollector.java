/*
 * Discovers applications from the ALP open API endpoint of the connected vCloud host and caches an
 * ALPApplication resource for each one not already cached. Each new application also gets a child
 * set in the relationship map. The endpoint host comes from the vCloud client, and the JSON body
 * is parsed with json-simple. New applications get a metric collection task once the first collect
 * cycle has passed. Any failure while fetching or parsing is logged and ends this collect without
 * rethrowing.
 */
package com.galvarex.adapter3.vcloud.collector.resource.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricCollectorTask;
import com.galvarex.adapter3.vcloud.collector.metrics.admin.ALPApplicationMetricCollector;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceDataCollector;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.ALPApplication;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import javax.ws.rs.core.Response;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ALPApplicationResourceCollector extends ResourceDataCollector {
    /**
     * Formatted with the vCloud endpoint host only; the request goes through the open API client.
     */
    private static final String GET_ALP_APPLICATIONS = "https://%s/api/alp/v1/apps";

    public ALPApplicationResourceCollector(VCloudAdapter vcloudAdapter) {
        super(vcloudAdapter);
    }

    @Override
    public void collect() {
        logger.info("starting ALP Application resource collect at " + System.currentTimeMillis());
        try {
            Response response = adapter.getvCloudJSONClient().getOpenApiClient().getResource(
                    new URI(String.format(GET_ALP_APPLICATIONS, adapter.getVcloudClient().getEndpoint().getHost())));
            String rawALPApplications = response.readEntity(String.class);
            JSONParser parser = new JSONParser();
            Object obj = parser.parse(rawALPApplications);
            JSONObject alpApplications = (JSONObject) obj;

            // Applications are read from the top-level "items" array; a body without it adds
            // nothing and is not an error.
            JSONArray items = (JSONArray) alpApplications.get("items");
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    JSONObject application = (JSONObject) items.get(i);
                    String app_id = (String) application.get("app_id");
                    // The cache key is derived from app_id through MiscUtils.getUUID with the
                    // "app" argument rather than being the raw app_id.
                    String uuid = MiscUtils.getUUID(app_id, "app").toString();
                    String name = (String) application.get("name");
                    // A cached application is skipped entirely, so its name is not refreshed and
                    // no second metric task or relationship entry is made for it.
                    if (cache.get(uuid) == null) {
                        ALPApplication alpApplication = new ALPApplication(adapter.getVCloudId(), uuid, name);
                        cache.put(uuid, alpApplication);
                        // The metric collector receives both the raw JSON entry and the new
                        // resource object.
                        if (!adapter.isFirstCollectCycle()) {
                            adapter.getMetricCollectorTasks().add(metricCollectorTaskExecutor
                                    .submit(new MetricCollectorTask(new ALPApplicationMetricCollector(adapter, application, alpApplication))));
                        }
                        // The application is given an empty child set, or keeps its existing one;
                        // no child is added here.
                        Collection<String> existingChildren = relationshipMap.get(uuid);
                        if (existingChildren == null) {
                            existingChildren = Collections.synchronizedCollection(new HashSet<>());
                        }
                        relationshipMap.put(uuid, existingChildren);
                    }
                }
            }
        }
        catch (Exception e) {
            // Applications cached before the failing entry stay cached; the rest of the list is
            // not processed.
            logger.error("Failed to collect ALP Applications", e);
        }
        logger.info("Complete ALP Applications resource collect at " + System.currentTimeMillis());
    }
}
