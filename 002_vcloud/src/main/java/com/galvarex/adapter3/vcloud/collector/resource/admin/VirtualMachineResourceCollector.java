/*
 * Builds vCloud VM resources, reusing the vCenter adapter's own VM objects in vROps where they
 * exist. getVirtualMachines pages through vROps VirtualMachine resources, collecting their keys
 * and filling the adapter's resource-UUID-to-key map. When advanced metrics are enabled in both
 * adapter and adapter info, retrieveVMDiskUsedSpace uses that map to fetch the latest
 * per-datastore used-space stats into the adapter's disk-usage map. collect then pages all admin
 * VM records from vCloud and keeps non-template, non-failed VMs in collected VDCs and vApps that
 * have a moref and a known vCenter uuid. For each one it caches an entity, queues a relationship
 * task and records the VM under its vApp in relationshipMap.
 */
package com.galvarex.adapter3.vcloud.collector.resource.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.relationship.admin.VirtualMachineRelationshipCollector;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceCollectorTask;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceDataCollector;
import com.galvarex.adapter3.vcloud.properties.VCloudProperties;
import com.galvarex.adapter3.vcloud.sdk.QueryRecordType;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.IEntity;
import com.galvarex.adapter3.vcloud.vmentity.VirtualMachine;
import com.galvarex.adapter3.vcloud.vmentity.VirtualMachineVMEntity;
import com.galvarex.alive.common.adapter3.ResourceKey;
import com.vmware.ops.api.client.Client;
import com.vmware.ops.api.client.controllers.ResourcesClient;
import com.vmware.ops.api.model.common.PageInfo;
import com.vmware.ops.api.model.resource.ResourceDto;
import com.vmware.ops.api.model.resource.ResourceQuery;
import com.vmware.ops.api.model.stat.LatestStatQuery;
import com.vmware.ops.api.model.stat.Stat;
import com.vmware.vcloud.api.rest.client.VcdClient;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminVMRecordType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Collector of VirtualMachine resource in vROPS.
 */
public class VirtualMachineResourceCollector extends ResourceDataCollector {
   
   public VirtualMachineResourceCollector(VCloudAdapter vcloudAdapter) {
      super(vcloudAdapter);
   }
   
