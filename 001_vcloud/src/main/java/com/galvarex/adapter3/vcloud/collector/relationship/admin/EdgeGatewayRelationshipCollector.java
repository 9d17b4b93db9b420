/*
 * Places one edge gateway in the shared relationship map and matches it to NSX resources. A
 * gateway with a VDC goes under that VDC. A gateway in a data center group has no VDC, so it goes
 * under the first participating org VDC of the group, read through VdcGroupApi. collect then
 * fetches the full GatewayType and matches its backing gateway id and name against the caller's
 * NSX edge and logical router lists. A single match is recorded in the adapter's vCloud-to-NSX
 * entity map. Uplink networks become children of the gateway and other networks become its
 * parents. Outside the first collect cycle, a metric task is queued with the gateway, endpoint and
 * router.
 */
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
import com.vmware.vcloud.rest.openapi.api.VdcGroupApi;
import com.vmware.vcloud.rest.openapi.model.VdcGroup;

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

public class EdgeGatewayRelationshipCollector extends RelationshipCollector {

	private EdgeGatewayEntity edge;
	/**
	 * Shares its keys with edgeGateways: findNSX returns the endpoint stored under the key of the
	 * group holding a matching edge.
	 */
	private Map<UUID, Endpoint> nsxCredentials;
	/**
	 * NSX edge resources grouped by a UUID that is also looked up in nsxCredentials; findEdges
	 * searches every group.
	 */
	private Map<UUID, Set<ResourceDto>> edgeGateways;
	/**
	 * Searched by findLogicalRouter with no null check, so the caller must pass a list, even an
	 * empty one.
	 */
	private List<ResourceDto> logicalRouters;
	/**
	 * Set only when exactly one logical router matches; otherwise it stays null for a new instance
	 * and goes to the metric collector as null.
	 */
	private ResourceDto matchedLogicalRouter;

    public EdgeGatewayRelationshipCollector(VCloudAdapter vcloudAdapter, QueryResultEdgeGatewayRecordType record, EdgeGatewayEntity edge, Map<UUID, Endpoint> nsxCredentials, Map<UUID, Set<ResourceDto>> edgeGateways, List<ResourceDto> logicalRouters) {
        super(vcloudAdapter, record);
        this.edge = edge;
        this.nsxCredentials = nsxCredentials;
        this.edgeGateways = edgeGateways;
        this.logicalRouters = logicalRouters;
    }
    
    
    
