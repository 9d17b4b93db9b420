/*
 * Links vCloud org VDCs to the vCenter resource pools that back them, and starts metric collection
 * for each linked pool. getResourcePools first asks vROps for every resource pool and builds a map
 * of vCenter UUID to resource pool moref to display name. collect then pages through all org VDC
 * resource pool relation records and keeps only those whose org VDC, vCenter and pool can all be
 * matched. For each match it creates a ResourcePool entity, records it under the org VDC in the
 * adapter's shared entity map, caches it and submits a ResourcePoolMetricCollector task.
 */
package com.galvarex.adapter3.vcloud.collector.resource.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricCollectorTask;
import com.galvarex.adapter3.vcloud.collector.metrics.admin.ResourcePoolMetricCollector;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceDataCollector;
import com.galvarex.adapter3.vcloud.sdk.QueryRecordType;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.ResourcePool;
import com.galvarex.adapter3.vcloud.vmentity.VMEntity;
import com.galvarex.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.vmware.ops.api.client.Client;
import com.vmware.ops.api.client.controllers.ResourcesClient;
import com.vmware.ops.api.model.common.PageInfo;
import com.vmware.ops.api.model.resource.ResourceDto;
import com.vmware.ops.api.model.resource.ResourceIdentifier;
import com.vmware.ops.api.model.resource.ResourceKey;
import com.vmware.ops.api.model.resource.ResourceQuery;
import com.vmware.vcloud.api.rest.client.VcdClient;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultOrgVdcResourcePoolRelationRecordType;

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

public class OrganizationVdcResourcePoolRelationResourceCollector extends ResourceDataCollector
{

	public OrganizationVdcResourcePoolRelationResourceCollector(VCloudAdapter vcloudAdapter)
    {
        super(vcloudAdapter);
    }

	@Override
	public void collect()
	{
		logger.info("starting ovdc resource pool relation collect at " + System.currentTimeMillis());
		
		// Built before the try block, so a vROps failure is only logged and yields an empty or
		// partial map, which makes the loop below skip every record it cannot match.
		Map<String, Map<String, String>> resourcePools = getResourcePools();

		try
		{
		    Set<String> collectedovdcIds = adapter.getCollectedOrgVdcIds();
		    List<QueryResultOrgVdcResourcePoolRelationRecordType> records = new ArrayList<>();
			// All relation records are fetched; those of uncollected org vdcs are skipped below.
			ListIterator<VcdClient.QueryListPage<QueryResultOrgVdcResourcePoolRelationRecordType>> queryListPageIterator = adapter.getVcloudClient()
					.getQuery(QueryRecordType.ORGVDCRESOURCEPOOLRELATION.value(), QueryResultOrgVdcResourcePoolRelationRecordType.class).execute();
			while (queryListPageIterator.hasNext())
			{
				records.addAll(queryListPageIterator.next().getPage());
			}

			for(QueryResultOrgVdcResourcePoolRelationRecordType record : records)
			{
				String ovdcId = MiscUtils.parseIdFromHref(record.getVdc());
				
				if (!collectedovdcIds.contains(ovdcId))
                    continue;
				
				String rpMor = record.getResourcePoolMoref();
				if (record.getVc() == null)
				    continue;
				// The relation record carries the vCloud id of the vCenter, which is translated to
				// its UUID so it matches the keys built by getResourcePools; an unknown id gives
				// null, and the lookup that follows then misses and skips the record.
				String vcUUId = adapter.getVcIdTovcUUIDMap().get(MiscUtils.parseIdFromHref(record.getVc()));
				
				Map<String, String> vcResourcePools = resourcePools.get(vcUUId);
				if (vcResourcePools == null)
				    continue;
				
				String rpName = vcResourcePools.get(rpMor);
				if (rpName == null)
				    continue;
				
				VMEntity resourcePoolEntity = new ResourcePool(rpMor, rpName, vcUUId);
				// The shared map is read and written in place; the put below is what registers a
				// newly created set, while for an existing set it stores the same reference again.
				Map<String, Collection<VMEntity>> existingOvdcChildren = adapter.getvCloudEntityToVMEntityMap();
				Collection<VMEntity> existingResourcePoolChildren = existingOvdcChildren.get(ovdcId);
				if (existingResourcePoolChildren ==null) {
					existingResourcePoolChildren = Collections.synchronizedCollection(new HashSet<>());
				}
				existingResourcePoolChildren.add(resourcePoolEntity);
				existingOvdcChildren.put(ovdcId, existingResourcePoolChildren);
				
				// Keys the cache by vCenter UUID and moref, so vCenter "abc" with moref
				// "resgroup-5" gives "abc::resgroup-5", and the same moref under two vCenters
				// stays distinct.
				String identifier = vcUUId + "::" + rpMor;

				cache.put(identifier, resourcePoolEntity);
				// One task is submitted per matched record, and its future is added to the
				// adapter's shared list.
				adapter.getMetricCollectorTasks().add(metricCollectorTaskExecutor.submit(new MetricCollectorTask
						(new ResourcePoolMetricCollector(adapter, record, resourcePoolEntity, identifier))));
			}
		} 
		catch(Exception e)
		{
			// An exception stops the remaining records, but entities already cached and tasks
			// already submitted are kept.
			logger.error(e.getMessage(), e);
		}

		logger.info("completed ovdc resource pool relation collect at " + System.currentTimeMillis());
	}

