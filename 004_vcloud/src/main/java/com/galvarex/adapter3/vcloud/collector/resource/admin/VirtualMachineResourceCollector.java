/*
 * Gathers vCloud virtual machines and keeps those that vROps also knows. It pages through the
 * admin VM query, then fetches vCenter VirtualMachine resources from vROps, which also fills the
 * adapter's identifier-to-key map. When advanced metrics are on, it reads per-datastore disk usage
 * for those VMs. Each admin VM record that passes the filters and matches a vROps key is cached,
 * gets a relationship task submitted, and is added under its vApp in the relationship map. The
 * adapter, logger, cache, relationship map and task executor come from the superclass and are
 * shared with other collectors.
 */
package com.galvarex.adapter3.vcloud.collector.resource.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.relationship.admin.VirtualMachineRelationshipCollector;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceCollectorTask;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceDataCollector;
import com.galvarex.adapter3.vcloud.properties.VCloudProperties;
import com.galvarex.adapter3.vcloud.sdk.QueryRecordType;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.utils.VRopsSuiteApiUtil;
import com.galvarex.adapter3.vcloud.vmentity.IEntity;
import com.galvarex.adapter3.vcloud.vmentity.VirtualMachineVMEntity;
import com.galvarex.alive.common.adapter3.ResourceKey;
import com.vmware.ops.api.client.Client;
import com.vmware.ops.api.client.controllers.ResourcesClient;
import com.vmware.ops.api.model.resource.ResourceDto;
import com.vmware.ops.api.model.stat.LatestStatQuery;
import com.vmware.ops.api.model.stat.Stat;
import com.vmware.vcloud.api.rest.client.VcdClient;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminVMRecordType;

import java.util.ArrayList;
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

public class VirtualMachineResourceCollector extends ResourceDataCollector {

   public VirtualMachineResourceCollector(VCloudAdapter vcloudAdapter) {
      super(vcloudAdapter);
   }