   @Override
   public void collect() {
      logger.info("starting Virtual Machine resource collect at " + System.currentTimeMillis());
      //Retrieving VMs from vcenter adapters.
      Set<ResourceKey> virtualMachines = getVirtualMachines();
      logger.info("total vms in vrops : " + virtualMachines.size());
      try {
         Set<String> collectedVDCIds = adapter.getCollectedOrgVdcIds();
         
         List<QueryResultAdminVMRecordType> records = new ArrayList<>();
         ListIterator<VcdClient.QueryListPage<QueryResultAdminVMRecordType>> queryListPageIterator = 
            adapter.getVcloudClient().getQuery(QueryRecordType.ADMINVM.value(), QueryResultAdminVMRecordType.class).setPageSize(128).execute();
         while (queryListPageIterator.hasNext()) {
           records.addAll(queryListPageIterator.next().getPage());
         }
         logger.info("total vms from vcd : " + records.size());
         Set<String> vappIds = adapter.getCollectedVappIds();
         // Disk metrics are fetched only when both the adapter flag and the adapter-info flag are
         // true.
         if (adapter.isCollectAdvancedMetrics() && adapter.getAdapterInfo().advancedMetricsCollectionEnabled) {
            String[] metrickey = new String[]{"diskspace|perDsUsed"};
            // With no vCenter VMs in vROps there are no resource ids to query, so the disk fetch
            // is skipped with a warning.
            if (virtualMachines.size() > 0)
               retrieveVMDiskUsedSpace(virtualMachines, metrickey);
            else {
               logger.warn("No vCenter adapter VM's are configured");
            }
         }
         for (QueryResultAdminVMRecordType record : records) {
            //Skipping if record is vapp template or status is FAILED_CREATION
            if(record.isIsVAppTemplate() || (record.getStatus()!=null && record.getStatus().equalsIgnoreCase("FAILED_CREATION"))){
                continue;
            }
            String vdcId = MiscUtils.parseIdFromHref(record.getVdc());
            // Collecting VMs only from the collected Org Vdcs
            if (!collectedVDCIds.contains(vdcId)) {
               continue;
            }
            String identifier = MiscUtils.parseIdFromHref(record.getHref());
            // The raw container reference is compared case-insensitively against every collected
            // vApp id. A VM whose container matches none is dropped, and the cache check stops a
            // second entity if two ids match.
            for (String vappId : vappIds) {
                  if (record.getContainer().equalsIgnoreCase(vappId)) {
                     if (cache.get(identifier) == null) {
                        String name = record.getName();
                        //Appending UUID with VM name. 
                        if (VCloudProperties.getInstance().isAppendUUIDToVMName()) {
                           // For example, name "web" becomes "web (" + the UUID extracted from the
                           // identifier + ")". The entity then carries this longer name.
                           name += " (" + MiscUtils.extractUUIDFromIdentifier(identifier) + ")";
                        }
                        String vmMor = record.getMoref();
                        // VMs without a moref are not cached, so they are checked again on the
                        // next cycle.
                        if (vmMor != null) {
                           // The vCloud vCenter id is turned into the vCenter uuid using the map
                           // filled by VCenterResourceCollector. A null result skips the VM
                           // without caching it.
                           String vcUUID = adapter.getVcIdTovcUUIDMap().get(MiscUtils.parseIdFromHref(record.getVc()));
                           if (vcUUID != null) {
                              IEntity vmEntity = new VirtualMachineVMEntity(vmMor, name, vcUUID);
                              // The vCenter-side entity is kept only if its resource key is among
                              // the vROps VMs. Otherwise a VirtualMachine keyed by the vCloud
                              // identifier replaces it, so the cache always gets one of the two.
                              if (!virtualMachines.contains(vmEntity.getResourceKey())) { //Inventory/VM is not from vCenter adapter.
                                 logger.debug(vmEntity.getResourceKey() + " not found");
                                 vmEntity = new VirtualMachine(adapter.getVCloudId(), identifier, name);
                              }
                              cache.put(identifier, vmEntity);
                              adapter.getRelationshipCollectorTasks()
                                      .add(relationshipCollectorTaskExecutor
                                              .submit(new ResourceCollectorTask(new VirtualMachineRelationshipCollector(adapter, record, vmEntity))));
                              // The relationshipMap key is the parsed container id, while the vApp
                              // match above used the raw container value.
                              String vappUUID = MiscUtils.parseIdFromHref(record.getContainer());
                              Collection<String> existingvAppChildren = relationshipMap.get(vappUUID);
                              if (existingvAppChildren == null) {
                                 existingvAppChildren = Collections.synchronizedCollection(new HashSet<String>());
                              }
                              existingvAppChildren.add(identifier);
                              relationshipMap.put(vappUUID, existingvAppChildren);
                           }
                        }
                     }
                  }
            }
         }
      } catch (Exception ex) {
         logger.error(ex.getMessage(), ex);
      }
      logger.info("Completed Virtual Machine resource collect at " + System.currentTimeMillis());
   }
   
   /**
    * Same paging as the vCenter lookup: pages of 1000 until a short page. Besides returning the
    * key set, it records each resource's vROps UUID against its key in the adapter map, which
    * retrieveVMDiskUsedSpace reads. Nothing here clears that map.
    */
   private Set<ResourceKey> getVirtualMachines() {
      Set<ResourceKey> virtualMachines = new HashSet<>();
      try {
         Client client = MiscUtils.createVRopsClient(adapter);
         ResourcesClient resourceClient = client.resourcesClient();
         int page = 0;
         PageInfo pageInfo = new PageInfo();
         pageInfo.setPage(page);
         pageInfo.setPageSize(1000);
         ResourceQuery resourceQuery = new ResourceQuery();
         resourceQuery.setAdapterKind(new String[] {"VMWARE"});
         resourceQuery.setResourceKind(new String[] {"VirtualMachine"});
         
         ResourceDto.ResourceDtoList pagedResources;
         do {
            pagedResources = resourceClient.lookupResources(resourceQuery, pageInfo);
            List<ResourceDto> resources = pagedResources.getResourceList();
            virtualMachines.addAll(resources.stream().map(r -> MiscUtils.getResourceKey(r.getResourceKey())).collect(Collectors.toSet()));
            for (ResourceDto resourceDto : resources) {
               adapter.getVMUUIDToResourceKey().put(resourceDto.getIdentifier(), MiscUtils.getResourceKey(resourceDto.getResourceKey()));
            }
            page++;  
            pageInfo.setPage(page);
         } while(pagedResources.getResourceList().size() == pagedResources.getPageInfo().getPageSize());
         
         client.userAndAuthManagementClient().releaseToken();
      } catch (Exception ex) {
         logger.error(ex.getMessage(), ex);
      }
      return virtualMachines;
   }
   
