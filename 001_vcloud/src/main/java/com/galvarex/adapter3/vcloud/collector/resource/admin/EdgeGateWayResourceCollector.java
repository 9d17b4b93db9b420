/*
 * Collects vCloud edge gateways and registers each new one as an entity, then hands it to a
 * relationship collector that links it to NSX and NSX-T objects. All query pages are read first,
 * and only gateways in an org VDC collected this cycle, or in a VDC group, are kept. The NSX edge
 * services gateways and NSX-T logical routers are looked up once per collect and shared by every
 * relationship task submitted.
 */
package com.galvarex.adapter3.vcloud.collector.resource.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.relationship.admin.EdgeGatewayRelationshipCollector;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceCollectorTask;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceDataCollector;
import com.galvarex.adapter3.vcloud.model.nsx.endpoint.Endpoint;
import com.galvarex.adapter3.vcloud.sdk.QueryRecordType;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.utils.VRopsSuiteApiUtil;
import com.galvarex.adapter3.vcloud.vmentity.EdgeGatewayEntity;
import com.vmware.ops.api.model.common.types.RelationshipType;
import com.vmware.ops.api.model.resource.ResourceDto;
import com.vmware.vcloud.api.rest.client.VcdClient;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultEdgeGatewayRecordType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class EdgeGateWayResourceCollector extends ResourceDataCollector {
    /**
     * Keys are the NSX resource ids whose descendants are queried. The field is null when built
     * with the one-argument constructor.
     */
    private Map<UUID, Endpoint> nsxCredentials;
    public EdgeGateWayResourceCollector(VCloudAdapter vcloudAdapter, Map<UUID, Endpoint> nsxCredentials) {
        super(vcloudAdapter);
        this.nsxCredentials = nsxCredentials;
    }

    public EdgeGateWayResourceCollector(VCloudAdapter vCloudAdapter) {
        this(vCloudAdapter, null);
    }

    @Override
    public void collect() {
        logger.info("starting Edge Gateway resource collect");

        // Built once here and passed to every relationship task below, so it is not re-queried per
        // gateway.
        Map<UUID, Set<ResourceDto>> edgeGateways = getEdgeGateways();
        try {
            Set<String> ovdcIds = adapter.getCollectedOrgVdcIds();
            List<ResourceDto> logicalRouters = getNSXTLogicalRouters();
            List<QueryResultEdgeGatewayRecordType> records = new ArrayList<>();
            ListIterator<VcdClient.QueryListPage<QueryResultEdgeGatewayRecordType>> queryListPageIterator =
                    adapter.getVcloudClient()
                            .getQuery(QueryRecordType.EDGEGATEWAY.value(), QueryResultEdgeGatewayRecordType.class)
                            .execute();
            // Drains every page into one list before filtering.
            while (queryListPageIterator.hasNext()) {
                records.addAll(queryListPageIterator.next().getPage());
            }
            for(QueryResultEdgeGatewayRecordType record : records) {
                String vdcId = MiscUtils.parseIdFromHref(record.getVdc());
                // A gateway with a VDC group id is kept even when its VDC id is not among the
                // collected org VDCs.
                if(ovdcIds.contains(vdcId) || record.getVdcGroupId() != null) {
                    String uuid = MiscUtils.parseIdFromHref(record.getHref());
                    // The cache check means a repeated id never creates a second entity or a
                    // second relationship task.
                    if(cache.get(uuid) == null) { //not already created
                        EdgeGatewayEntity edge = new EdgeGatewayEntity(adapter.getVCloudId(), uuid, record.getName());
                        cache.put(uuid, edge);
                        // The future is added to the adapter's relationship task list, so the
                        // caller can track when the task finishes.
                        adapter.getRelationshipCollectorTasks().add(relationshipCollectorTaskExecutor.submit(new ResourceCollectorTask
                                (new EdgeGatewayRelationshipCollector(adapter, record, edge, nsxCredentials, edgeGateways, logicalRouters))));
                    }
                }
            }
        } catch (Exception e) {
            // A failure stops the remaining records. Gateways cached before the failure keep their
            // entities and tasks.
            logger.error(e.getMessage(), e);
        }
        logger.info("completed edge gateway resource collect ");
    }

    private Map<UUID, Set<ResourceDto>> getEdgeGateways() {
        String[] adapterKinds = new String[]{"NSX"};
        String[] resourceKinds = new String[]{"EdgeServicesGateway"};
        // With null or no credentials this logs a warning and returns an empty map, so the
        // relationship collectors get no NSX gateways.
        if (nsxCredentials != null && nsxCredentials.size() > 0) {
            Map<UUID, Set<ResourceDto>> edgeGateways = VRopsSuiteApiUtil.queryAllRelatedResources(MiscUtils.createVRopsClient(adapter),
                    nsxCredentials.keySet(), adapterKinds, resourceKinds, RelationshipType.DESCENDANT);
            return edgeGateways;
        } else {
            logger.warn("Could not find nsx credetials");
        }
        return new HashMap<>();
    }

    /**
     * Not guarded by the NSX credential check, so this runs on every collect.
     */
    private List<ResourceDto> getNSXTLogicalRouters() {
        String[] adapterKinds = new String[]{"NSXTAdapter"};
        String [] resourceKinds = new String []{"LogicalRouter"};
        List<ResourceDto> logicalRouters = VRopsSuiteApiUtil.queryAllResources(MiscUtils.createVRopsClient(adapter),
                adapterKinds, resourceKinds, null);
        return logicalRouters;
    }

}
