/*
 * Collects the vCloud Director admin VM records into the shared cache as resource entities and
 * links each one to a vCenter VM that vROps already knows, when such a link can be made. collect
 * first calls getVirtualMachines, which pages through the vROps VMWARE VirtualMachine resources
 * and also fills the adapter's VM-UUID-to-resource-key map. When advanced metrics are enabled,
 * retrieveVMDiskUsedSpace reads that map to store each VM's per-datastore disk use in the adapter.
 * Each vCD record that passes the filters is then cached, gets a relationship task, and is added
 * under its vApp in relationshipMap. Only VMs in the vdc and vApp id sets the adapter already
 * holds are collected.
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

public class VirtualMachineResourceCollector extends ResourceDataCollector
{
	public VirtualMachineResourceCollector(VCloudAdapter vcloudAdapter)
	{
		super(vcloudAdapter);
	}

	@Override
	public void collect()
	{
		logger.info("starting Virtual Machine resource collect at " + System.currentTimeMillis());

		// This call comes before the vCD query so that the VM-UUID map is full before the disk
		// metric step reads it. If the vROps lookup fails, the set comes back empty or partial.
		Set<ResourceKey> virtualMachines = getVirtualMachines();
		logger.info("total vms in vrops : " + virtualMachines.size());

		try
		{
			// only vms under the collected vdcs will be collected
			Set<String> collectedVDCIds = adapter.getCollectedOrgVdcIds();

			List<QueryResultAdminVMRecordType> records = new ArrayList<>();
			// Results are fetched 128 per page, and every page is drained into records before any
			// filtering happens.
			ListIterator<VcdClient.QueryListPage<QueryResultAdminVMRecordType>> queryListPageIterator = adapter
					.getVcloudClient().getQuery(QueryRecordType.ADMINVM.value(), QueryResultAdminVMRecordType.class).setPageSize(128).execute();
			while (queryListPageIterator.hasNext())
			{
				records.addAll(queryListPageIterator.next().getPage());
			}

			logger.info("total vms from vcd : " + records.size());
			Set<String> vappIds = adapter.getCollectedVappIds();

			// Disk metrics are gathered only when both the adapter flag and the adapter-info
			// setting are on. They are also skipped, with a warning, when vROps reported no VMs.
			if (adapter.isCollectAdvancedMetrics() && adapter.getAdapterInfo().advancedMetricsCollectionEnabled)
			{
				// Retrieve metrics from vROPS
				String[] metrickey = { "diskspace|perDsUsed" };
				if (virtualMachines.size() > 0)
				{
					retrieveVMDiskUsedSpace(virtualMachines, metrickey);
				}
				else
				{
					logger.warn("No vCenter adapter VM's are configured");
				}
			}
			for (QueryResultAdminVMRecordType record : records)
			{
				// VM instances representing vapp templates should not be collected
				if (!record.isIsVAppTemplate())
				{
					// skip vms whose creation failed
					if (record.getStatus() != null && record.getStatus().equalsIgnoreCase("FAILED_CREATION")) continue;

					String vdcId = MiscUtils.parseIdFromHref(record.getVdc());
					if (!collectedVDCIds.contains(vdcId)) continue;

					String identifier = MiscUtils.parseIdFromHref(record.getHref());
					// Each collected vApp id is compared, ignoring case, with the record's
					// container value. The body runs once for each id that matches.
					for (String vappId : vappIds)
					{
						if (record.getContainer().equalsIgnoreCase(vappId))
						{
							// A cached identifier is skipped, so a VM never gets a second entity
							// or relationship task within the cache's lifetime.
							if (cache.get(identifier) == null)
							{
								String name = record.getVmNameInVc();
								// The vCenter name is preferred, and the vCD name is used when it
								// is null or empty.
								if (name == null || name.isEmpty()) name = record.getName();

								// append the UUID to the name when configured
								if (VCloudProperties.getInstance().isAppendUUIDToVMName())
									name = name + " ("
											+ MiscUtils.extractUUIDFromIdentifier(identifier) + ")";
								String vmMor = record.getMoref();
								// A VM with no moref, or whose vCenter id has no UUID in the
								// adapter map, is not cached at all.
								if (vmMor != null)
								{
									String vcUUID = (String) adapter.getVcIdTovcUUIDMap().get(
											MiscUtils.parseIdFromHref(record.getVc()));
									if (vcUUID != null)
									{
										logger.debug("Virtual Machine in vcd with name: " + name + " VM Mor Id: " + vmMor + " VC Uuid : " + vcUUID  + " Name in VC : " + record.getVmNameInVc());
										IEntity vmEntity = new VirtualMachineVMEntity(vmMor, name, vcUUID);
										// When vROps does not know the vCenter-style key, the
										// entity is replaced by a plain VirtualMachine keyed by
										// the vCloud id and the vCD identifier.
										if(!virtualMachines.contains(vmEntity.getResourceKey())){
											logger.debug(vmEntity.getResourceKey() + " not found");
											vmEntity = new VirtualMachine(adapter.getVCloudId(), identifier,
													name);
										}
										cache.put(identifier, vmEntity);

										adapter.getRelationshipCollectorTasks().add(
												relationshipCollectorTaskExecutor
														.submit(new ResourceCollectorTask(
																new VirtualMachineRelationshipCollector(
																		adapter, record, vmEntity))));
										String vappUUID = MiscUtils.parseIdFromHref(record.getContainer());
										// This is get-or-create of a synchronized set for each
										// vApp. The put stores a newly created set, and the set
										// ignores duplicate VM ids.
										Collection<String> existingvAppChildren = relationshipMap.get(vappUUID);
										if (existingvAppChildren == null)
											existingvAppChildren = Collections
													.synchronizedCollection(new HashSet<String>());
										existingvAppChildren.add(identifier);
										relationshipMap.put(vappUUID, existingvAppChildren);
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception ends the whole record loop. Entries cached and tasks submitted before
			// it are kept.
			logger.error(e.getMessage(), e);
		}

		logger.info("Completed Virtual Machine resource collect at " + System.currentTimeMillis());
	}

	private Set<ResourceKey> getVirtualMachines()
	{
		// Resources are paged 1000 at a time, and paging continues while a page comes back full.
		// For example, with 2500 VMs, pages 0 and 1 return 1000 each and page 2 returns 500, which
		// stops the loop. With exactly 2000, an extra empty page is fetched.
		Set<ResourceKey> virtualMachines = new HashSet<>();

		try
		{
			Client client = MiscUtils.createVRopsClient(adapter);

			ResourcesClient resourceClient = client.resourcesClient();
			int page = 0;
			PageInfo pageInfo = new PageInfo();
			pageInfo.setPage(page);
			pageInfo.setPageSize(1000);

			ResourceQuery resourceQuery = new ResourceQuery();
			resourceQuery.setAdapterKind(new String[] { "VMWARE" });
			resourceQuery.setResourceKind(new String[] { "VirtualMachine" });

			ResourceDto.ResourceDtoList pagedResources;

			do{
				pagedResources = resourceClient.lookupResources(resourceQuery,
						pageInfo);
				List<ResourceDto> resources = pagedResources.getResourceList();
				virtualMachines.addAll(resources.stream()
						.map(r -> MiscUtils.getResourceKey(r.getResourceKey())).collect(Collectors.toSet()));

				for (ResourceDto resourceDto : resources)
				{
					// Each vROps resource identifier is mapped to its key in the adapter.
					// retrieveVMDiskUsedSpace later batches over these keys.
					adapter.getVMUUIDToResourceKey().put(resourceDto.getIdentifier(),
							MiscUtils.getResourceKey(resourceDto.getResourceKey()));
				}
				page++;
				pageInfo.setPage(page);
			}
			while(pagedResources.getResourceList().size() == pagedResources.getPageInfo().getPageSize());

			// The token is released only when every page succeeded. After an exception, the
			// partial set is returned without releasing it.
			client.userAndAuthManagementClient().releaseToken();

		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
		}

		return virtualMachines;
	}

	/*
	 * Retrieve virtual disk space metric data per datastore for all discovered vCenter adapter VM objects from vROPS
	 *
	 */
	private void retrieveVMDiskUsedSpace(Collection<ResourceKey> resourceKeys, String[] metrickey)
	{
		logger.info("Collecting VM disk space metric data from vROPS");
		// Results go into the adapter's shared map, keyed by VM resource key.
		Map<ResourceKey, Map<String, Double>> vmtoDiskUsedSpace = adapter.getVMUUIDDiskUsedSpace();
        if (resourceKeys.size() > 0)
        {
            final int PAGESIZE = 1000;
                // This is outside the per-batch try, so a failure creating the client propagates
                // to collect's catch and ends that collect.
                Client client = MiscUtils.createVRopsClient(adapter);
            ResourcesClient resourcesClient = client.resourcesClient();
            LatestStatQuery latestStatQuery = new LatestStatQuery();
            latestStatQuery.setStatKey(metrickey);
            latestStatQuery.setCurrentOnly(true);
            // The ids come from the adapter's UUID map, not from resourceKeys. resourceKeys only
            // sizes the array, and toArray resizes it when the map holds more entries.
            UUID[] resourceUUIDs = adapter.getVMUUIDToResourceKey().keySet().toArray(new UUID[resourceKeys.size()]);
            // Batches hold 1000 ids each. With 2500 ids, index takes the values 0, 1000 and 2000,
            // with sizes 1000, 1000 and 500.
            for (int index = 0 ; index < resourceUUIDs.length ; index += PAGESIZE)
            {
                try
                {
                    int size = PAGESIZE;
                    if ((index + PAGESIZE) > resourceUUIDs.length)
                    {
                        size = resourceUUIDs.length - index;
            }
                    logger.debug("Collecting metric data for index " + index + " out of " + resourceUUIDs.length + ", page size " + size);
                    latestStatQuery.setResourceId(Arrays.copyOfRange(resourceUUIDs, index, index + size));
                    // A failed batch is logged and the loop moves on to the next one, so other VMs
                    // still get data.
                    Stat.ResourcesStats latestStats = resourcesClient.getLatestStats(latestStatQuery);
                    for (Stat.ResourceStats stats : latestStats.getValues())
                    {
                        Stat.StatList statsList = stats.getStats();
				        List<Stat> statList = statsList.getStatList();
				        Map<String, Double> dataStoreToActualUsage = new HashMap<>();
				        for (Stat stat : statList)
				        {
					        String dataStoreInternalId = MiscUtils.parseDataStoreInternalID(logger,
							        stat.getStatKey().getKey());
					        // A stat is skipped when its key yields no datastore internal id, or
					        // when that id has no known datastore UUID.
					        if (dataStoreInternalId == null) continue;
					        String dataStoreResourceId = getDataStoreResourceIdByInternalId(dataStoreInternalId);
					        if (dataStoreResourceId == null) continue;
					        // The first data value is multiplied by 1024, so 2.5 becomes 2560.0.
					        dataStoreToActualUsage.put(dataStoreResourceId, stat.getData()[0] * 1024);
					        // The same map object is stored again for each stat, so one VM's entry
					        // ends up holding all its datastores.
					        vmtoDiskUsedSpace.put(
							        (ResourceKey) adapter.getVMUUIDToResourceKey().get(stats.getId()),
							        dataStoreToActualUsage);
				        }
                    }
                }
                catch (Exception ex)
                {
                    logger.error("Unable to retrieve VM metric data for " + index + " out of " + resourceUUIDs.length + ".  VCD Object metrics will not be computed: " + ex.getMessage(), ex);
                }
            }
            client.userAndAuthManagementClient().releaseToken();
        }
        logger.info("Completed collecting VM disk space metric data from vROPS");
	}

	private String getDataStoreResourceIdByInternalId(String dataStoreInternalId){
		try{
			Map<Integer, UUID> idMappings = adapter.getDatastoreInternalIdtoUUID();
			// This returns null for a non-numeric id or an id with no mapping. Otherwise it
			// returns the UUID text; for example, "42" is looked up under the key 42.
			UUID dataStoreUUID = idMappings.get(Integer.valueOf(dataStoreInternalId));
			return dataStoreUUID == null ? null : dataStoreUUID.toString();
		}
		catch(NumberFormatException er) {
			return null;
		}
	}
}