   /**
    * Resource ids are taken from the adapter's UUID map and sent in batches of 1000. For example,
    * 2500 ids give batches starting at 0, 1000 and 2000, with sizes 1000, 1000 and 500.
    * resourceKeys only decides whether to run and sizes the array.
    */
   private void retrieveVMDiskUsedSpace(Collection<ResourceKey> resourceKeys, String[] metrickey) {
      logger.info("Collecting VM disk space metric data from vROPS");
      // get cache data
      Map<ResourceKey,Map<String,Double>> vmtoDiskUsedSpace = adapter.getVMUUIDDiskUsedSpace();
      if (resourceKeys.size() > 0) {
         int PAGESIZE = 1000;
         Client client = MiscUtils.createVRopsClient(adapter);
         ResourcesClient resourcesClient = client.resourcesClient();
         LatestStatQuery latestStatQuery = new LatestStatQuery();
         latestStatQuery.setStatKey(metrickey);
         UUID[] resourceUUIDs = adapter.getVMUUIDToResourceKey().keySet().toArray(new UUID[resourceKeys.size()]);
         for (int i = 0; i < resourceUUIDs.length; i = i + PAGESIZE) {
            try {
               int size = PAGESIZE;
               if (i + PAGESIZE > resourceUUIDs.length) {
                  // This clamps the last batch so copyOfRange never reads past the end.
                  size = (resourceUUIDs.length) - i;
               }
               logger.debug("Collecting metric data for index " + i + " out of " + resourceUUIDs.length + ", page size " + size);
               latestStatQuery.setResourceId(Arrays.copyOfRange(resourceUUIDs, i, i + size));
               // A failure here is caught per batch, so one bad batch is logged and the next batch
               // is still tried.
               Stat.ResourcesStats latestStats = resourcesClient.getLatestStats(latestStatQuery);
               for (Stat.ResourceStats stats : latestStats.getValues()) {
                  Stat.StatList statsList = stats.getStats();
                  List<Stat> statList = statsList.getStatList();
                  // One map per VM, holding datastore resource id to the stat's first data value
                  // times 1024. The same map object is stored for that VM after each matching
                  // stat.
                  Map<String, Double> dataStoreToActualUsage = new HashMap<>();
                  for (Stat stat : statList) {
                     // Stats whose key yields no internal id, or whose datastore has no known
                     // resource id, are skipped.
                     String dataStoreInternalId = MiscUtils.parseDataStoreInternalID(logger, stat.getStatKey().getKey());
                     if (dataStoreInternalId != null) {
                        String dataStoreResourceId = getDataStoreResourceIdByInternalId(dataStoreInternalId);
                        if (dataStoreResourceId == null) {
                           continue;
                        }
                        dataStoreToActualUsage.put(dataStoreResourceId, stat.getData()[0] * 1024);
                        // The disk-usage map is keyed by the vROps resource key looked up from the
                        // stats' resource id.
                        vmtoDiskUsedSpace.put(adapter.getVMUUIDToResourceKey().get(stats.getId()), dataStoreToActualUsage);
                     }
                  }
               }
            } catch (Exception ex) {
                  logger.error("Unable to retrieve VM metric data for " + i + " out of " + resourceUUIDs.length + "." + "  VCD Object metrics will not be computed: " + ex.getMessage(), ex);
            }
         }
         // The token is released after all batches, including ones that failed.
         client.userAndAuthManagementClient().releaseToken();
      }
      logger.info("Completed collecting VM disk space metric data from vROPS");
   }
   
   /**
    * Turns the internal id into an Integer and looks up the datastore UUID in the adapter map. A
    * non-numeric id or an unmapped one returns null, which the caller skips.
    */
   private String getDataStoreResourceIdByInternalId(String dataStoreInternalId) {
      try {
         Map<Integer, UUID> idMappings = adapter.getDatastoreInternalIdtoUUID();
         UUID resourceId = idMappings.get(Integer.valueOf(dataStoreInternalId));
         return resourceId == null ? null : resourceId.toString();
      } catch (NumberFormatException er) {
         return null;
      }
   }
}
