/*
 * Lists edge gateway records from vCloud. Each one that belongs to a collected org VDC or to a VDC
 * group, and is not yet cached, is cached as a new EdgeGatewayEntity and gets a queued
 * relationship collector. Before the loop it gathers from vROps the NSX-V edge services gateways,
 * grouped by NSX credential key, and the NSX-T logical routers. Both, plus the NSX credentials,
 * are handed to every relationship collector. Errors inside the record loop are logged and end the
 * pass.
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
	 * Null when the single-argument constructor is used. In that case getEdgeGateways returns an
	 * empty map.
	 */
	private Map<UUID, Endpoint> nsxCredentials;
	
	public EdgeGateWayResourceCollector(VCloudAdapter vcloudAdapter) {
		this(vcloudAdapter, null);
	}
	
	/**
	 * EdgeGateWayResourceCollector
	 * 
	 * @param vcloudAdapter
	 * @param nsxCredentials
	 */
	public EdgeGateWayResourceCollector(VCloudAdapter vcloudAdapter, Map<UUID, Endpoint> nsxCredentials) {
		super(vcloudAdapter);
		this.nsxCredentials = nsxCredentials;
		logger.debug("nsxCredentials : " + this.nsxCredentials);
	}
	
	@Override
	public void collect() {
		logger.info("starting Edge Gateway resource collect");
		// Called outside the try, so an exception from this lookup is not caught in this method.
		Map<UUID, Set<ResourceDto>> edgeGateways = getEdgeGateways();
		
		try {
			// The org VDC IDs already collected by the adapter, used below to filter gateways.
			Set<String> ovdcIds = adapter.getCollectedOrgVdcIds();
			List<ResourceDto> logicalRouters = getNSXTLogicalRouters();
			List<QueryResultEdgeGatewayRecordType> edgeGatewayRecords = new ArrayList<QueryResultEdgeGatewayRecordType>();
			ListIterator<VcdClient.QueryListPage<QueryResultEdgeGatewayRecordType>> queryListPageIterator = adapter.getVcloudClient().getQuery(QueryRecordType.EDGEGATEWAY.value(), QueryResultEdgeGatewayRecordType.class).execute();
			while (queryListPageIterator.hasNext()) {
				VcdClient.QueryListPage<QueryResultEdgeGatewayRecordType> page = queryListPageIterator.next();
				edgeGatewayRecords.addAll(page.getPage());
			}
			
			for (QueryResultEdgeGatewayRecordType edgeGatewayRecord : edgeGatewayRecords) {
				// The VDC ID is parsed from the record's VDC href so it can be compared with the
				// collected IDs.
				String vdcId = MiscUtils.parseIdFromHref(edgeGatewayRecord.getVdc());
				// Only process edge gateways of collected orgvdcs
				if (!ovdcIds.contains(vdcId) && edgeGatewayRecord.getVdcGroupId() == null) {
					// A gateway is skipped only when both checks fail. If its VDC was not
					// collected but it has a VDC group ID, it is still processed.
					continue;
				}
				String uuid = MiscUtils.parseIdFromHref(edgeGatewayRecord.getHref());
				// The entity is cached before its task is submitted, so a repeated record with the
				// same ID later in this pass is not queued again.
				if (cache.get(uuid) == null){
					EdgeGatewayEntity edge = new EdgeGatewayEntity(adapter.getVCloudId(), uuid, edgeGatewayRecord.getName());
					cache.put(uuid, edge);
					adapter.getRelationshipCollectorTasks().add(relationshipCollectorTaskExecutor.submit(new ResourceCollectorTask(new EdgeGatewayRelationshipCollector(adapter, edgeGatewayRecord,edge, nsxCredentials, edgeGateways, logicalRouters))));
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		logger.info("completed edge gateway resource collect ");
	}
	
	/**
	 * Returns EdgeServicesGateway resources that are DESCENDANT-related to each NSX credential
	 * UUID, keyed by that UUID. With null or empty credentials it logs a warning and returns a new
	 * empty map. Otherwise the query result is returned as it is, and the debug line allows for it
	 * being null.
	 */
	private Map<UUID, Set<ResourceDto>> getEdgeGateways() {
		String[] adapterKinds = {"NSX"};
		String[] resourceKinds = {"EdgeServicesGateway"};
		if (nsxCredentials != null && nsxCredentials.size() > 0) {
			Map<UUID, Set<ResourceDto>> edgeGateways = VRopsSuiteApiUtil.queryAllRelatedResources(adapter.getVRopsClient(), nsxCredentials.keySet(), adapterKinds, resourceKinds, RelationshipType.DESCENDANT);
			logger.debug("Collecting NSX EdgeGateways data from NSX V : " + (edgeGateways != null ? edgeGateways.keySet().size() : null));
	        return edgeGateways;
		}
        
        logger.warn("Could not find nsx credetials");
        
		return new HashMap<UUID, Set<ResourceDto>>();
	}
	
	/**
	 * Queries vROps for LogicalRouter resources of adapter kind NSXTAdapter. The list is shared by
	 * all relationship collectors of this pass, and the debug line allows for it being null.
	 */
	private List<ResourceDto> getNSXTLogicalRouters() {
		String[] adapterKinds = {"NSXTAdapter"};
		String[] resourceKinds = {"LogicalRouter"};
		List<ResourceDto> logicalRouters = VRopsSuiteApiUtil.queryAllResources(adapter.getVRopsClient(), adapterKinds, resourceKinds, null);
		logger.debug("Collecting NSX logical Routers data : " + (logicalRouters != null ? logicalRouters.size() : null));
        return logicalRouters;
	}
}
