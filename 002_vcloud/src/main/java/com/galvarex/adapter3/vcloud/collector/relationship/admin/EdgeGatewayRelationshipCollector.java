package com.galvarex.adapter3.vcloud.collector.relationship.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricCollectorTask;
import com.galvarex.adapter3.vcloud.collector.metrics.admin.EdgeGatewayMetricCollector;
import com.galvarex.adapter3.vcloud.collector.relationship.RelationshipCollector;
import com.galvarex.adapter3.vcloud.model.nsx.endpoint.Endpoint;
import com.galvarex.adapter3.vcloud.model.nsx.endpoint.NSXEndPoint;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.EdgeGatewayEntity;
import com.vmware.ops.api.model.resource.ResourceDto;
import com.vmware.ops.api.model.resource.ResourceIdentifier;
import com.vmware.vcloud.api.rest.schema_v1_5.GatewayBackingRefType;
import com.vmware.vcloud.api.rest.schema_v1_5.GatewayConfigurationType;
import com.vmware.vcloud.api.rest.schema_v1_5.GatewayInterfaceType;
import com.vmware.vcloud.api.rest.schema_v1_5.GatewayInterfacesType;
import com.vmware.vcloud.api.rest.schema_v1_5.GatewayType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultEdgeGatewayRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.ReferenceType;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Collector for object relationship data for edge gateways
 */
public class EdgeGatewayRelationshipCollector extends RelationshipCollector {
	private EdgeGatewayEntity edge;
	private Map<UUID, Endpoint> nsxCredentials;
	/**
	 * Keyed by NSX instance ID. The same keys look up the endpoint in nsxCredentials.
	 */
	private Map<UUID, Set<ResourceDto>> edgeGateways;
	private List<ResourceDto> logicalRouters;
	/**
	 * Set only when exactly one logical router matches, and passed to the metric collector.
	 * Otherwise it stays null.
	 */
	private ResourceDto matchedLogicalRouter;

	/**
	 * Constructor for the collector
	 * 
	 * @param adapter The adapter instance that will be used for global data
	 * @param record The metadata need to collect data
	 * @param edge The edge object entity needed to create the object and assign metrics
	 * @param nsxCredentials The map of all NSX credentials and associated instance IDs defined for the adapter
	 * @param edgeGateways The map of edge gateway IDs per NSX instance ID
	 * @param logicalRouters The list of all logical router objects
	 */
	public EdgeGatewayRelationshipCollector(VCloudAdapter adapter,
			QueryResultEdgeGatewayRecordType record,
			EdgeGatewayEntity edge,
			Map<UUID, Endpoint> nsxCredentials,
			Map<UUID, Set<ResourceDto>> edgeGateways,
			List<ResourceDto> logicalRouters) {
		super(adapter, record);
		this.edge = edge;
		this.nsxCredentials = nsxCredentials;
		this.edgeGateways = edgeGateways;
		this.logicalRouters = logicalRouters;
	}

