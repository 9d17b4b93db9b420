/*
 * Collects every datastore record from the vCloud query and looks up the Datastore and StoragePod
 * resources of the linked vCenter adapter instances in vROps. Each uncached datastore then gets a
 * relationship collector task that shares that resource set. The lookup also fills the adapter's
 * map from vROps identifier to resource key, which the two later steps read. When advanced metrics
 * are on and enabled in the adapter info, and the lookup found something, it stores storage tags
 * per datastore from the tag JSON property and maps vROps internal IDs back to the identifiers.
 * Errors are logged. A failed lookup yields an empty set instead of stopping the collection.
 */
package com.galvarex.adapter3.vcloud.collector.resource.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.relationship.admin.DatastoreRelationshipCollector;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceCollectorTask;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceDataCollector;
import com.galvarex.adapter3.vcloud.sdk.QueryRecordType;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.utils.VRopsSuiteApiUtil;
import com.galvarex.alive.common.adapter3.ResourceKey;
import com.vmware.ops.api.client.Client;
import com.vmware.ops.api.client.controllers.ResourcesClient;
import com.vmware.ops.api.internalclient.controllers.ResourceClient;
import com.vmware.ops.api.model.common.NameValuePair;
import com.vmware.ops.api.model.common.PageInfo;
import com.vmware.ops.api.model.property.PropertiesQuery;
import com.vmware.ops.api.model.resource.ResourceDto;
import com.vmware.ops.api.model.resource.ResourceIdMapping;
import com.vmware.ops.api.model.resource.ResourceProperties;
import com.vmware.vcloud.api.rest.client.VcdClient;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultDatastoreRecordType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class DatastoreResourceCollector extends ResourceDataCollector {

	public DatastoreResourceCollector(VCloudAdapter vcloudAdapter) {
		super(vcloudAdapter);
	}

	@Override
	public void collect() {
		logger.info("starting DataStore resource collect");
		try {
			List<QueryResultDatastoreRecordType> dsRecords = new ArrayList<QueryResultDatastoreRecordType>();
			ListIterator<VcdClient.QueryListPage<QueryResultDatastoreRecordType>> queryListPageIterator = adapter.getVcloudClient().getQuery(QueryRecordType.DATASTORE.value(), QueryResultDatastoreRecordType.class).execute();
			while (queryListPageIterator.hasNext()) {
				VcdClient.QueryListPage<QueryResultDatastoreRecordType> page = queryListPageIterator.next();
				dsRecords.addAll(page.getPage());
			}
			// The names are gathered for the total logged below.
			List<String> vcdDatastoresNames = new ArrayList<String>();
			for (QueryResultDatastoreRecordType submission : dsRecords) {
				vcdDatastoresNames.add(submission.getName());
			}
			logger.info("total Datastores in VCD : " +vcdDatastoresNames.size());
			// The lookup runs once, before the loop, so every relationship collector in this pass
			// receives the same set.
			Set<ResourceKey> datastores = getDatastores(vcdDatastoresNames);
			logger.info("total Datastores in vrops : " +datastores.size());
			for (QueryResultDatastoreRecordType submission : dsRecords) {
				String uuid = MiscUtils.parseIdFromHref(submission.getHref());
				// Only datastores not yet in the cache get a relationship task. This method adds
				// nothing to the cache itself.
				if (cache.get(uuid) == null){
					adapter.getRelationshipCollectorTasks().add(relationshipCollectorTaskExecutor.submit(new ResourceCollectorTask(new DatastoreRelationshipCollector(adapter, submission,datastores))));
				}
			}
			if(adapter.isCollectAdvancedMetrics() && adapter.getAdapterInfo().advancedMetricsCollectionEnabled){
				String[] metrickey= {"summary|tagJson"};
				// An empty set means vROps returned no vCenter datastores. A warning is logged and
				// the tag and internal ID maps are not refreshed.
				if(datastores.size()>0){
					retrieveDataStoreTags( datastores,metrickey);
					fetchDataStoreResourceIDtoInternalIdMappings(datastores);
				}
				else{
					logger.warn("No vCenter adapter VM's are configured");
				}
			}
		} catch (Exception e) {

			logger.error(e.getMessage(), e);

		}
		logger.info("Completed Datastore resource collect at " + System.currentTimeMillis());
	}
	
	/**
	 * Queries vROps for every resource of adapter kind VMWARE and kind Datastore or StoragePod
	 * under the vCenter adapter instance UUIDs taken from the adapter's vCloud-to-vCenter map.
	 * Resource keys are returned as a set, so duplicates collapse, and each resource identifier is
	 * recorded against its key in the adapter's map. On any exception it returns whatever was
	 * added so far, which may be empty.
	 */
	private Set<ResourceKey> getDatastores(List<String> resourceNames) {
		Set<ResourceKey> datastores = new HashSet<ResourceKey>();
		try {
			String[] adapterKinds = {"VMWARE"};
			String[] resourceKinds = {"Datastore","StoragePod"};
			
			List<UUID> vCentersInstancesUUID = MiscUtils.vCentersInstancesUUIDs(adapter.getvCloudVCToVCAI().values());
			UUID[] vCentersInstancesUUIDs=  new UUID[vCentersInstancesUUID.size()];
			vCentersInstancesUUIDs = vCentersInstancesUUID.toArray(vCentersInstancesUUIDs);
			
			Client client = adapter.getVRopsClient();
	        List<ResourceDto> resourceDtos = VRopsSuiteApiUtil.queryAllResources(client, adapterKinds, resourceKinds, null, vCentersInstancesUUIDs);
	        datastores.addAll(resourceDtos.stream().map(r -> MiscUtils.getResourceKey(r.getResourceKey())).collect(Collectors.toSet()));
	        for(ResourceDto resourceDto : resourceDtos) {
	        	// Later steps read this map's key set, not the returned set, to choose which
	        	// resources to query.
	        	adapter.getDataStoreUUIDToResourceKey().put(resourceDto.getIdentifier(), MiscUtils.getResourceKey(resourceDto.getResourceKey()));
	        }
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return datastores;
	}
	
	/**
	 * Reads properties for every identifier in the adapter's identifier-to-key map, in pages of
	 * 1000. For example, 2,500 identifiers give pages starting at 0, 1000 and 2000 with sizes
	 * 1000, 1000 and 500. Each tag whose category is Storage or storage type, ignoring case, is
	 * stored by resource ID. A page that throws is logged and skipped, and the remaining pages
	 * still run.
	 */
	private void retrieveDataStoreTags(Collection<ResourceKey> datastores, String []propertyKeys) {
		logger.info("Collecting DataStore Tags from vROPS");
		Map<UUID, String> dataStoreToTags= adapter.getDataStoreTags();
		int pageSize = 1000;
		Client client = adapter.getVRopsClient();
		ResourcesClient resourcesClient = client.resourcesClient();
		PropertiesQuery prop= new PropertiesQuery();
		prop.setPropertyKeys(propertyKeys);
	
		UUID[] resourceUUIDs = adapter.getDataStoreUUIDToResourceKey().keySet().toArray(new UUID[datastores.size()]);
		for (int index = 0; index < resourceUUIDs.length; index += pageSize) {
			try {
				int size = pageSize;
				// The last page is shortened so copyOfRange stays inside the array. With 2,500
				// identifiers, index 2000 gives a size of 500.
				if (index + pageSize > resourceUUIDs.length) {
					// Last page.
					size = resourceUUIDs.length - index;
				}
				logger.info("Collecting metric data for index " + index + " out of " + resourceUUIDs.length + ", page size " + size);
				ResourceProperties.ResourcePropertiesList propertyList = resourcesClient.getResourcePropertiesList(Arrays.copyOfRange(resourceUUIDs, index, index + size));
				
				for(ResourceProperties resourceProperties: propertyList.getResourcePropertiesList()){
					
					List<NameValuePair> statsList= resourceProperties.getResourceProperties();
					for (NameValuePair stat : statsList) {
						// The key match ignores case, so any spelling of the tag JSON key is
						// accepted.
						if(stat.getKey().equalsIgnoreCase("summary|tagJson")){
							String value = stat.getValue();
						
							// The literal value none, in any case, is treated as having no tags.
							if(value!=null && !value.equalsIgnoreCase("none")) {
								JSONParser parser = new JSONParser();
								// The value is parsed as a JSON array of objects with category and
								// name fields. Any parse or cast error ends the rest of this page
								// through the catch below.
								JSONArray obj = (JSONArray) parser.parse(value);
								for(int i=0 ;i<obj.size(); i++) {
									JSONObject tag = (JSONObject) obj.get(i);
									String category = (String) tag.get("category");
									if(category.equalsIgnoreCase("Storage") || category.equalsIgnoreCase("storage type") ) {
										String storageProfileTag = (String) tag.get("name");
										logger.debug("Added " + tag.get("name") + " to Datastore ID " + resourceProperties.getResourceId());
										// put overwrites, so if one datastore has several matching
										// tags, the last one in the array is kept.
										dataStoreToTags.put(resourceProperties.getResourceId(), storageProfileTag);
									}
								}
							}
						}
					}
				}
			}	
			catch (Exception ex) {
				logger.error("Unable to retrieve DataStore metric data for " + index + " out of " + resourceUUIDs.length + ".  VCD Object metrics will not be computed: " + ex.getMessage(), ex);
				
			}
		}
		logger.info("Completed collecting datastoretags from vROPS");
	}
	
	/**
	 * Maps the vROps internal ids of the datastores to their UUIDs.
	 */
	private void fetchDataStoreResourceIDtoInternalIdMappings( Collection<ResourceKey> datastores) {
		// Sends the identifiers in batches of the page size, each with a null internal ID, and
		// stores each returned pair as internal ID to identifier in the adapter's map. For
		// example, 1,200 identifiers become batches 0 to 999 and 1000 to 1199, the second one
		// bounded by Math.min.
		logger.info("Collecting DataStore InternalIdsByUUIDs from vROPS");
		PageInfo pageInfo=new PageInfo();
		pageInfo.setPageSize(1000);
		UUID[] resourceUUIDs = adapter.getDataStoreUUIDToResourceKey().keySet().toArray(new UUID[datastores.size()]);
		ResourceClient client = MiscUtils.createVRopsInternalClient(adapter);
		for (int index = 0; index < resourceUUIDs.length; index += pageInfo.getPageSize())
		{
			ResourceIdMapping.ResourceIdMappings resourceIdMappings = new ResourceIdMapping.ResourceIdMappings();
			for (UUID uuid : Arrays.copyOfRange(resourceUUIDs, index, Math.min(index + pageInfo.getPageSize(), resourceUUIDs.length)))
			{
				
				resourceIdMappings.addResourceIdMapping(new ResourceIdMapping(uuid, null));
			}
			// This method has no catch, so a failed query goes to collect's handler and leaves
			// later batches unmapped.
			ResourceIdMapping.ResourceIdMappings idMappings= client.queryIds(resourceIdMappings, pageInfo);
			for(ResourceIdMapping resourceIdMapping : idMappings.getResourceIdMappings()) 
			{
				adapter.getDatastoreInternalIdtoUUID().put(resourceIdMapping.getInternalId(), resourceIdMapping.getId());
			}
		}
		logger.info("Completed collecting InternalIdsByUUIDs from vROPS");
	}
}
