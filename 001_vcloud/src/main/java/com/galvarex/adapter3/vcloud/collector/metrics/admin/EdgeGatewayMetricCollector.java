/*
 * Gathers metrics for one vCloud edge gateway and appends them to a MetricDataList that is stored
 * in the shared data map under the entity's UUID. collect() builds the base list only when that
 * map has no entry yet, using getEdgeGatewayMetrics. That step covers summary counts from the
 * query record, uplink rate limits and configuration flags from the gateway and, when an NSX
 * endpoint is known, NSX uplink statistics and per-feature service status. collect() then appends
 * NSX-T logical router stats and properties, read back through the operations API, when a router
 * resource was supplied. Last, it appends Avi load balancer throughput from the vCloud OpenAPI.
 * The constructor sets the shared fields, and the helpers mostly catch and log their own failures,
 * returning whatever they managed to add.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.admin;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.MapType;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.math.Quantiles;
import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.VCloudConstants;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricDataCollector;
import com.galvarex.adapter3.vcloud.collector.metrics.async.impl.EdgeGatewayMetadataCollector;
import com.galvarex.adapter3.vcloud.model.nsx.Statistic;
import com.galvarex.adapter3.vcloud.model.nsx.Statistics;
import com.galvarex.adapter3.vcloud.model.nsx.StatisticsMetadata;
import com.galvarex.adapter3.vcloud.model.nsx.edge.BridgingEdgeFeature;
import com.galvarex.adapter3.vcloud.model.nsx.edge.DHCPEdgeFeature;
import com.galvarex.adapter3.vcloud.model.nsx.edge.DnsEdgeFeature;
import com.galvarex.adapter3.vcloud.model.nsx.edge.EdgeDetail;
import com.galvarex.adapter3.vcloud.model.nsx.edge.EdgeFeature;
import com.galvarex.adapter3.vcloud.model.nsx.edge.EdgeFeature.FeatureType;
import com.galvarex.adapter3.vcloud.model.nsx.edge.FirewallEdgeFeature;
import com.galvarex.adapter3.vcloud.model.nsx.edge.GSLBEdgeFeature;
import com.galvarex.adapter3.vcloud.model.nsx.edge.HighAvailabilityEdgeFeature;
import com.galvarex.adapter3.vcloud.model.nsx.edge.IPSecEdgeFeature;
import com.galvarex.adapter3.vcloud.model.nsx.edge.L2vpnEdgeFeature;
import com.galvarex.adapter3.vcloud.model.nsx.edge.LoadBalancerEdgeFeature;
import com.galvarex.adapter3.vcloud.model.nsx.edge.NATEdgeFeature;
import com.galvarex.adapter3.vcloud.model.nsx.edge.RoutingEdgeFeature;
import com.galvarex.adapter3.vcloud.model.nsx.edge.SSLVpnEdgeFeature;
import com.galvarex.adapter3.vcloud.model.nsx.edge.SyslogEdgeFeature;
import com.galvarex.adapter3.vcloud.model.nsx.endpoint.NSXEndPoint;
import com.galvarex.adapter3.vcloud.properties.VCloudProperties;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.utils.RestTemplateWrapper;
import com.galvarex.adapter3.vcloud.vmentity.EdgeGatewayEntity;
import com.galvarex.adapter3.vcloud.vmentity.IEntity;
import com.galvarex.alive.common.adapter3.MetricData;
import com.galvarex.alive.common.adapter3.MetricData.MetricDataList;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.util.CommonConstants;
import com.vmware.ops.api.client.Client;
import com.vmware.ops.api.client.controllers.ResourcesClient;
import com.vmware.ops.api.model.common.NameValuePair;
import com.vmware.ops.api.model.property.PropertiesQuery;
import com.vmware.ops.api.model.resource.ResourceDto;
import com.vmware.ops.api.model.resource.ResourceProperties;
import com.vmware.ops.api.model.stat.LatestStatQuery;
import com.vmware.ops.api.model.stat.Stat;
import com.vmware.vcloud.api.rest.schema_v1_5.GatewayBackingRefType;
import com.vmware.vcloud.api.rest.schema_v1_5.GatewayConfigurationType;
import com.vmware.vcloud.api.rest.schema_v1_5.GatewayInterfaceType;
import com.vmware.vcloud.api.rest.schema_v1_5.GatewayInterfacesType;
import com.vmware.vcloud.api.rest.schema_v1_5.GatewayType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultEdgeGatewayRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.ReferenceType;
import com.vmware.vcloud.rest.openapi.api.EdgeGatewayApi;
import com.vmware.vcloud.rest.openapi.model.GatewayUsedIpAddress;
import com.vmware.vcloud.rest.openapi.model.GatewayUsedIpAddresses;
import com.vmware.vcops.common.l10n.LocalizedMsg;

import java.io.IOException;
import java.net.URI;
import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Deprecation warnings are silenced for the whole class, which covers calls such as new
 * Integer(int) in getStatistics.
 */
@SuppressWarnings("deprecation")
public class EdgeGatewayMetricCollector extends MetricDataCollector {
    /**
     * Three placeholders: NSX manager host, edge id, and a start time in epoch seconds that
     * getStatistics computes as today's UTC midnight.
     */
    private static final String NSX_REST_API_EDGE_UPLINK_STATISTICS = "https://%s/api/4.0/edges/%s/statistics/interfaces/uplink?startTime=%d";
    /**
     * Edge detail document from the NSX manager; getServiceStatus maps its JSON into an EdgeDetail
     * through jsonToEdgeDetail.
     */
    private static final String NSX_REST_API_EDGE_DETAILS = "https://%s/api/4.0/edges/%s";
    /**
     * Lists the virtual service summaries of an edge gateway on the vCD host; the gateway is
     * identified here by the entity UUID.
     */
    private static final String GET_EDGE_VIRTUAL_SERVICES = "https://%s/cloudapi/1.0.0/edgeGateways/%s/loadBalancer/virtualServiceSummaries";
    /**
     * Analytic report for one virtual service, with the metric, step and limit fixed in the query;
     * getVirtualServiceThroughPut reads only statistics.mean of the first returned value.
     */
    private static final String GET_VIRTUAL_SERVICES_THROUGHPUT = "https://%s/cloudapi/1.0.0/loadBalancer/analyticReports?filter=componentId==%s;metric==l4_client.avg_bandwidth;step==300;limit==6";
    
    /**
     * Performs the NSX manager GETs with username and password; the constructor creates it with
     * the configured client timeout.
     */
    private RestTemplateWrapper rtw;
    /**
     * vCloud gateway description; when null, getEdgeGatewayMetrics skips the interface,
     * configuration and NSX parts and logs a warning instead.
     */
    private GatewayType edgeGateway;
    /**
     * Supplies NSX manager host and credentials; when null, the NSX statistics and service status
     * are not collected.
     */
    private NSXEndPoint nsxEndpoint;
	/**
	 * Operations-manager resource of the NSX-T logical router; only when it is non-null does
	 * collect add router stats and properties.
	 */
	private ResourceDto nsxtLogicalRouter;
    