	/**
	 * The method that will implement the collection logic. 
	 */
	@Override		
	public void collect() {
		logger.info("starting Edge Gateway relationship collect for " + record.getId() + " at " + System.currentTimeMillis());
		QueryResultEdgeGatewayRecordType record = (QueryResultEdgeGatewayRecordType) this.record;

		String uuid = MiscUtils.parseIdFromHref(record.getHref());
		String vdcUUID = MiscUtils.parseIdFromHref(record.getVdc());

		Collection<String> existingVdcChildren = relationshipMap.get(vdcUUID);
		if (existingVdcChildren == null) {
			existingVdcChildren = new HashSet<>();						
		}
		existingVdcChildren.add(uuid);
		relationshipMap.put(vdcUUID, existingVdcChildren);		

		// The gateway's own child set is stored only at the end, after uplink networks have been
		// added to it.
		Collection<String> existingChildren = relationshipMap.get(uuid);
		if (existingChildren == null) {
			existingChildren = Collections.synchronizedCollection(new HashSet<String>());
		}

		// Stays null if the fetch fails. Network relationships are then skipped, but the metric
		// task is still queued.
		GatewayType edgeGateway  = null;
		try {
			edgeGateway  = adapter.getVcloudClient().getResource(new URI(record.getHref()), GatewayType.class);			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		NSXEndPoint nsxEndpoint = null;
		if (edgeGateway != null) {
			try {
				GatewayBackingRefType gatewayBackingRef = edgeGateway.getGatewayBackingRef();
				String edgeId = gatewayBackingRef.getGatewayId();
				String edgeName = record.getName();

				// An NSX edge matches when its "ID" identifier equals the backing gateway id and
				// its name contains the vCloud name. Zero or several matches leave nsxEndpoint
				// null and store no mapping.
				List<ResourceDto> edges = findEdges(edgeId, edgeName);
				if (edges.size() == 0) {
					logger.warn("Could not find nsx edge for edge " + edgeId + " " + edgeName);
				} else if (edges.size() > 1) {
					logger.warn("More than one nsx edge for edge " + edgeId + " " + edgeName);
				} else {
					//check in different instances
					nsxEndpoint = findNSX(edgeId, edgeName);
					if (edges.size() == 1) {
						adapter.getvCloudEntityToNSXEntityMap().put(uuid, edges.get(0));
					}
				}

				// finding the Logical Router
				List<ResourceDto> logicalRouter = findLogicalRouter(edgeId, edgeName);
				if (logicalRouter.size() == 0) {
					logger.warn("Could not find Logical Router for edge " + edgeId + " " + edgeName);
				} else if (logicalRouter.size() > 1) {
					logger.warn("Check for Duplicate Names, More than one Logical Router for edge " + edgeId + " " + edgeName);
				} else if (logicalRouter.size() == 1) {
					logger.debug("Matched Logical Router for edge " + logicalRouter.get(0));
					matchedLogicalRouter = logicalRouter.get(0);
					
					// adding the matched logical router in the map adapter.getvCloudEntityToNSXEntityMap()
					adapter.getvCloudEntityToNSXEntityMap().put(uuid, matchedLogicalRouter);
				}

				GatewayConfigurationType configuration = edgeGateway.getConfiguration();
				if (configuration != null) {
					GatewayInterfacesType gatewayInterfacesType = configuration.getGatewayInterfaces();
					List<GatewayInterfaceType> gatewayInterfaces = gatewayInterfacesType.getGatewayInterface();
					if (gatewayInterfaces != null) {
						for (GatewayInterfaceType gatewayInterface : gatewayInterfaces) {
							ReferenceType network = gatewayInterface.getNetwork();
							if (network != null) {
								String networkUUID = MiscUtils.parseIdFromHref(network.getHref());
								if (networkUUID != null) {									
									String interfaceType = gatewayInterface.getInterfaceType();
									if (interfaceType != null) {
										// An "uplink" interface makes the network a child of the
										// gateway. Any other interface type makes the gateway a
										// child of the network.
										if (interfaceType.equals("uplink")) {
											existingChildren.add(networkUUID);
										} else {
											Collection<String> existingOrgNetworkChildren = relationshipMap.get(networkUUID);
											if (existingOrgNetworkChildren == null) {
												existingOrgNetworkChildren = Collections.synchronizedCollection(new HashSet<String>());
											}
											existingOrgNetworkChildren.add(uuid);
											relationshipMap.put(networkUUID, existingOrgNetworkChildren);										
										}
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);			
			}
		}
		// Queued even when the fetch or the matching failed, so the metric collector may receive a
		// null gateway, endpoint or router.
		if (!adapter.isFirstCollectCycle()) {
			adapter.getMetricCollectorTasks().add(metricCollectorTaskExecutor.submit(new MetricCollectorTask(new EdgeGatewayMetricCollector(adapter, record, edge, edgeGateway, nsxEndpoint, matchedLogicalRouter))));
		}
		// Written last so that uplink networks added above are included.
		relationshipMap.put(uuid, existingChildren);
		logger.info("Completed Edge Gateway relationship collect for " + this.record.getId() + " at " + System.currentTimeMillis());
	}

	/**
	 * Method to map the NSX adapter instance that knows the edge gateway to the vCloud adapter instance
	 * 
	 * @param edgeId The edge gateway instance ID
	 * @param edgeName The edge gateway name
	 * @return The matching NSX adapter instance if there was one
	 */
	private NSXEndPoint findNSX(String edgeId, String edgeName) {
		// Returns the endpoint of the first NSX instance, in key iteration order, that holds a
		// matching gateway. Returns null when either map is null or nothing matches.
		if(nsxCredentials != null && edgeGateways != null) {
			for(UUID edgeUUID : edgeGateways.keySet()) {
				Set<ResourceDto> gateways = edgeGateways.getOrDefault(edgeUUID, new HashSet<ResourceDto>());
				//filtering by provided edgeId and edgeName
				List<ResourceDto> matchedGateways = gateways.parallelStream().filter(r -> isResourceMatchesIdAndName(r, edgeId, edgeName, "NSX")).collect(Collectors.toList());
				if (matchedGateways.size() > 0) {
					return (NSXEndPoint) nsxCredentials.get(edgeUUID);
				} else {
					logger.warn("More than one nsx Adapter instance matched for edge "+edgeUUID+" "+edgeName);
				}
			}
		}
		return null;
	}

	/**
	 * Method to find the NSX edge(s) that map to the vCloud Edge Gateways. There should be a 1-to-1 map for this.
	 * 
	 * @param edgeId The edge gateway instance ID
	 * @param edgeName The edge gateway name
	 * @return The matching NSX edges
	 */
	private List<ResourceDto> findEdges(String edgeId, String edgeName) {
		// Collects matches across all NSX instances. An edge known to two instances is counted
		// twice, and the caller then treats it as ambiguous.
		List<ResourceDto> edges = new ArrayList<>();
		if(nsxCredentials != null && edgeGateways != null) {
			for(UUID edgeUUID : edgeGateways.keySet()) {
				Set<ResourceDto> gateways = edgeGateways.getOrDefault(edgeUUID, new HashSet<ResourceDto>());
				//filtering by provided edgeId and edgeName
				List<ResourceDto> matchedGateways = gateways.parallelStream().filter(r -> isResourceMatchesIdAndName(r, edgeId, edgeName, "NSX")).collect(Collectors.toList());
				edges.addAll(matchedGateways);
			}
		}
		return edges;
	}
	
	/**
	 * Method to check if the resource matches the specified edge ID and name
	 * 
	 * @param resource The resource being checked
	 * @param edgeIdToSearch The edge gateway instance ID
	 * @param edgeNameToSearch The edge gateway name
	 * @param type "NSX" for NSX edges, otherwise the resource is treated as a logical router
	 * @return True if the resource has a matching ID and name, false otherwise
	 */
	private boolean isResourceMatchesIdAndName(ResourceDto resource, String edgeIdToSearch, String edgeNameToSearch, String type) {
		String edgeId = null;
		// Any type other than "NSX" (case-insensitive) reads the logical router identifier
		// instead.
		if (type.equalsIgnoreCase("NSX")) {
			edgeId = getEdgeId(resource);
		} else {
			edgeId = getLogicalRouterId(resource);
		}
		// The ID must match exactly, but the name only needs to contain the search text. For
		// example, searching for "edge-1" also matches "edge-10".
		if (edgeId.equals(edgeIdToSearch) && resource.getResourceKey().getName().contains(edgeNameToSearch)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Method to extract the edge gateway instance ID from the resource
	 * 
	 * @param resource The NSX edge resource
	 * @return The edge gateway instance ID
	 */
	private String getEdgeId(ResourceDto resource) {
		List<ResourceIdentifier> identifiers = resource.getResourceKey().getResourceIdentifiers();
		// findFirst().get() throws NoSuchElementException when the resource has no "ID"
		// identifier. The exception surfaces in collect() and is caught and logged there.
		ResourceIdentifier edgeIdIdentifier = identifiers.stream().filter(i -> i.getName().equals("ID")).findFirst().get();
		return edgeIdIdentifier.getValue();
	}
	
	/**
	 * Method to find the Logical Router that map to the vCloud Edge Gateways. There should be a 1-to-1 map for this.
	 * 
	 * @param edgeIdToSearch The edge gateway instance ID
	 * @param edgeName The edge gateway name
	 * @return The matching logical routers
	 */
	private List<ResourceDto> findLogicalRouter(String edgeIdToSearch, String edgeName) {
		List<ResourceDto> edges = new ArrayList<>();
		//filtering by provided edgeId and edgeName
		List<ResourceDto> matchedGateways = logicalRouters.parallelStream().filter(r -> isResourceMatchesIdAndName(r, edgeIdToSearch, edgeName, "NSXTAdapter")).collect(Collectors.toList());
		edges.addAll(matchedGateways);		
		return edges;
	}
	
	/**
	 * Method to extract the edge gateway instance ID from the logical Router resource
	 * 
	 * @param resource The Logical Router.
	 * @return The edge gateway instance ID
	 */
	private String getLogicalRouterId(ResourceDto resource) {
		List<ResourceIdentifier> identifiers = resource.getResourceKey().getResourceIdentifiers();
		// Throws NoSuchElementException when the router has no POLICY_ROUTER_ID identifier.
		ResourceIdentifier edgeIdIdentifier = identifiers.stream().filter(i -> i.getName().equals("POLICY_ROUTER_ID")).findFirst().get();
		return edgeIdIdentifier.getValue();
	}
}
