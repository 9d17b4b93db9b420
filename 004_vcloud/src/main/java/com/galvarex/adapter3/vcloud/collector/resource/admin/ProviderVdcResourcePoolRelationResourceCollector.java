/*
 * Links vCloud provider VDCs to the vSphere clusters and resource pools behind them, using
 * resources known to the monitoring API. collect first builds two lookups from the VMWARE adapter
 * kind's ClusterComputeResource and ResourcePool resources, both keyed by vCenter id.
 * getResourcePools maps a pool MOR to the resource key it resolves to, and getClusters maps a
 * cluster's summary|resourcePool value to the cluster's own object id. It then reads every
 * provider-VDC-to-resource-pool relation record from vCloud and resolves each record through those
 * lookups into a ResourcePool or ClusterComputeResource entity. That entity is cached, added under
 * its provider VDC in the adapter's entity map, and given a queued metric collection task.
 */
package com.galvarex.adapter3.vcloud.collector.resource.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricCollectorTask;
import com.galvarex.adapter3.vcloud.collector.metrics.admin.ResourcePoolMetricCollector;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceDataCollector;
import com.galvarex.adapter3.vcloud.sdk.QueryRecordType;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.ClusterComputeResource;
import com.galvarex.adapter3.vcloud.vmentity.ResourcePool;
import com.galvarex.adapter3.vcloud.vmentity.VMEntity;
import com.galvarex.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.vmware.ops.api.client.Client;
import com.vmware.ops.api.client.controllers.ResourcesClient;
import com.vmware.ops.api.model.common.NameValuePair;
import com.vmware.ops.api.model.common.PageInfo;
import com.vmware.ops.api.model.resource.ResourceDto;
import com.vmware.ops.api.model.resource.ResourceIdentifier;
import com.vmware.ops.api.model.resource.ResourceKey;
import com.vmware.ops.api.model.resource.ResourceProperties;
import com.vmware.ops.api.model.resource.ResourceQuery;
import com.vmware.vcloud.api.rest.client.VcdClient;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultProviderVdcResourcePoolRelationRecordType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public class ProviderVdcResourcePoolRelationResourceCollector extends ResourceDataCollector {
    public ProviderVdcResourcePoolRelationResourceCollector(VCloudAdapter vcloudAdapter){
        super(vcloudAdapter);
    }


    @Override
    public void collect() {
        logger.info("starting pvdc resource pool relation collect at " + System.currentTimeMillis());
        // getClusters yields vcId -> (summary|resourcePool value -> cluster object id) and
        // getResourcePools yields vcId -> (MOR -> resource key); each logs its own failure and
        // returns what it had gathered, so a failed lookup only leaves records unresolved below.
        Map<String,Map<String,String>>clusters=getClusters();

        Map<String,Map<String,ResourceKey>> resourcePools=getResourcePools();


        try {
            String name = QueryRecordType.PROVIDERVDCRESOURCEPOOLRELATION.value();

            Set<String> collectedpvdcIds=adapter.getCollectedProviderVdcIds();
            List<QueryResultProviderVdcResourcePoolRelationRecordType> records = new ArrayList<QueryResultProviderVdcResourcePoolRelationRecordType>();

            // All pages are drained into memory before any record is handled; a failure while
            // paging goes to the outer catch, and no record is processed on this call.
            ListIterator<VcdClient.QueryListPage<QueryResultProviderVdcResourcePoolRelationRecordType>> pager = adapter.getVcloudClient().getQuery(name, QueryResultProviderVdcResourcePoolRelationRecordType.class).execute();

            while (pager.hasNext()) {
                VcdClient.QueryListPage<QueryResultProviderVdcResourcePoolRelationRecordType> page = pager.next();
                records.addAll(page.getPage());
            }

            for (QueryResultProviderVdcResourcePoolRelationRecordType record : records) {
                String pvdcId = MiscUtils.parseIdFromHref(record.getProviderVdc());
                // Only relations whose provider VDC id is already in the adapter's collected set
                // are kept; if that set is empty, every record is skipped.
                if (!collectedpvdcIds.contains(pvdcId)) {
                    continue;
                }
                String rpMor = record.getResourcePoolMoref();
                String rpName =record.getName();

                // The record's vCenter href is reduced to an id and translated through the adapter
                // map; the lookups are keyed by VMEntityVCID identifier values, so a record only
                // resolves when those values equal the UUID found here.
                String vcUUId = adapter.getVcIdTovcUUIDMap().get(MiscUtils.parseIdFromHref(record.getVc()));

                Map<String,ResourceKey> vcResourcePools = resourcePools.get(vcUUId);
                if(vcResourcePools != null) {
                    // rpMor can match either a standalone pool's own object id or a cluster's
                    // summary|resourcePool value, depending on which of the two loops in
                    // getResourcePools stored the entry.
                    ResourceKey resourcePool =vcResourcePools.get(rpMor);
                    if(resourcePool !=null){
                        VMEntity resourcePoolEntity=null;
                        // The kind of the matched key decides the entity: a pool keeps its own
                        // MOR, while a cluster is represented by its object id, found in the
                        // clusters lookup under the same rpMor.
                        if("ResourcePool".equalsIgnoreCase(resourcePool.getResourceKindKey())){
                            resourcePoolEntity = new ResourcePool(rpMor, rpName, vcUUId);
                        } else if("ClusterComputeResource".equalsIgnoreCase((resourcePool.getResourceKindKey()))){
                            Map<String,String>vcClusters=clusters.get(vcUUId);
                            if(vcClusters!=null){
                                // This is null when the clusters lookup has no entry for rpMor,
                                // and the entity is created with it regardless.
                                String clusterMorId=vcClusters.get(rpMor);
                                resourcePoolEntity = new ClusterComputeResource(clusterMorId, rpName, vcUUId);
                            }
                        }

                        if(resourcePoolEntity!=null){

                            // create the resource - entity mapping
                            String identifier = vcUUId + "::" + rpMor;
                            cache.put(identifier,resourcePoolEntity);

                            // put this resource pool under the PVDC

                            Map<String, Collection<VMEntity>> existingPvdcChildrenMap=adapter.getvCloudEntityToVMEntityMap();
                            Collection<VMEntity> existingResourcePoolChildren = existingPvdcChildrenMap.get(pvdcId);
                            if (existingResourcePoolChildren == null) {
                                existingResourcePoolChildren = Collections.synchronizedCollection(new HashSet<VMEntity>());
                            }
                            existingResourcePoolChildren.add(resourcePoolEntity);
                            existingPvdcChildrenMap.put(pvdcId, existingResourcePoolChildren);

                            // One task is submitted per resolved entity, and the handle returned
                            // by submit is kept on the adapter's task list; the raw relation
                            // record goes along with the entity and its key.
                            adapter.getMetricCollectorTasks().add(metricCollectorTaskExecutor.submit(
                                    new MetricCollectorTask(new ResourcePoolMetricCollector(adapter, record, resourcePoolEntity, identifier))));

                        }

                    }
                }

            }


        } catch (Exception e) {
            // Any failure ends the loop; entities handled before it stay cached and linked, and
            // their tasks stay queued.
            logger.error(e.getMessage(), e);
        }

        logger.info("completed pvdc resource pool relation collect at " + System.currentTimeMillis());

    }

    /**
     * Builds vcId -> (summary|resourcePool value -> cluster object id). The query requests both
     * clusters and resource pools, so pool resources go through the same property lookup and
     * mapping. Pages of 1000 are requested until one comes back short, assuming the response
     * echoes that page size. Example: 2500 resources give pages of 1000, 1000 and 500 and then
     * stop, while exactly 2000 costs a third, empty request.
     */
    private Map<String,Map<String,String>> getClusters() {
        Map<String,Map<String,String>>clusters=new HashMap<String, Map<String,String>>();
        try {
            Client client=adapter.getVRopsClient();
            ResourcesClient resourceClient=client.resourcesClient();
            int page=0;
            PageInfo pageInfo=new PageInfo();
            pageInfo.setPage(page);
            pageInfo.setPageSize(1000);
            ResourceQuery resourceQuery=new ResourceQuery();
            resourceQuery.setAdapterKind(new String[]{"VMWARE"});
            resourceQuery.setResourceKind(new String[]{"ClusterComputeResource","ResourcePool"});
            Map<UUID,ResourceKey >allClusters=new HashMap<UUID,ResourceKey>();
            ResourceDto.ResourceDtoList pagedResources=null;
            do{
                pagedResources =resourceClient.lookupResources(resourceQuery,pageInfo);
                List<ResourceDto> resources=pagedResources.getResourceList();
                resources.stream()
                        .forEach(resourceDto->allClusters.put(resourceDto.getIdentifier() ,resourceDto.getResourceKey()));
                page++;
                pageInfo.setPage(page);

            }while(pagedResources.getResourceList().size()==pagedResources.getPageInfo().getPageSize());

            // A single property lookup covers every fetched resource, and its keys are the same
            // UUIDs used in allClusters.
            Map<UUID,String> clustersToResourcePool=getClustersToResourcePoolIdMap(client,allClusters.keySet());
            for(Map.Entry<UUID,ResourceKey>clusterEntry:allClusters.entrySet()){
                ResourceKey apiResourceKey = clusterEntry.getValue();
                List<ResourceIdentifier > identifiers = apiResourceKey.getResourceIdentifiers();
                Optional<ResourceIdentifier> identifierOption = identifiers.stream()
                        .filter(id -> id.getName().equals("VMEntityVCID"))
                        .findAny();
                // Resources without a VMEntityVCID identifier cannot be placed under a vCenter and
                // are left out.
                if (identifierOption.isPresent()){
                    String vcId = identifierOption.get().getValue();
                    Map<String, String> currentResourcePoolIds = clusters.get(vcId);
                    if (currentResourcePoolIds ==null){
                        currentResourcePoolIds = new HashMap<String, String>();
                    }
                    String clusterMorId=getMorId(apiResourceKey);
                    currentResourcePoolIds.put(clustersToResourcePool.get(clusterEntry.getKey()),clusterMorId);
                    clusters.put(vcId, currentResourcePoolIds);
                }
            }
        } catch (Exception e) {
            // A failure returns the map as filled so far instead of propagating to collect.
            logger.error(e.getMessage(), e);
        }
        return clusters;
    }

    /**
     * Returns the value of a VMEntityObjectID identifier on the key, or null when the key has
     * none.
     */
    private String getMorId(ResourceKey apiResourceKey) {
        Optional<ResourceIdentifier> identifierOption = apiResourceKey.getResourceIdentifiers().stream()
                .filter(id -> id.getName().equals("VMEntityObjectID"))
                .findAny();
        if(identifierOption.isPresent()){
            return identifierOption.get().getValue();
        }
        return null;

    }

    /**
     * Maps each given resource UUID to its summary|resourcePool property value, logging and
     * omitting resources that lack it. Sets larger than 50 are fetched in batches formed by the
     * MiscUtils helpers, so 120 ids take the batched path while 40 go in one request. An empty set
     * makes no call and returns an empty map.
     */
    private Map<UUID,String> getClustersToResourcePoolIdMap(Client client, Set<UUID> clusterResourceIds) {
        Map<UUID,String> clusterToResourcePoolIdMap=new HashMap<UUID,String>();
        int batchSize = 50;
        List<ResourceProperties> resourcePropertiesList = new ArrayList<ResourceProperties>();
        if(clusterResourceIds.size() > 0) {
            ResourcesClient resourceClient = client.resourcesClient();

            if (clusterResourceIds.size() > batchSize) {
                int iterations = MiscUtils.getRequiredSplits(clusterResourceIds.toArray(), batchSize);
                for (int i = 0; i < iterations; i++) {
                    List<ResourceProperties> resourceProperties = resourceClient.getResourcePropertiesList(MiscUtils.getBatch(clusterResourceIds.toArray(new UUID[0]), i, batchSize)).getResourcePropertiesList();
                    resourcePropertiesList.addAll(resourceProperties);
                }
            } else {
                // The single-request path replaces the empty list outright, while the batched path
                // appends each batch to it.
                resourcePropertiesList = resourceClient.getResourcePropertiesList(clusterResourceIds.toArray(new UUID[0])).getResourcePropertiesList();
            }
            for (ResourceProperties resourceProperties : resourcePropertiesList) {
                UUID resourceId = resourceProperties.getResourceId();
                List<NameValuePair> propertiesList = resourceProperties.getResourceProperties();
                Optional<NameValuePair> resourcePoolPropertyOption = propertiesList.stream().filter(nvp -> nvp.getName().equals("summary|resourcePool")).findAny();
                if (resourcePoolPropertyOption.isPresent()) {
                    NameValuePair resourcePoolProperty = resourcePoolPropertyOption.get();
                    String resourcepoolId = resourcePoolProperty.getValue();
                    clusterToResourcePoolIdMap.put(resourceId,resourcepoolId);
                } else {
                    logger.info("summary|resourcePool property not exist for " + resourceId.toString());
                }
            }
        }
        return clusterToResourcePoolIdMap;

    }

    /**
     * Builds vcId -> (MOR -> resource key) from the same clusters-and-pools query and paging as
     * getClusters. Clusters are entered under their summary|resourcePool value, so a relation
     * record naming that value resolves to the cluster; pools are entered under their own object
     * id. Pools are added last, so a pool whose object id equals a cluster's property value
     * replaces that cluster's entry for the vCenter.
     */
    private Map<String,Map<String,ResourceKey>> getResourcePools() {
        Map<String,Map<String,ResourceKey>>result=new HashMap<String,Map<String,ResourceKey>>();
        try {
            Client client=adapter.getVRopsClient();
            ResourcesClient resourceClient=client.resourcesClient();
            int page=0;
            PageInfo pageInfo=new PageInfo();
            pageInfo.setPage(page);
            pageInfo.setPageSize(1000);
            ResourceQuery resourceQuery=new ResourceQuery();
            resourceQuery.setAdapterKind(new String[]{"VMWARE"});
            resourceQuery.setResourceKind(new String[]{"ClusterComputeResource","ResourcePool"});
            Map<UUID, ResourceDto >clustersAndResourcePools=new HashMap<UUID,ResourceDto>();
            ResourceDto.ResourceDtoList pagedResources=null;
            do{
                pagedResources =resourceClient.lookupResources(resourceQuery,pageInfo);
                List<ResourceDto> resources=pagedResources.getResourceList();
                resources.stream().forEach(resourceDto->clustersAndResourcePools.put(resourceDto.getIdentifier(),resourceDto));
                page++;
                pageInfo.setPage(page);

            }while(pagedResources.getResourceList().size()==pagedResources.getPageInfo().getPageSize());

            List<ResourceDto> clusters=new ArrayList<ResourceDto>();
            List<ResourceDto> resourcePools=new ArrayList<ResourceDto>();

            // Resources of any other kind fall into neither list and are ignored.
            for(Map.Entry<UUID,ResourceDto>clusterEntry:clustersAndResourcePools.entrySet()){
                ResourceDto rDto=clusterEntry.getValue();
                if("ResourcePool".equalsIgnoreCase(rDto.getResourceKey().getResourceKindKey())){
                 resourcePools.add(rDto);
                }else if("ClusterComputeResource".equalsIgnoreCase(rDto.getResourceKey().getResourceKindKey())){
                    clusters.add(rDto);
                }
             }

            Set<UUID> clusterIds = clusters.stream().map(c->c.getIdentifier()).collect(Collectors.toSet());
            int batchSize = 50;
            List<ResourceProperties> resourcePropertiesList = new ArrayList<ResourceProperties>();
            if(clusterIds.size() > 0) {
                // Same 50-per-request batching as getClustersToResourcePoolIdMap, but only cluster
                // UUIDs are asked for here.
                if (clusterIds.size() > batchSize) {
                    int iterations = MiscUtils.getRequiredSplits(clusterIds.toArray(), batchSize);
                    for (int i = 0; i < iterations; i++) {
                        List<ResourceProperties> resourceProperties = resourceClient.getResourcePropertiesList(MiscUtils.getBatch(clusterIds.toArray(new UUID[0]), i, batchSize)).getResourcePropertiesList();
                        resourcePropertiesList.addAll(resourceProperties);
                    }
                } else {
                    resourcePropertiesList = resourceClient.getResourcePropertiesList(clusterIds.toArray(new UUID[0])).getResourcePropertiesList();
                }
                for (ResourceProperties resourceProperties : resourcePropertiesList) {
                    UUID resourceId = resourceProperties.getResourceId();
                    List<NameValuePair> propertiesList = resourceProperties.getResourceProperties();
                    Optional<NameValuePair> resourcePoolPropertyOption = propertiesList.stream().filter(nvp -> nvp.getName().equals("summary|resourcePool")).findAny();
                    if (resourcePoolPropertyOption.isPresent()) {
                        NameValuePair resourcePoolProperty = resourcePoolPropertyOption.get();
                        String rpMor = resourcePoolProperty.getValue();
                        // This fetches the cluster's own dto by the returned id; an id the
                        // response holds that was not among the fetched resources is only logged.
                        ResourceDto resourcePoolDto = clustersAndResourcePools.get(resourceId);
                        if (resourcePoolDto != null) {
                            List<ResourceIdentifier> identifiers = resourcePoolDto.getResourceKey().getResourceIdentifiers();
                            Optional<ResourceIdentifier> identifierOption = identifiers.stream().filter(id -> id.getName().equals("VMEntityVCID")).findAny();
                            // A cluster without VMEntityVCID is skipped, as it is in getClusters.
                            if (!identifierOption.isPresent()) {
                                continue;
                            }
                            String vcId = identifierOption.get().getValue();
                            Map<String, ResourceKey> currentResourcePools = result.get(vcId);
                            if (currentResourcePools == null) {
                                currentResourcePools = new HashMap<String, ResourceKey>();
                            }

                            currentResourcePools.put(rpMor, resourcePoolDto.getResourceKey());
                            result.put(vcId, currentResourcePools);
                        } else {
                            logger.info("No resource exist for " + resourceId.toString());
                        }
                    } else {
                        logger.info("summary|resourcePool property not exist for " + resourceId.toString());
                    }
                }
            }
            // Standalone pools are keyed by their own VMEntityObjectID, found through getMorId.
            for(ResourceDto resourcePoolDto : resourcePools){
                List<ResourceIdentifier> identifiers = resourcePoolDto.getResourceKey().getResourceIdentifiers();
                Optional<ResourceIdentifier> identifierOption = identifiers.stream().filter(id -> id.getName().equals("VMEntityVCID")).findAny();
                if(identifierOption.isPresent()){
                 String vcId = identifierOption.get().getValue();
                    Map<String, ResourceKey> currentResourcePools = result.get(vcId);
                    if (currentResourcePools == null) {
                        currentResourcePools = new HashMap<String, ResourceKey>();
                    }
                    String morId=getMorId(resourcePoolDto.getResourceKey());
                    currentResourcePools.put(morId, resourcePoolDto.getResourceKey());
                    result.put(vcId, currentResourcePools);
                }

            }

        } catch (Exception e) {
            // As in getClusters, a failure returns the partly filled map.
            logger.error(e.getMessage(), e);
        }
        return result;
    }


    /**
     * Converts a monitoring-API resource key into the adapter framework's ResourceKey. It copies
     * the name, resource kind and adapter kind, and re-creates every identifier with its name,
     * value and uniquely-identifying flag.
     */
    public static com.galvarex.alive.common.adapter3.ResourceKey getResourceKey(ResourceKey resourceKey) {
        com.galvarex.alive.common.adapter3.ResourceKey rk = new com.galvarex.alive.common.adapter3.ResourceKey(resourceKey.getName(),resourceKey.getResourceKindKey(),resourceKey.getAdapterKindKey());
        for(ResourceIdentifier ri : resourceKey.getResourceIdentifiers()){
            rk.addIdentifier(new ResourceIdentifierConfig(ri.getName(),ri.getValue(),ri.isUniquelyIdentifying() ));
        }
        return rk;
    }



}