    /**
     * Test hook; it must run after construction, because the constructor always assigns a fresh
     * wrapper.
     */
    @VisibleForTesting
    public void setRtw(RestTemplateWrapper rtw) {
        this.rtw = rtw;
    }
    
    /**
     * Creates instance of the EdgeGatewayMetricCollector
     * 
     * @param adapter instance of the VCloud adapter
     * @param record instance of the {@link QueryResultEdgeGatewayRecordType} reference
     * @param entity instance of the {@link EdgeGatewayEntity} reference
     * @param edgeGateway {@link GatewayType} reference
     * @param endPoint the reference of {@link NSXEndPoint}
     */
    public EdgeGatewayMetricCollector(VCloudAdapter adapter, QueryResultEdgeGatewayRecordType record, EdgeGatewayEntity entity,
            GatewayType edgeGateway, NSXEndPoint endPoint,ResourceDto nsxtLogicalRouter) {
        // The superclass keeps adapter, record and entity, and the wrapper built below reads its
        // timeout and logger factory through this.adapter.
        super(adapter, record, entity);
        this.edgeGateway = edgeGateway;
        this.nsxEndpoint = endPoint;
        // The request timeout comes from the VCloudProperties singleton at construction time, so a
        // later change to that property does not affect this instance.
        this.rtw = new RestTemplateWrapper(this.adapter.getAdapterLoggerFactory(),VCloudProperties.getInstance().getClientRequestTimeoutInMilliseconds());
        this.nsxtLogicalRouter =nsxtLogicalRouter;
    }