	private Map<String, Map<String, String>> getResourcePools() 
	{
		Map<String, Map<String, String>> resourcePools = new HashMap<>();
		try
		{
			Client client = adapter.getVRopsClient();
			ResourcesClient resourceClient = client.resourcesClient();
			int page = 0;
			PageInfo pageInfo = new PageInfo();
			pageInfo.setPage(page);
			// Paging stops once a page returns fewer items than the page size: 2500 pools give
			// pages of 1000, 1000 and 500, so three calls; exactly 2000 needs a third, empty page
			// to stop.
			pageInfo.setPageSize(1000);
			ResourceQuery resourceQuery = new ResourceQuery();
			resourceQuery.setAdapterKind(new String[]{"VMWARE"});
			resourceQuery.setResourceKind(new String[]{"ResourcePool"});
			
			// Keyed by resource UUID, so a pool returned on two pages is stored once.
			Map<UUID, ResourceKey> allResourcePools = new HashMap<>();
			ResourceDto.ResourceDtoList pagedResources;
			do {
				pagedResources = resourceClient.lookupResources(resourceQuery, pageInfo);
				List<ResourceDto> resources = pagedResources.getResourceList();
				resources.stream().forEach(resourceDto -> allResourcePools.put(resourceDto.getIdentifier(), resourceDto.getResourceKey()));
				page++;
				pageInfo.setPage(page);
			} 
			while(pagedResources.getResourceList().size() == pagedResources.getPageInfo().getPageSize());
			
			for (Map.Entry<UUID, ResourceKey> clusterEntry : allResourcePools.entrySet())
			{
				ResourceKey apiResourceKey = clusterEntry.getValue();  
				List<ResourceIdentifier> identifiers = apiResourceKey.getResourceIdentifiers();
				// Only pools that have both the vCenter id and the object id identifiers are kept;
				// if two pools share both values, the name seen last wins.
				Optional<ResourceIdentifier> identifierOption = identifiers.stream().filter(id -> id.getName().equals("VMEntityVCID")).findAny();
				Optional<ResourceIdentifier> rpIdOption = identifiers.stream().filter(id -> id.getName().equals("VMEntityObjectID")).findAny();

				if (identifierOption.isPresent() && rpIdOption.isPresent()) 
				{
					String vcId = identifierOption.get().getValue();
					String rpId = rpIdOption.get().getValue(); 
					Map<String, String> currentResourcePoolIds = resourcePools.get(vcId);
					if (currentResourcePoolIds == null)
						currentResourcePoolIds = new HashMap<>();
					String resourceName = apiResourceKey.getName();
					currentResourcePoolIds.put(rpId, resourceName);
					resourcePools.put(vcId, currentResourcePoolIds);
				}
			}
		}
		catch(Exception e)
		{
			logger.error(e.getMessage(), e);
		}
		return resourcePools;
	}
	
	
	/**
	 * Converts an API resource key to the adapter's own ResourceKey, copying the name, the
	 * resource and adapter kind keys, and each identifier with its uniquely-identifying flag.
	 */
	public static com.galvarex.alive.common.adapter3.ResourceKey getResourceKey(ResourceKey resourceKey) 
	{
		com.galvarex.alive.common.adapter3.ResourceKey rk = new com.galvarex.alive.common.adapter3.ResourceKey(
				resourceKey.getName(), resourceKey.getResourceKindKey(), resourceKey.getAdapterKindKey());
		for (ResourceIdentifier ri : resourceKey.getResourceIdentifiers()) {
			rk.addIdentifier(new ResourceIdentifierConfig(ri.getName(), ri.getValue(), ri.isUniquelyIdentifying()));
		}

		return rk;
	}
}