   @Override
   public void collect() {
      logger.info("starting Virtual Machine resource collect at " + System.currentTimeMillis());

      try {
         // Ids of the org VDCs being collected; VMs in any other VDC are skipped further down.
         Set<String> collectedVDCIds = this.adapter.getCollectedOrgVdcIds();
         List<QueryResultAdminVMRecordType> records = new ArrayList<QueryResultAdminVMRecordType>();
         // Pages of 128 records are fetched, and every page is drained into one list before any
         // filtering, so the whole query result sits in memory.
         ListIterator<VcdClient.QueryListPage<QueryResultAdminVMRecordType>> pager =
                 this.adapter.getVcloudClient().getQuery(QueryRecordType.ADMINVM.value(),
                         QueryResultAdminVMRecordType.class).setPageSize(128).execute();
         while(pager.hasNext()) {
            records.addAll(pager.next().getPage());
         }

         List<String> vcdVirtualMachineNames = new ArrayList<String>();

         for (QueryResultAdminVMRecordType record : records) {
            vcdVirtualMachineNames.add(record.getVmNameInVc());
         }

         logger.info("total vms from vcd : "+records.size());

         // If the vROps query fails this set is empty, so no VM passes the key match below.
         Set<ResourceKey> virtualMachines = getVirtualMachines(vcdVirtualMachineNames);

         logger.info("total vms in vrops : "+virtualMachines.size());

         Set<String> vappIds = this.adapter.getCollectedVappIds();
         // Disk metrics are read only when both the adapter setting and the adapter info flag are
         // true.
         if (this.adapter.isCollectAdvancedMetrics() && this.adapter.getAdapterInfo().advancedMetricsCollectionEnabled) {
            String[] metrickey = { "diskspace|perDsUsed"};
            if (virtualMachines.size() >0) {
               retrieveVMDiskUsedSpace(virtualMachines,metrickey);
            } else {
               logger.warn("No vCenter adapter VM's are configured");
            }
         }

         for(QueryResultAdminVMRecordType record : records) {

            // Skips vApp templates and VMs whose status is FAILED_CREATION in any letter case; a
            // null status is kept.
            if (!record.isIsVAppTemplate() && (record.getStatus() == null || !record.getStatus().equalsIgnoreCase("FAILED_CREATION"))) {
               String vdcId = MiscUtils.parseIdFromHref(record.getVdc());
               if (!collectedVDCIds.contains(vdcId)) {
                  continue;
               }
                       
               String identifier = MiscUtils.parseIdFromHref(record.getHref());
               for(String vappId : vappIds) {
                  // The container must equal one of the collected vApp ids, ignoring case, and the
                  // VM must not be cached yet, so a VM is registered at most once.
                  if (record.getContainer().equalsIgnoreCase(vappId) && cache.get(identifier) == null) {
                     // VM will be identified by name in VC
                     String name = record.getVmNameInVc();
                     // Falls back to the vCloud name when the name in vCenter is null or empty.
                     if(name == null || name.isEmpty()) {
                        name = record.getName();
                     }
                     // For example, "web01" becomes "web01 (<uuid from the identifier>)".
                     if(VCloudProperties.getInstance().isAppendUUIDToVMName()) {
                        name = name + " (" + MiscUtils.extractUUIDFromIdentifier(identifier) + ")";
                     }
                     String vmMor = record.getMoref();

                      // A VM is skipped with no log when it has no moref or its vCenter id has no
                      // UUID in the adapter map.
                      if (vmMor != null) {
                         String vcUUID = this.adapter.getVcIdTovcUUIDMap().get(
                            MiscUtils.parseIdFromHref(record.getVc()));
                          if (vcUUID != null) {
                             logger.debug("Virtual Machine in vcd with name: " + name
                                     + " VM Mor Id: " + vmMor
                                     + " VC Uuid : " + vcUUID
                                     + " Name in VC : " + record.getVmNameInVc());
                             // The resource key built from moref, name and vCenter UUID must equal
                             // a key returned by vROps for the contains check below to match.
                             IEntity vmEntity = new VirtualMachineVMEntity(vmMor, name, vcUUID);

                            if (virtualMachines.contains(vmEntity.getResourceKey())) {
                               logger.debug(vmEntity.getResourceKey() + "  found");
                               // Add cache, reference check and submit relate tasks
                               cache.put(identifier, vmEntity);
                               // The future from the executor is added to the adapter's
                               // relationship task list.
                               adapter.getRelationshipCollectorTasks().add(
                                    relationshipCollectorTaskExecutor.submit(
                                       new ResourceCollectorTask(
                                          new VirtualMachineRelationshipCollector(adapter, record, vmEntity)
                                       )
                                    )
                                 );

                            // populate the vApp Relationship Map
                            String vappUUID = MiscUtils.parseIdFromHref(record.getContainer());
                            // The set for this vApp is created on first use; the HashSet drops a
                            // repeated identifier, and the put stores the same set again when it
                            // already exists.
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
         }
      } catch (Exception e) {
         // Any exception ends the rest of the loop; the completion log still runs.
         logger.error(e.getMessage(), e);
      }

      logger.info("Completed Virtual Machine resource collect at " + System.currentTimeMillis());
   }

   /**
    * Asks vROps for VMWARE VirtualMachine resources under the adapter instances of the mapped
    * vCenters and returns their keys. It also records each resource identifier with its key on the
    * adapter, which retrieveVMDiskUsedSpace reads later. If the query fails, the error is logged
    * and an empty set is returned.
    */
   private Set<ResourceKey> getVirtualMachines(List<String> vcdVirtualMachineNames) {
      Set<ResourceKey> virtualMachines = new HashSet<ResourceKey>();
      List<UUID> vCentersInstancesUUID = MiscUtils.vCentersInstancesUUIDs(adapter.getvCloudVCToVCAI().values());

      String[] adapterKinds = new String[]{"VMWARE"};
      String[] resourceKinds = new String[]{"VirtualMachine"};

      UUID[] vCentersInstancesUUIDs = vCentersInstancesUUID.toArray(new UUID[vCentersInstancesUUID.size()]);
      try {
         Client client = adapter.getVRopsClient();
         List<ResourceDto> resourceDtos = VRopsSuiteApiUtil.queryAllResources(client, adapterKinds, resourceKinds, null, vCentersInstancesUUIDs);
         virtualMachines.addAll(resourceDtos.stream().map(r -> MiscUtils.getResourceKey(r.getResourceKey())).collect(Collectors.toSet()));

         for (ResourceDto resourceDto : resourceDtos) {
            // This map supplies the UUIDs whose stats are requested in retrieveVMDiskUsedSpace.
            adapter.getVMUUIDToResourceKey().put(resourceDto.getIdentifier(), MiscUtils.getResourceKey(resourceDto.getResourceKey()));
         }
      }catch (Exception e) {
         logger.error(e.getMessage(), e);
      }
      return virtualMachines;
   }

   /**
    * Fetches the current value of the given stat keys for the VMs and stores, per VM key, a map
    * from datastore UUID string to used space times 1024 in the adapter's shared map.
    */
   private void retrieveVMDiskUsedSpace(Collection<ResourceKey> resourceKeys, String [] metrickey) {
      logger.info("Collecting VM disk space metric data from vROPS");
      Map<ResourceKey, Map<String, Double>> vmtoDiskUsedSpace = adapter.getVMUUIDDiskUsedSpace();
      if (resourceKeys.size() > 0) {
         int batchSize = 50;
         try {
            Client client = adapter.getVRopsClient();
            ResourcesClient resourcesClient = client.resourcesClient();
            LatestStatQuery latestStatQuery = new LatestStatQuery();
            latestStatQuery.setStatKey(metrickey);
            latestStatQuery.setCurrentOnly(true);
            // The UUIDs come from the identifier map filled in getVirtualMachines, not from
            // resourceKeys; the size given only presizes the array.
            UUID[] resourceUUIDs = adapter.getVMUUIDToResourceKey().keySet().toArray((new UUID[resourceKeys.size()]));
            List<Stat.ResourceStats> stats = new ArrayList<>();
            logger.debug("Collecting metric data for no. of resources are more than batchSize " + batchSize + " out of " + resourceUUIDs.length);
            // Above 50 ids the query runs once per batch from getBatch and the results are
            // appended; with exactly 50 ids a single request is sent.
            if (resourceUUIDs.length > batchSize) {
               int iterations = MiscUtils.getRequiredSplits(resourceUUIDs, batchSize);
               for (int i=0;i<iterations;i++){
                  latestStatQuery.setResourceId(MiscUtils.getBatch(resourceUUIDs, i, batchSize));
                  Stat.ResourcesStats resources = resourcesClient.getLatestStats(latestStatQuery);
                  stats.addAll(resources.getValues());
               }
            } else {
               latestStatQuery.setResourceId(resourceUUIDs);
               Stat.ResourcesStats resources = resourcesClient.getLatestStats(latestStatQuery);
               // A single batch replaces the empty list with the response list.
               stats = resources.getValues();
            }
            logger.debug("ids Size: "+resourceUUIDs.length+" stats Size: "+stats.size());

            for (Stat.ResourceStats resStat : stats){
               Stat.StatList statsList = resStat.getStats();
               List<Stat> statList = statsList.getStatList();

               Map<String,Double> dataStoreToActualUsage = new HashMap<String, Double>();
               for (Stat stat: statList) {
                  // Stats whose key yields no datastore internal id, or whose id has no mapped
                  // UUID, are skipped.
                  String dataStoreInternalId = MiscUtils.parseDataStoreInternalID(logger, stat.getStatKey().getKey());
                  if (dataStoreInternalId == null) continue;

                  String dataStoreResourceId = getDataStoreResourceIdByInternalId(dataStoreInternalId);
                  if (dataStoreResourceId == null) continue;

                  // The first data value is the one used, scaled by 1024, for example 2.5 becomes
                  // 2560.0.
                  dataStoreToActualUsage.put(dataStoreResourceId, (stat.getData()[0] * Math.pow(1024, 1)));
                  // The same per-VM map is stored again on every stat, so later datastores are
                  // added to the entry already stored.
                  vmtoDiskUsedSpace.put(adapter.getVMUUIDToResourceKey().get(resStat.getId()),dataStoreToActualUsage);
               }
            }
         } catch (Exception ex) {
            // A failure stops the remaining work; entries already written to the adapter map stay
            // in place.
            logger.error("Unable to retrieve VM metric data for no. of resources are more than batchSize " + batchSize + " out of " + resourceKeys.size() + "Use batch Mechanism if the no. of resources a.  VCD Object metrics will not be computed: " + ex.getMessage(), ex);
         }
      }
      logger.info("Completed collecting VM disk space metric data from vROPS");
   }

   /**
    * Parses the id as an integer and looks up the datastore UUID, for example "12" looks up key
    * 12. It returns null when the text is not an integer or no mapping exists.
    */
   private String getDataStoreResourceIdByInternalId(String dataStoreInternalId) {
      try {
         Map<Integer, UUID> idMappings = this.adapter.getDatastoreInternalIdtoUUID();
         UUID dataStoreUUID = idMappings.get(Integer.valueOf(dataStoreInternalId));
         return dataStoreUUID == null ? null : dataStoreUUID.toString();
      } catch (NumberFormatException er) {
         return null;
      }
   }
}