    @Override
    public void collect() {
        logger.info("starting edge gateway metric collect  for " + this.record.getId() + " at " + System.currentTimeMillis());
        try {
            // One list per entity UUID in the shared data map; the base gateway metrics are
            // computed only when no list exists yet.
            MetricDataList metricDataList = data.get(entity.getUuid());

            // The new list is put into the map before the extra helpers run. Each helper appends
            // to and returns the same object, so their additions also land in the stored entry.
            if (metricDataList == null) {
            	metricDataList = getEdgeGatewayMetrics();
                data.put(entity.getUuid(), metricDataList);
            }
            
            // Router stats come first, then properties, both appended to the same list.
            if( nsxtLogicalRouter != null ) {
            	metricDataList  = getLogicalRouterMetrics(metricDataList);
            	metricDataList  = getLogicalRouterProperties(metricDataList);
            }
            
            // Runs for every gateway; when the gateway has no virtual services it adds nothing and
            // only logs.
            metricDataList  = getAVILoadBalancerMetrics(metricDataList);
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        logger.info("Completed edge gateway metric collect  for " + this.record.getId() + " at " + System.currentTimeMillis());
    }
    
    /**
     * Collects Avi Load Balancer metrics
     */
    private MetricDataList getAVILoadBalancerMetrics(MetricDataList metricDataList) {
       logger.info("Collecting AVI LB metrics for " + entity.getName());
       // Declared outside the try so the ClassCastException handler can log the raw response body.
       String getEdgeVirtualServicesResponse = null;
       try {
            // The host comes from the vCloud client endpoint and the gateway id from the entity
            // UUID.
            Response response = adapter.getVcloudClient().getOpenApiClient().getResource(
                    new URI(String.format(GET_EDGE_VIRTUAL_SERVICES, adapter.getVcloudClient().getEndpoint().getHost(), entity.getUuid()))
                    );
            getEdgeVirtualServicesResponse = response.readEntity(String.class);
            Double throughput = 0.0;
            int noVirtualServices = 0;
            JSONParser parser = new JSONParser();
            // The json-simple parser returns the top-level value; if it is not an object, the cast
            // below fails and the raw body is logged by the first handler.
            Object obj = parser.parse(getEdgeVirtualServicesResponse);
            JSONObject edgeVirtualServices = (JSONObject) obj;
            if (edgeVirtualServices != null) {
                JSONArray virtualServices = (JSONArray) edgeVirtualServices.get("values");
                if (virtualServices != null) {
                    // The count is the number of entries in values, whether or not each entry
                    // later reports a throughput.
                    noVirtualServices = virtualServices.size();
                    for (int i = 0; i < virtualServices.size(); i++) {
                        JSONObject virtualService = (JSONObject) virtualServices.get(i);
                        // This makes one extra request per virtual service, and null results are
                        // left out of the sum. Example: replies of 2.5, null and 4.0 give
                        // throughput 6.5 with no_of_virtualservice 3.
                        Double vsThroughPut = getVirtualServiceThroughPut((String) virtualService.get("id"));
                        if (vsThroughPut != null) {
                            throughput += vsThroughPut;
                        }
                    }
                }
            }
            
            // Both metrics share the avi_loadbalancer node list and are emitted only when at least
            // one virtual service exists.
            if (noVirtualServices > 0) {
                MetricKey.NodeList avi_loadbalancer =  new MetricKey.NodeList().add("avi_loadbalancer");

                metricDataList.add(new MetricData(new MetricKey(avi_loadbalancer).add("throughput"), System.currentTimeMillis(), throughput));
                metricDataList.add(new MetricData(new MetricKey(avi_loadbalancer).add("no_of_virtualservice"), System.currentTimeMillis(), noVirtualServices));
            } else {
                logger.info("NO AVI LB found for edge ID " + entity.getName());
            }
            
        }
        catch (ClassCastException ex) {
        	 logger.error("Failed to collect AVI LoadBalancerMetrics " + getEdgeVirtualServicesResponse, ex);
        }
        catch (Exception e) {
            logger.error("Failed to collect AVI LoadBalancerMetrics " + e.getMessage(), e);
        }
        
        return metricDataList;
    }
    
    /**
     * Fetches the mean throughput of an Avi virtual service
     */
    private Double getVirtualServiceThroughPut(String virtualServiceID) {
       // Kept outside the try so a cast failure can be logged together with the body that caused
       // it.
       String getVirtualServiceResponse = null;
       try {
            Response response = adapter.getVcloudClient().getOpenApiClient().getResource(
                    new URI(String.format(GET_VIRTUAL_SERVICES_THROUGHPUT, adapter.getVcloudClient().getEndpoint().getHost(), virtualServiceID))
                    );
            getVirtualServiceResponse = response.readEntity(String.class);
            JSONParser parser = new JSONParser();
            Object obj = parser.parse(getVirtualServiceResponse);
            JSONObject virtualService = (JSONObject) obj;
            // The text "null" parses to null, which is treated as no data.
            if (virtualService == null) {
                return null;
            }
            
            JSONArray virtualServiceArray = (JSONArray) virtualService.get("values");
            if (virtualServiceArray == null)
                return null;
              
            // With i fixed at 0, this branch reads just the first element of values, and an empty
            // array returns null.
            int i = 0;      
            if (i < virtualServiceArray.size()) {
                JSONObject virtualServiceobj = (JSONObject) virtualServiceArray.get(i);
                // A missing statistics object leads to a NullPointerException on the next lines,
                // which the generic handler turns into a null result.
                JSONObject statistics = (JSONObject) virtualServiceobj.get("statistics");
                logger.debug("VS mean througput = " + statistics.get("mean"));
                // json-simple yields Long for whole numbers, so a mean with no fractional part
                // reaches the ClassCastException handler and returns null.
                Double mean = (Double) statistics.get("mean");
               
                return mean;
             }
            else {
                return null;
            }
        }
        catch (ClassCastException ex) {
         	 logger.error("Failed to collect AVI Virtual Service Throughput " + getVirtualServiceResponse , ex);
         	 return null;
        }
        catch (Exception e) {
            logger.error("Failed to collect AVI Virtual Service Throughput " + e.getMessage(), e);
            return null;
        }
    }
   
	/**
	 * Collects metrics for the logical router(NSXT Edge)
	 * 
	 * @return {@link MetricDataList}
	 */
    private MetricDataList getLogicalRouterMetrics(MetricDataList metricDataList) {
       // A new operations-manager client is created on every call through MiscUtils, using the
       // adapter's settings.
       Client client = MiscUtils.createVRopsClient(adapter);
   	   ResourcesClient resourcesClient  = client.resourcesClient();
       LatestStatQuery latestStatQuery  = new LatestStatQuery();
       // Chooses between two families of stat keys, uplink or router link; both families feed the
       // same four metric names, so downstream keys are identical either way.
       boolean routerLinkOnly = VCloudProperties.getInstance().isRouterLinkOnly();
      
       // The query targets just the one logical router resource.
       UUID[] resourceUUIDs = { nsxtLogicalRouter.getIdentifier() };
       try {
           logger.debug("Collecting NSXT Logical router metric data for " + this.nsxtLogicalRouter.getIdentifier());
    		 
           latestStatQuery.setResourceId(resourceUUIDs);
    	   Stat.ResourcesStats latestStats = resourcesClient.getLatestStats(latestStatQuery);
    	   for (Stat.ResourceStats stats : latestStats.getValues()) {
               Stat.StatList statsList = stats.getStats();
               List<Stat> statList = statsList.getStatList();
               // Values go under statistics|uplink with no interface instance, whereas
               // getStatistics adds the interface name as the instance for its per-interface
               // entries.
               MetricKey.NodeList externalNetworkInstance = new MetricKey.NodeList().add("statistics").add("uplink");
       	       for (Stat stat : statList) {
       	                  	           
       		      // Keys are matched case-insensitively, and the first element of the data array
       		      // is taken as the value.
       		      if( !routerLinkOnly && stat.getStatKey().getKey().equalsIgnoreCase( "stats|RxData|Discrete")) {
       		    	  metricDataList.add(new MetricData(new MetricKey(externalNetworkInstance).add("in"), System.currentTimeMillis(), stat.getData()[0]));
    	     	}
       		    else if( !routerLinkOnly && stat.getStatKey().getKey().equalsIgnoreCase( "stats|RxData|BytesPerSecond")) {
       	    	   // The BytesPerSecond value is divided by 1,000,000. Example: 25,000,000 becomes
       	    	   // 25.0.
       	    	   metricDataList.add(new MetricData(new MetricKey(externalNetworkInstance).add("Bandwidth In"), System.currentTimeMillis(), stat.getData()[0]/1000000));
    	        }
       		    else if( !routerLinkOnly && stat.getStatKey().getKey().equalsIgnoreCase( "stats|TxData|Discrete")) {
       		      metricDataList.add(new MetricData(new MetricKey(externalNetworkInstance).add("out"), System.currentTimeMillis(), stat.getData()[0]));
       		    }
       		    else if( !routerLinkOnly && stat.getStatKey().getKey().equalsIgnoreCase( "stats|TxData|BytesPerSecond")) {
       		      metricDataList.add(new MetricData(new MetricKey(externalNetworkInstance).add("Bandwidth Out"), System.currentTimeMillis(), stat.getData()[0]/1000000));
       		    }  
       		    //Collect router link stats only
       		    else if( routerLinkOnly && stat.getStatKey().getKey().equalsIgnoreCase( "RouterInterfaceStat|RouterLink|RxData|Discrete")) {
       		    	  metricDataList.add(new MetricData(new MetricKey(externalNetworkInstance).add("in"), System.currentTimeMillis(), stat.getData()[0]));
    	     	}
       		    else if( routerLinkOnly && stat.getStatKey().getKey().equalsIgnoreCase( "RouterInterfaceStat|RouterLink|RxData|BytesPerSecond")) {
       	    	   metricDataList.add(new MetricData(new MetricKey(externalNetworkInstance).add("Bandwidth In"), System.currentTimeMillis(), stat.getData()[0]/1000000));
    	        }
       		    else if( routerLinkOnly && stat.getStatKey().getKey().equalsIgnoreCase( "RouterInterfaceStat|RouterLink|TxData|Discrete")) {
       		      metricDataList.add(new MetricData(new MetricKey(externalNetworkInstance).add("out"), System.currentTimeMillis(), stat.getData()[0]));
       		    }
       		    else if( routerLinkOnly && stat.getStatKey().getKey().equalsIgnoreCase( "RouterInterfaceStat|RouterLink|TxData|BytesPerSecond")) {
       		      metricDataList.add(new MetricData(new MetricKey(externalNetworkInstance).add("Bandwidth Out"), System.currentTimeMillis(), stat.getData()[0]/1000000));
       		    }  
       		}
    	   }
	    } catch (Exception ex) {
	    	logger.error("Unable to retrieve NSXT Logical router metric data " + ex.getMessage(), ex);
	   }
       
       return metricDataList;
    }
    
    /**
     * Collects properties  for the logical router(NSXT Edge)
     * 
     * @return {@link MetricDataList}
     */
    private MetricDataList getLogicalRouterProperties(MetricDataList metricDataList) {
         // A separate client is created here, so properties and stats do not share a connection
         // object.
         Client client = MiscUtils.createVRopsClient(adapter);
         ResourcesClient resourcesClient  = client.resourcesClient();
         PropertiesQuery propertiesQuery  = new PropertiesQuery();

         UUID[] resourceUUIDs = { nsxtLogicalRouter.getIdentifier() };
         try {
             logger.debug("Collecting NSXT Logical router properties for " + this.nsxtLogicalRouter.getIdentifier());
        		 
             propertiesQuery.setResourceIds(resourceUUIDs);
             // Properties are fetched for the router's UUID array in a single call.
             ResourceProperties.ResourcePropertiesList resourceProperties = resourcesClient.getResourcePropertiesList(resourceUUIDs);
             for (ResourceProperties properties : resourceProperties.getResourcePropertiesList())
             {
         	       List<NameValuePair> propertyList = properties.getResourceProperties();
         	       for (NameValuePair property : propertyList) {
	                   // Flag properties become 1.0 when their value equals "true" in any case,
	                   // and 0.0 for any other text.
	                   if( property.getKey().equalsIgnoreCase( "EnabledServices|isIPSECVPNEnabled")) {
	                	   metricDataList.add(new MetricData(new MetricKey(true,new MetricKey.NodeList().add("services", "Ipsec")).add("is_enabled"), System.currentTimeMillis(), property.getValue().equalsIgnoreCase("true") ? 1.0 :0.0 ));
	                   }
	                   else if( property.getKey().equalsIgnoreCase( "EnabledServices|Firewall|isFirewallEnabled")) {
	                	   metricDataList.add(new MetricData(new MetricKey(true,new MetricKey.NodeList().add("services", "firewall")).add("is_enabled"), System.currentTimeMillis(),  property.getValue().equalsIgnoreCase("true") ? 1.0 :0.0 ));
	                   }
	                   else if( property.getKey().equalsIgnoreCase( "EnabledServices|Firewall|FirewallRuleCount")) {
	                	   // Count properties are passed through as their raw string value rather
	                	   // than parsed into a number.
	                	   metricDataList.add(new MetricData(new MetricKey(true,new MetricKey.NodeList().add("services", "firewall")).add("FirewallRuleCount"), System.currentTimeMillis(),  property.getValue()));
	                   }
	                   else if( property.getKey().equalsIgnoreCase( "EnabledServices|LoadBalancing|isLoadBalancerEnabled")) {
	                	   metricDataList.add(new MetricData(new MetricKey(true,new MetricKey.NodeList().add("services", "Load Balancer")).add("is_enabled"), System.currentTimeMillis(),  property.getValue().equalsIgnoreCase("true") ? 1.0 :0.0 ));
	                   }  
	                   else if( property.getKey().equalsIgnoreCase( "EnabledServices|LoadBalancing|count")) {
	                	   metricDataList.add(new MetricData(new MetricKey(true,new MetricKey.NodeList().add("services", "Load Balancer")).add("count"), System.currentTimeMillis(),  property.getValue() ));
	                   }
	                   else if( property.getKey().equalsIgnoreCase( "EnabledServices|L2VPN|isL2VPNEnabled")) {
	                	   metricDataList.add(new MetricData(new MetricKey(true,new MetricKey.NodeList().add("services", "L2VPN")).add("is_enabled"), System.currentTimeMillis(), property.getValue().equalsIgnoreCase("true") ? 1.0 :0.0 ));
	                   }
	                   else if( property.getKey().equalsIgnoreCase( "EnabledServices|L2VPN|count")) {
	                	   metricDataList.add(new MetricData(new MetricKey(true,new MetricKey.NodeList().add("services", "L2VPN")).add("count"), System.currentTimeMillis(), property.getValue() ));
	                   }
                
         	       }
             }
        }
        catch (Exception ex) {
            // Errors are logged, and the list, possibly partly filled, is still returned to
            // collect.
            logger.error("Unable to retrieve NSXT Logical router properties for " + ex.getMessage(), ex);
        }
         
        return metricDataList;
    }
    
    /**
     * Collects metrics for the edge gateway.
     * 
     * @return {@link MetricDataList}
     */
    private MetricDataList getEdgeGatewayMetrics() {
        // One timestamp is shared by most metrics from this pass; a few use
        // System.currentTimeMillis() at the moment they are added.
        long timestamp = System.currentTimeMillis();
        // The cast assumes the collector was built with an edge gateway query record, as the
        // constructor signature requires.
        QueryResultEdgeGatewayRecordType record = (QueryResultEdgeGatewayRecordType) this.record;
        MetricDataList mdl = new MetricDataList();
        int numberOfExtNetworks = record.getNumberOfExtNetworks();
        int numberOfOrgNetworks = record.getNumberOfOrgNetworks();
        String gateWayStatus = record.getGatewayStatus();
        String HaStatus = record.getHaStatus();
        
        //Collect the used IP addresses for edge gateway when advanced metrics collection is enabled
        if(adapter.getAdapterInfo().advancedMetricsCollectionEnabled && adapter.isCollectAdvancedMetrics() )
        {
        	 logger.debug("Collecting Used IP addresses for Edge : "+edgeGateway.getName());
             // Fetch used IP address using Open API
             Set<String> usedIpAddresses = new HashSet<>();
        	 // Requests page 1 with a page size of 128. Example: a resultTotal of 200 gives a NAT
        	 // count of 200, while the used-IP count covers at most the 128 returned entries.
        	 GatewayUsedIpAddresses result = adapter.getVcloudClient().getOpenApiClient().createProxy(EdgeGatewayApi.class).getUsedIpAddresses(1, 128, MiscUtils.parseIdFromHref(record.getHref()),null,null, null);
        	 mdl.add(new MetricData(VCloudConstants.METRIC_SUMMARY_NUMBER_OF_NAT_IP_ADDRESSES, timestamp, result.getResultTotal().intValue()));
        	 List<GatewayUsedIpAddress> gatewayUsedIpAddress= result.getValues();
        	 for(GatewayUsedIpAddress UsedIpAddress: gatewayUsedIpAddress) {
        		 usedIpAddresses.add(UsedIpAddress.getIpAddress()); 
        	  }
        	 mdl.add(new MetricData(VCloudConstants.METRIC_SUMMARY_NUMBER_OF_USED_IP_ADDRESSES, timestamp, usedIpAddresses.size()));
             // NAT counts as enabled (1.0) whenever the total of used addresses is non-zero, and
             // 0.0 otherwise.
             if( result != null  && result.getResultTotal().intValue() != 0) {
                 mdl.add(new MetricData(new MetricKey(true,new MetricKey.NodeList().add("services", "nat")).add("is_enabled"), System.currentTimeMillis(), 1.0));
             }
             else{
            	 mdl.add(new MetricData(new MetricKey(true,new MetricKey.NodeList().add("services", "nat")).add("is_enabled"), System.currentTimeMillis(), 0.0));  
             }
            
        }
        // Network counts and the two status strings come straight from the query record, with no
        // extra calls.
        mdl.add(new MetricData(VCloudConstants.METRIC_SUMMARY_NUMBER_OF_EXTERNAL_NETWORKS, timestamp, numberOfExtNetworks));
        mdl.add(new MetricData(VCloudConstants.METRIC_SUMMARY_NUMBER_OF_ORGVDC_NETWORKS, timestamp, numberOfOrgNetworks));
        mdl.add(new MetricData(VCloudConstants.METRIC_SUMMARY_GATEWAY_STATUS, timestamp, gateWayStatus));
        mdl.add(new MetricData(VCloudConstants.METRIC_SUMMARY_HA_STATUS, timestamp, HaStatus));

        // getVdc is called reflectively through the superclass helper. Its text is reduced to an
        // id with parseIdFromHref, and the vdc name is emitted only if that id is in the adapter
        // cache.
        Object vdcIdObj = super.invoke(this.record, "getVdc");
        logger.debug("edge vdc : " + vdcIdObj);
        if (vdcIdObj != null) {
            String vdcId = MiscUtils.parseIdFromHref(vdcIdObj.toString());
            IEntity vdc = adapter.getVcloudCache().get(vdcId);
            if (vdc != null) {
                mdl.add(new MetricData(new MetricKey(true, new String[]{"summary", "vdc"}), System.currentTimeMillis(), vdc.getResourceKey().getResourceName()));
            }
        }

        // The vCD host from the adapter info is reported as a string value.
        mdl.add(new MetricData(new MetricKey(true, new String[]{"summary", "vcd"}), System.currentTimeMillis(), adapter.getAdapterInfo().vCloudHost));
        
        if (this.edgeGateway != null) {
        	GatewayType gatewayResource = this.edgeGateway;
        	GatewayConfigurationType configuration = gatewayResource.getConfiguration();
        	if (configuration != null) {
        		GatewayInterfacesType gatewayInterfacesType = configuration.getGatewayInterfaces();
				// The interfaces container is dereferenced without a null check, so a
				// configuration lacking it throws to collect's handler.
				List<GatewayInterfaceType> gatewayInterfaces = gatewayInterfacesType.getGatewayInterface();
        		if (gatewayInterfaces != null) {
        			for (GatewayInterfaceType gatewayInterface : gatewayInterfaces) {
        				String interfaceType = gatewayInterface.getInterfaceType();
        				// Only uplink interfaces that have a network reference produce rate-limit
        				// metrics.
        				if (interfaceType != null && interfaceType.equals("uplink")) {
        					ReferenceType network = gatewayInterface.getNetwork();
        					if (network != null) {
        						Double inRateLimit = gatewayInterface.getInRateLimit();
        						Double outRateLimit = gatewayInterface.getOutRateLimit();        						
        						Boolean applyRateLimit = gatewayInterface.isApplyRateLimit();
        						Boolean useForDefaultRoute = gatewayInterface.isUseForDefaultRoute();
        						
        						// Missing Boolean flags are treated as false, so a later unboxing
        						// cannot fail.
        						if (applyRateLimit == null) {
        							applyRateLimit = false;
        						}
        						
        						if (useForDefaultRoute == null) {
        							useForDefaultRoute = false;
        						}
        						
        						// A limit is reported as -1.0 when it is absent or limiting is not
        						// applied. Example: inRateLimit 100.0 with applyRateLimit false
        						// gives in_rate_limit -1.0.
        						if (inRateLimit == null || (applyRateLimit == false)) {
        							inRateLimit = -1.0;
        						}
        						if (outRateLimit == null || (applyRateLimit == false)) {
        							outRateLimit = -1.0;
        						}
        						String networkName = network.getName();
        						// The external network name is the instance, so each uplink
        						// network gets its own set of four keys.
        						MetricKey.NodeList externalNetworkInstance = new MetricKey.NodeList().add("external_network", networkName);
        						MetricKey mk_inRateLimit = new MetricKey(externalNetworkInstance).add("in_rate_limit");
        						MetricKey mk_outRateLimit = new MetricKey(externalNetworkInstance).add("out_rate_limit");
        						// Key texts are emitted exactly as written, so renaming any of
        						// them changes the stored metric.
        						MetricKey mk_applyLimit = new MetricKey(externalNetworkInstance).add("appy_rate_limit");
        						MetricKey mk_useForDefaultRoute = new MetricKey(externalNetworkInstance).add("use_for_default_route");

		                    	mdl.add(new MetricData(mk_inRateLimit, timestamp, inRateLimit));
        						mdl.add(new MetricData(mk_outRateLimit, timestamp, outRateLimit));
        						mdl.add(new MetricData(mk_applyLimit, timestamp, applyRateLimit ? 1.0 : 0.0));
        						mdl.add(new MetricData(mk_useForDefaultRoute, timestamp, useForDefaultRoute ? 1.0 : 0.0));
        					}
        				}
        			}
        		}
        		
        		// This getter returns a primitive boolean, so there is no null case to handle
        		// here.
        		boolean ansEnabled = configuration.isAdvancedNetworkingEnabled();
            	mdl.add(new MetricData(VCloudConstants.METRIC_SUMMARY_ADVANCED_NETWORK_ENABLED, timestamp, ansEnabled ? 1.0 : 0.0));
            	
        		// Maps the backing config to a size label: full gives large, x-large gives xlarge,
        		// full4 gives quadLarge, and any other text is kept unchanged. A null value makes
        		// the switch throw NullPointerException, so the base list is not stored in this
        		// pass.
        		String size = configuration.getGatewayBackingConfig();
        		switch (size) {
	        		case "compact":
	        			size = "compact";
	        			break;
	        		case "full":
	        			size = "large";
	        			break;
	        		case "x-large":
	        			size = "xlarge";
	        			break;
	        		case "full4":
	        			size = "quadLarge";
	        			break;
        		}
        		
        		mdl.add(new MetricData(new MetricKey(true, new String[]{"summary", "size"}), timestamp, size));
        		
        		// These two optional flags are emitted only when the configuration carries them.
        		Boolean backwardCompatibilityMode = configuration.isBackwardCompatibilityMode();
        		if (backwardCompatibilityMode != null) {
        			mdl.add(new MetricData(new MetricKey(new String[]{"summary", "is_backward_compatibility_mode"}), timestamp, backwardCompatibilityMode ? 1.0 : 0.0));
        		}
        		
        		Boolean haEnabled = configuration.isHaEnabled();
        		if (haEnabled != null) {
        			mdl.add(new MetricData(new MetricKey(new String[]{"summary", "ha_enabled"}), timestamp, haEnabled ? 1.0 : 0.0));
        		}
        	}
        	
        	// The backing reference carries the NSX edge id, which is trimmed before it is put
        	// into the NSX URLs.
        	GatewayBackingRefType gatewayBackingRef = gatewayResource.getGatewayBackingRef();
        	if (gatewayBackingRef != null) {
        		String edgeId = gatewayBackingRef.getGatewayId();
        		if (edgeId != null) {
        			if (nsxEndpoint != null) {
	        			// Statistics are appended before service status; each call catches its own
	        			// errors and returns a list.
	        			mdl.addAll(getStatistics(edgeId.trim(), this.nsxEndpoint));
	        			mdl.addAll(getServiceStatus(edgeId.trim(), this.nsxEndpoint));
        			} else {
        				logger.warn("Failed to find NSX endpoint for edge " + edgeId + " " + record.getName());
        			}
        		} else {
        			logger.warn("edgeId is null for edge : " + record.getName());
        		}
        	} else {
        		logger.warn("gatewayBackingRef is null for edge : " + record.getName());
        	}
        } else {
        	logger.warn("edgeGateway is null for edge: " + record.getName());
        }
        
        // Now get some metadata.
        if (adapter.isCollectMetadata() && adapter.getAdapterInfo().metadataCollectionEnabled) {
            logger.debug("Collecting metadata for Edge Gateway:" + record.getId());
            adapter.getAsyncMetricProcessor().add(new EdgeGatewayMetadataCollector(adapter, record, this.entity, this.edgeGateway));
        }
        logger.debug("Number of metrics found for edge gateway " + record.getName() + " = " + mdl.size());
        return mdl;
    }
    
    private MetricDataList getServiceStatus(String edgeId, NSXEndPoint endpoint) {
    	logger.info("Collecting service status for edge : " + edgeId);
    	// Two lists: propertyList receives the keys built with the true flag and is_enabled, and
    	// mdl receives the plain keys named enabled. They are merged at the end.
    	MetricDataList propertyList = new MetricDataList();
    	MetricDataList mdl = new MetricDataList();
    	String nsxHost = endpoint.getNsxManagerHost();
    	try {
        	// A null body skips parsing; any exception from the request or from parsing goes to
        	// the handler at the end of the method.
        	String edgeDetailsJson = rtw.getJSON(String.format(NSX_REST_API_EDGE_DETAILS, nsxHost, edgeId), endpoint.getNsxUsername(), endpoint.getNsxPassword());
    		if (edgeDetailsJson != null) {
	    		EdgeDetail edgeDetail = jsonToEdgeDetail(edgeDetailsJson);
	    		if (edgeDetail != null) {
    				Map<FeatureType, EdgeFeature> features = edgeDetail.getFeatures();
    				// Only features that jsonToEdgeDetail recognised and parsed appear in this
    				// map.
    				for (FeatureType featureType : features.keySet()) {
    					EdgeFeature feature = features.get(featureType);
    					
    		    		// Routing adds four sub-service entries from its BGP, ECMP, OSPF and
    		    		// static-routing flags, on top of the generic routing entry below.
    		    		if (featureType == FeatureType.routing) {
    		    			RoutingEdgeFeature routingFeature = (RoutingEdgeFeature) feature;
    		    			
    		    			// special handling for bgp
			    			propertyList.add(new MetricData(new MetricKey(true,new MetricKey.NodeList().add("services", "bgpRouting")).add("is_enabled"),
			    					System.currentTimeMillis(), routingFeature.isBgpEnabled() ? 1.0 : 0.0));
			    			mdl.add(new MetricData(new MetricKey(new MetricKey.NodeList().add("services", "bgpRouting")).add("enabled"),
			    					System.currentTimeMillis(), routingFeature.isBgpEnabled() ? 1.0 : 0.0));
    		    			
			    			// special handling for ecmp
			    			propertyList.add(new MetricData(new MetricKey(true,new MetricKey.NodeList().add("services", "ecmpRouting")).add("is_enabled"), System.currentTimeMillis(), routingFeature.isEcmpEnabled() ? 1.0 : 0.0));
			    			mdl.add(new MetricData(new MetricKey(new MetricKey.NodeList().add("services", "ecmpRouting")).add("enabled"), System.currentTimeMillis(), routingFeature.isEcmpEnabled() ? 1.0 : 0.0));
			    			
			    			// special handling for ospf
			    			propertyList.add(new MetricData(new MetricKey(true, new MetricKey.NodeList().add("services", "ospfRouting")).add("is_enabled"), System.currentTimeMillis(), routingFeature.isOspfEnabled() ? 1.0 : 0.0));
			    			mdl.add(new MetricData(new MetricKey(new MetricKey.NodeList().add("services", "ospfRouting")).add("enabled"), System.currentTimeMillis(), routingFeature.isOspfEnabled() ? 1.0 : 0.0));
			    			
			    			// Static routing has its own try, so a failure here still lets the
			    			// generic routing entries be added.
			    			try {
			    				// special handling for static routing
				    			propertyList.add(new MetricData(new MetricKey(true, new MetricKey.NodeList().add("services", "staticRouting")).add("is_enabled"), System.currentTimeMillis(), routingFeature.isStaticRoutingEnabled() ? 1.0 : 0.0));
				    			mdl.add(new MetricData(new MetricKey(new MetricKey.NodeList().add("services", "staticRouting")).add("enabled"), System.currentTimeMillis(), routingFeature.isStaticRoutingEnabled() ? 1.0 : 0.0));
			    			} catch(Exception e) {
			    				logger.error("Failed to get Static Routing", e);
			    			}
    		    		} 

    		    		// Every feature, routing included, gets a services|<name> pair of
    		    		// is_enabled and enabled, valued 1.0 or 0.0.
    		    		MetricKey.NodeList service = new MetricKey.NodeList().add("services", featureType.getName());
    	    			propertyList.add(new MetricData(new MetricKey(true, service).add("is_enabled"),
    	    					System.currentTimeMillis(), feature.isEnabled() ? 1.0 : 0.0));
    	    			mdl.add(new MetricData(new MetricKey(service).add("enabled"),
    	    					System.currentTimeMillis(), feature.isEnabled() ? 1.0 : 0.0));
    				}
	    		}
    		}
    	} catch (Exception e) {
    		// On failure the adapter instance resource is marked with an error status, and the
    		// entries gathered so far are still returned.
    		logger.error("Failed to get Edge Details", e);
    		adapter.setResourceStatus(adapter.getAdapterInstResource(), LocalizedMsg._tr("Failed to get Edge Details."),
    				CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_ERROR);
    	}
		// The plain enabled entries follow the is_enabled entries in the returned list.
		propertyList.addAll(mdl);
		
    	return propertyList;
    }
    
    private EdgeDetail jsonToEdgeDetail(String edgeDetailJson) throws JsonParseException, JsonMappingException, IOException {
    	EdgeDetail edgeDetail = new EdgeDetail();
    	
        // The document is read as a generic String-to-Object map rather than bound to a class.
        ObjectMapper mapper = new ObjectMapper();
        MapType type = mapper.getTypeFactory().constructMapType(Map.class, String.class, Object.class);
        Map<String, Object> data = mapper.readValue(edgeDetailJson, type);
        
        // Each top-level field is required; a missing key makes toString() throw
        // NullPointerException, which propagates to getServiceStatus's handler.
        edgeDetail.setId(data.get("id").toString());
        edgeDetail.setVersion(data.get("version").toString());
        edgeDetail.setStatus(data.get("status").toString());
        edgeDetail.setTenant(data.get("tenant").toString());
        edgeDetail.setName(data.get("name").toString());
        edgeDetail.setFqdn(data.get("fqdn").toString());
        // Boolean.parseBoolean returns true only for "true" in any case, so any other text reads
        // as false.
        edgeDetail.setEnableAesni(Boolean.parseBoolean(data.get("enableAesni").toString()));
        edgeDetail.setEnableFips(Boolean.parseBoolean(data.get("enableFips").toString()));
        edgeDetail.setType(data.get("type").toString());
        edgeDetail.setUniversal(Boolean.parseBoolean(data.get("isUniversal").toString()));

    	// featureConfigs.features is expected to be a list of maps, which is why each element is
    	// cast back to Map below.
    	Map featureConfigsMap = (Map) data.get("featureConfigs");
    	List<EdgeFeature> features = (List<EdgeFeature>) featureConfigsMap.get("features");
    	for (Object edgeFeatureObj: features) {
    		Map edgeFeature = (Map) edgeFeatureObj;
    		String featureTypeString = edgeFeature.get("featureType").toString();
    		// Feature types that match no enum prefix are skipped and logged at debug level.
    		FeatureType featureType = parseFeatureType(featureTypeString);
    		if (featureType != null) {
	    		// A feature whose fields fail to parse comes back as null and is skipped with a
	    		// warning.
	    		EdgeFeature parsedFeature = parseFeature(featureType, edgeFeature);
	    		if (parsedFeature != null) {
	    			edgeDetail.putFeature(featureType, parsedFeature);
	    		} else {
	    			logger.warn("parsedFeature is null for " + featureType.toString());
	    		}
    		} else {
    			logger.debug("featureType is null for featureTypeString " + featureTypeString);
    		}
    	}
    	
    	return edgeDetail;
    }
    
    @SuppressWarnings({ "rawtypes", "unchecked" })
	private EdgeFeature parseFeature(FeatureType featureType, Map edgeFeature) {
    	try {
	    	// Each case builds its feature from the featureType, version and enabled fields; if
	    	// any of them is missing, the outer handler returns null.
	    	switch (featureType) {
			case l2vpn:
				return new L2vpnEdgeFeature(edgeFeature.get("featureType").toString(), edgeFeature.get("version").toString(),
						Boolean.parseBoolean(edgeFeature.get("enabled").toString()));
			case firewall:
				return new FirewallEdgeFeature(edgeFeature.get("featureType").toString(), edgeFeature.get("version").toString(),
						Boolean.parseBoolean(edgeFeature.get("enabled").toString()));
			case sslvpn:
				return new SSLVpnEdgeFeature(edgeFeature.get("featureType").toString(), edgeFeature.get("version").toString(),
						Boolean.parseBoolean(edgeFeature.get("enabled").toString()));
			case dns:
				return new DnsEdgeFeature(edgeFeature.get("featureType").toString(), edgeFeature.get("version").toString(),
						Boolean.parseBoolean(edgeFeature.get("enabled").toString()));
			case routing:
				RoutingEdgeFeature feature = new RoutingEdgeFeature(edgeFeature.get("featureType").toString(), edgeFeature.get("version").toString(),
						Boolean.parseBoolean(edgeFeature.get("enabled").toString()));
				// The routing sub-blocks are each read in their own try, so one malformed block
				// leaves only its flag at the default.
				Object routingGlobalConfig = edgeFeature.get("routingGlobalConfig");
				if (routingGlobalConfig != null) {
					try {
						boolean ecmpEnabled = Boolean.parseBoolean(((Map)routingGlobalConfig).get("ecmp").toString());
						feature.setEcmpEnabled(ecmpEnabled);
					} catch(Exception e) {
						logger.error("Failed to get ecmp status", e);
					}
				}
				
				Object staticRouting = edgeFeature.get("staticRouting");
				if (staticRouting != null) {
					try {
						Map staticRoutingMap = (Map)staticRouting;
						Map staticRoutes = (Map) staticRoutingMap.get("staticRoutes");
						Collection<Object> routesList = (Collection<Object>)staticRoutes.get("staticRoutes");
						// Static routing is marked enabled only when the nested staticRoutes list
						// is non-empty; otherwise the setter is never called.
						if (routesList.size() > 0) {
							feature.setStaticRoutingEnabled(true);
						}
					} catch(Exception e) {
						logger.error("Failed to get static Routing", e);
					}
				}
				
				Object ospf = edgeFeature.get("ospf");
				if (ospf != null) {
					try {
						boolean ospfEnabled = Boolean.parseBoolean(((Map)ospf).get("enabled").toString());
						feature.setOspfEnabled(ospfEnabled);
					} catch(Exception e) {
						logger.error("Failed to get ospf status", e);
					}
				}
				
				Object bgp = edgeFeature.get("bgp");
				if (bgp != null) {
					try {
						boolean bgpEnabled = Boolean.parseBoolean(((Map)bgp).get("enabled").toString());
						feature.setBgpEnabled(bgpEnabled);
					} catch(Exception e) {
						logger.error("Failed to get bgp status", e);
					}
				}
				
				return feature;
			case highavailability:
				return new HighAvailabilityEdgeFeature(edgeFeature.get("featureType").toString(), edgeFeature.get("version").toString(),
						Boolean.parseBoolean(edgeFeature.get("enabled").toString()));
			case syslog:
				return new SyslogEdgeFeature(edgeFeature.get("featureType").toString(), edgeFeature.get("version").toString(),
						Boolean.parseBoolean(edgeFeature.get("enabled").toString()));
			case loadbalancer:
				return new LoadBalancerEdgeFeature(edgeFeature.get("featureType").toString(), edgeFeature.get("version").toString(),
						Boolean.parseBoolean(edgeFeature.get("enabled").toString()));
			case bridging:
				return new BridgingEdgeFeature(edgeFeature.get("featureType").toString(), edgeFeature.get("version").toString(),
						Boolean.parseBoolean(edgeFeature.get("enabled").toString()));
			case dhcp:
				return new DHCPEdgeFeature(edgeFeature.get("featureType").toString(), edgeFeature.get("version").toString(),
						Boolean.parseBoolean(edgeFeature.get("enabled").toString()));
			case gslb:
				return new GSLBEdgeFeature(edgeFeature.get("featureType").toString(), edgeFeature.get("version").toString(),
						Boolean.parseBoolean(edgeFeature.get("enabled").toString()));
			case ipsec:
				return new IPSecEdgeFeature(edgeFeature.get("featureType").toString(), edgeFeature.get("version").toString(),
						Boolean.parseBoolean(edgeFeature.get("enabled").toString()));
			case nat:
				return new NATEdgeFeature(edgeFeature.get("featureType").toString(), edgeFeature.get("version").toString(),
						Boolean.parseBoolean(edgeFeature.get("enabled").toString()));
			}
	    	
	    	// Reached only for an enum constant that no case above handles.
	    	return null;
    	} catch (Exception e) {
    		logger.error("Exception in parsing Feature", e);
    		
    		return null;
    	}
    }
   
    /**
     * Walks the constants in declaration order and returns the first whose toString() is a prefix
     * of the input. Example: "ipsec_4.0" matches ipsec. Any input with no matching prefix returns
     * null.
     */
    private FeatureType parseFeatureType(String featureTypeString) {
    	for (FeatureType featureType: FeatureType.values()) {
    		if (featureTypeString.startsWith(featureType.toString())) {
    			return featureType;
    		}
    	}
    	
    	return null;
    }
    
    /**
     * Populates Statistics for edge gateway
     * 
     * @param edgeId Edge Id
     * @param nsxEndpoint NSX Endpoint with Credentials
     * @return {@link MetricDataList}
     */
    private MetricDataList getStatistics(String edgeId, NSXEndPoint nsxEndpoint) {
    	logger.info("Collecting statistics for edge : " + edgeId);
    	MetricDataList mdl = new MetricDataList();
    	String nsxHost = nsxEndpoint.getNsxManagerHost();
    	try {
            // The start time is today's UTC midnight in epoch seconds. Example: at 15:30 UTC the
            // query asks for samples since 00:00 UTC of the same day.
            LocalTime midnight = LocalTime.MIDNIGHT;
            LocalDate today = LocalDate.now(Clock.systemUTC());
            LocalDateTime todayMidnight = LocalDateTime.of(today, midnight);
            long startDate = todayMidnight.toEpochSecond(ZoneOffset.UTC);
            logger.info("Collecting statistics startDate Epoch from : " + startDate);
        	String statisticsJson = rtw.getJSON(String.format(NSX_REST_API_EDGE_UPLINK_STATISTICS, nsxHost, edgeId, startDate),
        			nsxEndpoint.getNsxUsername(), nsxEndpoint.getNsxPassword());
        	if (statisticsJson != null) {
        		// The JSON is mapped onto Statistics; a null result is logged and adds nothing.
        		Statistics statistics = (Statistics) MiscUtils.jsonToObject(logger, statisticsJson, Statistics.class);
	    		if (statistics != null) {
	    			Map<String, List<Statistic>> statisticsData = statistics.getDataDto();
	    			StatisticsMetadata metaData = statistics.getMetaDto();
	    			if (metaData != null && statisticsData != null) {
	    				// The sampling interval from the metadata multiplies every value below; a
	    				// null interval fails on unboxing and is handled by the catch.
	    				Integer interval = metaData.getInterval();
	    				List<Double> allIn = new ArrayList<>();
	    				List<Double> allOut = new ArrayList<>();
	    				List<Double> allInBandwidth = new ArrayList<>();
	    				List<Double> allOutBandwidth = new ArrayList<>();
	    	    		// Each entry is one uplink interface name paired with its time-ordered
	    	    		// samples.
	    	    		for (Map.Entry<String, List<Statistic>> interfaceStatistics: statisticsData.entrySet()) {
	    	    			String interfaceName = interfaceStatistics.getKey();
	    	    			List<Statistic> statisticsValue = interfaceStatistics.getValue();
	    	    			if (statisticsValue != null && statisticsValue.size() > 0) {
		    					MetricKey.NodeList externalNetworkInstance = new MetricKey.NodeList().add("statistics").add("uplink", interfaceName);
		    	    			// The last sample supplies the per-interface in and out values and
		    	    			// their timestamp.
		    	    			Statistic lastStatistics = statisticsValue.get(statisticsValue.size() - 1);
		    	    			// Computed as rate × 1000 / 8 × interval. Example: in 8.0 with
		    	    			// interval 300 gives 8 × 1000 / 8 × 300 = 300,000.
		    	    			Double in = lastStatistics.getIn() * 1000 / 8 * interval;
		    	    			allIn.add(in);
		    	    			Double out = lastStatistics.getOut() * 1000 / 8 * interval;
		    	    			allOut.add(out);
		    	    			// Sample timestamps are in seconds and are converted to
		    	    			// milliseconds for MetricData.
		    	    			long timestamp = lastStatistics.getTimestamp() * 1000L;
		    	    			mdl.add(new MetricData(new MetricKey(externalNetworkInstance).add("in"), timestamp, in));
		    	    			mdl.add(new MetricData(new MetricKey(externalNetworkInstance).add("out"), timestamp, out));
	
		    	    			// Samples are truncated to int before Guava Quantiles computes the
		    	    			// 95th percentile, which it interpolates between ranks.
		    	    			List<Integer> inValues = statisticsValue.parallelStream().map(v -> new Integer(v.getIn().intValue())).sorted().collect(Collectors.toList());
		    	    			List<Integer> outValues = statisticsValue.parallelStream().map(v -> new Integer(v.getOut().intValue())).sorted().collect(Collectors.toList());
		    	    			Double inPercentile = Quantiles.percentiles().indexes(95).compute(inValues).get(95);
		    	    			Double outPercentile = Quantiles.percentiles().indexes(95).compute(outValues).get(95);
		    	    			
		    	    			// Bandwidth is p95 × 1000 / 8 / 1,048,576 × interval. Example: p95
		    	    			// 16384 with interval 300 gives 2,048,000 / 1,048,576 × 300 =
		    	    			// 585.9375.
		    	    			double inBandwidth = (inPercentile * 1000 / 8) / (1024 * 1024) * interval;
		    	    			allInBandwidth.add(inBandwidth);
		    	    			double outBandwidth = (outPercentile * 1000 / 8) / (1024 * 1024) * interval;
		    	    			allOutBandwidth.add(outBandwidth);
		    	    			mdl.add(new MetricData(new MetricKey(externalNetworkInstance).add("Bandwidth In"), timestamp, inBandwidth));
		    	    			mdl.add(new MetricData(new MetricKey(externalNetworkInstance).add("Bandwidth Out"), timestamp, outBandwidth));
	    	    			}else {
		    	    			logger.warn("Statistics value is null or empty for edge" + edgeId);
	    	    			}
	    	    		}
	    	    		
	    	    		// The totals sum the last-sample values over all interfaces and are
	    	    		// emitted even when no interface had data, as 0.0.
	    	    		mdl.add(new MetricData(new MetricKey(new String[]{"statistics", "uplink", "in"}), System.currentTimeMillis(), allIn.stream().mapToDouble(f -> f).sum()));
	    	    		mdl.add(new MetricData(new MetricKey(new String[]{"statistics", "uplink", "out"}), System.currentTimeMillis(), allOut.stream().mapToDouble(f -> f).sum()));
	    	    		// The bandwidth total is the maximum over interfaces, not a sum, and is
	    	    		// skipped when no interface contributed.
	    	    		OptionalDouble bandwidthInMax = allInBandwidth.stream().mapToDouble(f -> f).max();
	    	    		if (bandwidthInMax.isPresent()) {
	    	    			mdl.add(new MetricData(new MetricKey(new String[]{"statistics", "uplink", "Bandwidth In"}), System.currentTimeMillis(), bandwidthInMax.getAsDouble()));
	    	    		}
	    	    		OptionalDouble bandwidthOutMax = allOutBandwidth.stream().mapToDouble(f -> f).max();
	    	    		if (bandwidthOutMax.isPresent()) {
	    	    			mdl.add(new MetricData(new MetricKey(new String[]{"statistics", "uplink", "Bandwidth Out"}), System.currentTimeMillis(), bandwidthOutMax.getAsDouble()));
	    	    		}
	    			} else {
	 	    			logger.warn("metadata or statistics is null for edge" + edgeId);
	    			}
	    		} else {
	    			logger.warn("Statistics is null for edge" + edgeId);
	    		}
        	} else {
    			logger.warn("Statistics json is null for edge" + edgeId);
        	}
    	} catch (Exception e) {
    		logger.error("Failed to get Edge Statistics", e);
    		// A failure marks the adapter instance resource with an error status; statistics
    		// gathered before it are still returned.
    		adapter.setResourceStatus(adapter.getAdapterInstResource(), LocalizedMsg._tr("Failed to get Edge Statistics."),
    				CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_ERROR);
    	}
		
    	return mdl;
    }
}
