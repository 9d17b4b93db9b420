/*
 * Collects vCloud Director org VDC networks that belong to org VDCs the adapter has already
 * collected. collect pages through the cloudapi orgVdcNetworks endpoint 16 records at a time into
 * a list. It skips networks whose org VDC id is absent or not in the adapter's collected org VDC
 * id set. Each remaining uncached network becomes an OrganizationVDCNetwork cached by its id. Each
 * new entity gets a relationship collector task, plus a metric collector task unless this is the
 * adapter's first collect cycle.
 */
package com.galvarex.adapter3.vcloud.collector.resource.admin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricCollectorTask;
import com.galvarex.adapter3.vcloud.collector.metrics.admin.OrgVdcNetworkMetricCollector;
import com.galvarex.adapter3.vcloud.collector.relationship.admin.OrgVdcNetworkRelationshipCollector;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceCollectorTask;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceDataCollector;
import com.galvarex.adapter3.vcloud.vmentity.OrganizationVDCNetwork;
import com.vmware.vcloud.rest.openapi.model.VdcNetwork;
import com.vmware.vcloud.rest.openapi.model.VdcNetworks;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.Response;

public class OrgVdcNetworkResourceCollector extends ResourceDataCollector {
    
    private static final String GET_ORG_VCD_NETWORKS = "https://%s/cloudapi/1.0.0/orgVdcNetworks?page=%s&pageSize=%s";

    public OrgVdcNetworkResourceCollector(VCloudAdapter vcloudAdapter) {
        super(vcloudAdapter);
    }
    
    @Override
    public void collect() {
        
        logger.info("starting Org Vdc Network resource collect at" + System.currentTimeMillis());
        
        try {       
            // If this set is empty, every network is skipped below.
            Set<String> collectedVDCIds = adapter.getCollectedOrgVdcIds();
            
            List<VdcNetwork> vdcNetworksList = new ArrayList<VdcNetwork>();
            
            // The inner try means a paging failure keeps the networks already read, so the
            // filtering loop still runs on a partial list.
            try {
                int page = 1;
                int pageSize = 16;
                boolean islast = false;
                do{
                    Response response = adapter.getvCloudJSONClient().getOpenApiClient()
                            .getResource(new URI(String.format(GET_ORG_VCD_NETWORKS, adapter.getVcloudClient().getEndpoint().getHost() , page, pageSize)));
                    String rawResponse = response.readEntity(String.class);
                    VdcNetworks vdcNetworks= new ObjectMapper().readValue(rawResponse, VdcNetworks.class);
                    if (vdcNetworks != null && vdcNetworks.getValues() != null && vdcNetworks.getValues().size() != 0) {
                        vdcNetworksList.addAll(vdcNetworks.getValues());
                    }
                    // Paging stops on a null body, a pageCount of zero, or a page at or past
                    // pageCount; with pageCount 2, pages 1 and 2 are read.
                    if (vdcNetworks == null || vdcNetworks.getPageCount() == 0 || (page >= vdcNetworks.getPageCount())) {
                        islast = true;
                    }
                    if (!islast) {
                        page++;
                    }
                } while(!islast);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
            for (VdcNetwork record : vdcNetworksList) {
                String vdcId = null;
                if(record.getOrgVdc()!=null) {
                    vdcId = record.getOrgVdc().getId();
                }
                // A network with no orgVdc reference has a null vdcId and is skipped, and so is
                // one whose VDC was not collected.
                if(vdcId == null || !collectedVDCIds.contains(vdcId))
                    continue;
                String uuid = record.getId();
                
                // Only networks not yet cached get an entity and tasks, so later runs do not
                // resubmit tasks for known networks.
                if (cache.get(uuid) == null && adapter.getCollectedOrgVdcIds().contains(vdcId)) {
                    String name = record.getName();
                    OrganizationVDCNetwork vdcNetwork = new OrganizationVDCNetwork(adapter.getVCloudId(), uuid, name);
                    cache.put(uuid, vdcNetwork);
                    // Metric collection waits until after the first cycle, while the relationship
                    // task below is submitted in every cycle for new networks.
                    if (!adapter.isFirstCollectCycle()) {
                        adapter.getMetricCollectorTasks().add(metricCollectorTaskExecutor
                                .submit(new MetricCollectorTask(new OrgVdcNetworkMetricCollector(adapter, record, vdcNetwork))));
                    }
                    // The relationship collector receives only the raw VdcNetwork record, not the
                    // cached entity.
                    adapter.getRelationshipCollectorTasks().add(relationshipCollectorTaskExecutor
                        .submit(new ResourceCollectorTask(new OrgVdcNetworkRelationshipCollector(adapter, record))));
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        
        logger.info("Completed Org Vdc Network resource collect at " + System.currentTimeMillis());
        
    }
}
