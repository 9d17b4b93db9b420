/*
 * Collects vCloud Director external networks as adapter entities. collect first pages through the
 * cloudapi externalNetworks endpoint 25 records at a time, parsing each JSON page with Jackson and
 * adding it to one list. It then turns each network not yet in the shared cache into a
 * VCloudExternalNetwork, caches it under the network id, and submits a relationship collector task
 * for it to the adapter's relationship task list.
 */
package com.galvarex.adapter3.vcloud.collector.resource.admin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.relationship.admin.ExternalNetworkRelationshipCollector;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceCollectorTask;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceDataCollector;
import com.galvarex.adapter3.vcloud.vmentity.VCloudEntity;
import com.galvarex.adapter3.vcloud.vmentity.VCloudExternalNetwork;
import com.vmware.vcloud.rest.openapi.model.ExternalNetwork;
import com.vmware.vcloud.rest.openapi.model.ExternalNetworks;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.Response;

public class ExternalNetworkResourceCollector extends ResourceDataCollector {

    /**
     * String.format fills in the host, the page number and the page size, in that order.
     */
    private static final String GET_EXTERNAL_NETWORKS = "https://%s/cloudapi/1.0.0/externalNetworks?page=%s&pageSize=%s";
    
    public ExternalNetworkResourceCollector(VCloudAdapter vcloudAdapter) {
        super(vcloudAdapter);
    }

    @Override
    public void collect() {
        
        logger.info("starting External Network resource collect at " + System.currentTimeMillis());
        
        // All pages are gathered here so the cache step below runs once over the full result; if
        // paging throws midway, the pages already read are still processed.
        List<ExternalNetwork> externalNetworkList = new ArrayList<ExternalNetwork>();
        
        try {
            int page = 1;
            int pageSize = 25;
            boolean islast = false;
            do{
                Response response = adapter.getvCloudJSONClient().getOpenApiClient()
                        .getResource(new URI(String.format(GET_EXTERNAL_NETWORKS, adapter.getVcloudClient().getEndpoint().getHost() , page, pageSize)));
                String rawResponse = response.readEntity(String.class);
                ObjectMapper objectMapper = new ObjectMapper();
                ExternalNetworks externalNetworks = objectMapper.readValue(rawResponse, ExternalNetworks.class);
                if (externalNetworks != null && externalNetworks.getValues() != null && externalNetworks.getValues().size() != 0) {
                    externalNetworkList.addAll(externalNetworks.getValues());
                }
                // Paging stops on a null body, on a pageCount of zero, or once the current page
                // reaches pageCount; for pageCount 3, pages 1, 2 and 3 are fetched and the loop
                // ends after page 3.
                if (externalNetworks == null || externalNetworks.getPageCount() == 0 || (page >= externalNetworks.getPageCount())) {
                    islast = true;
                }
                if (!islast) {
                    page++;
                }
            } while(!islast);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        try {
            for (ExternalNetwork record : externalNetworkList) {
                String uuid = record.getId();
                // Only ids missing from the cache create an entity and a relationship task, so a
                // network cached by an earlier run keeps its entity and gets no new task.
                if (cache.get(uuid) == null) {
                    String name = record.getName();
                    VCloudEntity externalNetworkEntity = new VCloudExternalNetwork(adapter.getVCloudId(), uuid, name);
                    cache.put(uuid, externalNetworkEntity);
                    // The Future of the submitted task is added to the adapter's relationship task
                    // list.
                    adapter.getRelationshipCollectorTasks().add(relationshipCollectorTaskExecutor
                            .submit(new ResourceCollectorTask(new ExternalNetworkRelationshipCollector(adapter, record, externalNetworkEntity))));
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        logger.info("completed External Network resource collect at " + System.currentTimeMillis());
    }
}