    /**
     * Collect relationship data for Edge Gateway and push to adapter
     */
    @Override
    public void collect() {
            logger.info("starting Edge Gateway relationship collect for " + record.getId() + " at " + System.currentTimeMillis());
            // This local shadows the field with the edge gateway record type; the log line above
            // reads the field directly.
            QueryResultEdgeGatewayRecordType record = (QueryResultEdgeGatewayRecordType) this.record;
            
            String uuid = MiscUtils.parseIdFromHref(record.getHref());
            // parseIdFromHref on the VDC href gives null when the record has no VDC, and that is
            // what routes the gateway down the data center group branch.
            String vdcUUID = MiscUtils.parseIdFromHref(record.getVdc());
            if(vdcUUID != null) {
            	// Standard Edge Gateway
	            Collection<String> existingVdcChildren = relationshipMap.get(vdcUUID);
	            if (existingVdcChildren == null) {
	                existingVdcChildren = new HashSet<>();
	            }
	            existingVdcChildren.add(uuid);
	            relationshipMap.put(vdcUUID, existingVdcChildren);
            } else {
            	// This Edge Gateway is part of a DCG.
            	logger.info("Edge Gateway " + record.getName() + " is part of DCG " + record.getVdcGroupId());
            	if(record.getVdcGroupId() != null) {
            	    
            	    // The gateway is attached to one org VDC of the group only, the first one the
            	    // group lists; if none is found it gets no parent.
            	    String ovdcUUID = getOVDCByVCDGroup(record.getVdcGroupId());
            	    if (ovdcUUID != null) {
            	        logger.info("OVDC " + ovdcUUID + " is part of DCG " + record.getVdcGroupId());
            	        Collection<String> existingVdcChildren = relationshipMap.get(ovdcUUID);
            	        if (existingVdcChildren == null) {
            	            existingVdcChildren = new HashSet<>();
            	        }
            	        existingVdcChildren.add(uuid);
            	        relationshipMap.put(ovdcUUID, existingVdcChildren);
            	    }
            	}
            }

            // This set collects the uplink networks below and is put back into the map at the end,
            // so a newly created set is stored too.
            Collection<String> existingChildren = relationshipMap.get(uuid);
            if (existingChildren == null) {
                existingChildren = Collections.synchronizedCollection(new HashSet<>());
            }
            
            GatewayType edgeGateway = null;
            try{
	            // On failure edgeGateway stays null, which skips NSX matching and interface
	            // linking. The metric task below is still submitted, with a null gateway.
	            GatewayType response = adapter.getVcloudClient().getResource(new URI(record.getHref()), GatewayType.class);
	            edgeGateway = response;
            }catch(Exception e){
	            logger.error(e.getMessage(), e);
            }
            NSXEndPoint nsxEndpoint = null;
            if (edgeGateway != null) {
            	try{
	            	GatewayBackingRefType gatewayBackingRef = edgeGateway.getGatewayBackingRef();
		            // The backing gateway id is the key compared with the NSX resources'
		            // identifiers; a missing backing ref throws and is caught below, which also
		            // skips interface linking.
		            String edgeId = gatewayBackingRef.getGatewayId();
		            String edgeName = record.getName();
		            // Only a single match is used: zero or several matches log and leave
		            // nsxEndpoint null, and nothing is added to the entity map.
		            List<ResourceDto> edges = findEdges(edgeId, edgeName);
		            if(edges.size() == 0) {
		            	logger.info("Could not find nsx edge for edge " + edgeId + " " + edgeName);
		            } else if(edges.size() > 1) {
		            	logger.info("More than one nsx edge for edge " + edgeId + " " + edgeName);
		            	
		            } else {
		            	nsxEndpoint = findNSX(edgeId, edgeName);
		            	if(edges.size() == 1){
		            	    //link the nsx edge with vCD edge gateway id in the map
		            	    adapter.getvCloudEntityToNSXEntityMap().put(uuid, edges.get(0));
		            	}
		            }
		            
		             // Searched independently of the NSX edges. When both searches find one match,
		             // this put runs second and replaces the edge stored under the same gateway
		             // id.
		             List<ResourceDto> logicalRouter = findLogicalRouter(edgeId, edgeName);
		            if(logicalRouter.size() == 0) {
		            	logger.warn("Could not find Logical Router for edge " + edgeId + " " + edgeName);
		            } else if(logicalRouter.size() > 1) {
		            	logger.warn("Check for Duplicate Names, More than one Logical Router for edge " + edgeId + " " + edgeName);
		            	
		            }else if(logicalRouter.size() == 1) {
		            	logger.debug("Matched Logical Router for edge "+logicalRouter.get(0));

		            	matchedLogicalRouter = logicalRouter.get(0);
		            	//link the logical router with vCD edge gateway id in the map
		            	adapter.getvCloudEntityToNSXEntityMap().put(uuid, matchedLogicalRouter);

		            }
		            
		            
		            // Interfaces decide the link direction: "uplink" adds the network as a child
		            // of this gateway, and any other type adds the gateway as a child of the
		            // network.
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
	                                        if (interfaceType.equals("uplink")) {
	                                            existingChildren.add(networkUUID);
	                                        } else {
	                                            Collection<String> existingOrgNetworkChildren = relationshipMap.get(networkUUID);
	                                            if (existingOrgNetworkChildren == null) {
	                                                existingOrgNetworkChildren = Collections.synchronizedCollection(new HashSet<>());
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
		            
	            }catch(Exception e){
		            logger.error(e.getMessage(), e);
	            }
            }
            // In the first cycle no metric task is queued; otherwise its future is added to the
            // adapter's metric collector task list.
            if (!adapter.isFirstCollectCycle()) {
	            adapter.getMetricCollectorTasks().add(
	                    metricCollectorTaskExecutor.submit(new MetricCollectorTask(new EdgeGatewayMetricCollector(adapter,
	                    		record, edge, edgeGateway, nsxEndpoint, matchedLogicalRouter))));
            }
            
            relationshipMap.put(uuid, existingChildren);

            logger.info("Completed Edge Gateway relationship collect for " + record.getId() + " at " + System.currentTimeMillis());
    }
    
    /**
     * Returns the endpoint for the first group, in keySet order, that holds any matching edge, or
     * null when either map is null or nothing matches. Each non-matching group logs a warning.
     */
    private NSXEndPoint findNSX(String edgeId, String edgeName){
    	if(nsxCredentials != null && edgeGateways != null){
	    	for (UUID edgeUUID:edgeGateways.keySet()) {
	    		Set<ResourceDto> gateways = edgeGateways.getOrDefault(edgeUUID, new HashSet<>());
	    		List<ResourceDto> matchedGateways = gateways.parallelStream().filter(r -> isResourceMatchesIdAndName(r, edgeId, edgeName, "NSX")).collect(Collectors.toList());
	    		if(matchedGateways.size() > 0) {
	    			return (NSXEndPoint) this.nsxCredentials.get(edgeUUID);
	    		} else {
	    			logger.warn("More than one nsx Adapter instance matched for edge " + edgeUUID +" "+ edgeName );
	    		}
	    	}
    	}
    	return null;
    }
    
    /**
     * Gathers matches from every group so the caller can tell zero, one or several apart; returns
     * an empty list when either map is null.
     */
    private List<ResourceDto> findEdges(String edgeId, String edgeName) {
    	List<ResourceDto> edges = new ArrayList<>();
    	if(nsxCredentials != null && edgeGateways != null){
	    	for (UUID edgeUUID:this.edgeGateways.keySet()) {
	    		Set<ResourceDto> gateways = this.edgeGateways.getOrDefault(edgeUUID, new HashSet<>());
	    		List<ResourceDto> matchedGateways = gateways.parallelStream().filter(r -> isResourceMatchesIdAndName(r, edgeId, edgeName, "NSX")).collect(Collectors.toList());
	    		edges.addAll(matchedGateways);
	    	}
    	}
    	return edges;
    }
    
    /**
     * Type "NSX" reads the "ID" identifier; any other type reads "POLICY_ROUTER_ID". The id must
     * be equal and the resource name must contain the edge name, so "edge-01 (tenant)" matches
     * "edge-01". A resource lacking the identifier makes findFirst().get() throw, and that error
     * reaches the catch in collect.
     */
    private boolean isResourceMatchesIdAndName(ResourceDto resource, String edgeIdToSearch, String edgeNameToSearch, String type) {
		String edgeId = null ;
    	if (type.equalsIgnoreCase("NSX")) {
			edgeId = getEdgeId(resource);
    	    
		} else {
			edgeId = getLogicalRouterId(resource);
			
		}
		
    	if(edgeId.equals(edgeIdToSearch)) {
			if (resource.getResourceKey().getName().contains(edgeNameToSearch)) {
				return true;
			}
		}
    	return false;
    }
    
    private String getEdgeId(ResourceDto resource) {
        List<ResourceIdentifier> identifiers = resource.getResourceKey().getResourceIdentifiers();
        ResourceIdentifier edgeIdIdentifier = identifiers.stream().filter(i -> i.getName().equals("ID")).findFirst().get();
        return edgeIdIdentifier.getValue();
	}
    
    
    private List<ResourceDto> findLogicalRouter(String edgeIdToSearch, String edgeName) {
    	List<ResourceDto> edges = new ArrayList<>();
    	
    	List<ResourceDto> matchedGateways = this.logicalRouters.parallelStream().filter(r -> isResourceMatchesIdAndName(r, edgeIdToSearch, edgeName, "NSXTAdapter")).collect(Collectors.toList());
    	edges.addAll(matchedGateways);
    	return edges;
    }
    
    
    
    private String getLogicalRouterId(ResourceDto resource) {
		List<ResourceIdentifier> identifiers = resource.getResourceKey().getResourceIdentifiers();
		ResourceIdentifier edgeIdIdentifier = identifiers.stream().filter(i -> i.getName().equals("POLICY_ROUTER_ID")).findFirst().get();
		return edgeIdIdentifier.getValue();
	}
    
    private String getOVDCByVCDGroup(String vcdGroupId) {
    	try{
    		// Accepts either a bare id or a full URN; for example "abc" becomes
    		// "urn:vcloud:vdcGroup:abc", while a full URN is left unchanged.
    		if(!vcdGroupId.startsWith("urn:vcloud:vdcGroup:")) {
    			vcdGroupId = "urn:vcloud:vdcGroup:"+vcdGroupId;
    		}
	        VdcGroupApi vdcGroupApi = adapter.getVcloudClient().getOpenApiClient().createProxy(VdcGroupApi.class);
	        VdcGroup vdcGroup = vdcGroupApi.getVdcGroup(vcdGroupId);
	        // An empty participant list throws here; the exception is logged and the method falls
	        // through to the warning and returns null.
	        String ovcdId = vdcGroup.getParticipatingOrgVdcs().get(0).getVdcRef().getId();
	        if (ovcdId != null) {
	        		return ovcdId;
	        }
	    }catch(Exception e){
		    logger.error("Failed get OVDC from DC Group ", e);
	    }
    	logger.warn("No OVDC ID found for DCG " + vcdGroupId);
    	return null;
    }
}
