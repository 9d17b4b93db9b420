/*
 * Builds the relationship for one datastore query record. It fetches the datastore from vCloud,
 * and its VIM object type picks a cluster or a plain datastore entity. The entity is processed
 * only when its resource key is in the known datastore set. In that case it is cached by UUID and
 * becomes a child of its vCenter in the shared relationship map. The vCenter-and-moref to UUID
 * lookup is recorded, and metric collection is scheduled after the first cycle. Otherwise the
 * datastore is skipped with a warning.
 */
package com.galvarex.adapter3.vcloud.collector.relationship.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricCollectorTask;
import com.galvarex.adapter3.vcloud.collector.metrics.admin.DatastoreMetricCollector;
import com.galvarex.adapter3.vcloud.collector.relationship.RelationshipCollector;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.DatastoreClusterVMEntity;
import com.galvarex.adapter3.vcloud.vmentity.DatastoreVMEntity;
import com.galvarex.adapter3.vcloud.vmentity.IEntity;
import com.galvarex.alive.common.adapter3.ResourceKey;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultDatastoreRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.extension.DatastoreType;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DatastoreRelationshipCollector extends RelationshipCollector {

	/**
	 * Resource keys of datastores whose vCenter is registered; membership gates all processing in
	 * collect.
	 */
	private Set<ResourceKey> datastores = null;

	public DatastoreRelationshipCollector(VCloudAdapter vcloudAdapter, QueryResultRecordType r, Set<ResourceKey> datastores) {
		super(vcloudAdapter, r);
		this.datastores = datastores;
	}

	@Override
	public void collect() {
		logger.info("starting Datastore relationship collect for " + record.getId() + " at " + System.currentTimeMillis());
		QueryResultDatastoreRecordType record = (QueryResultDatastoreRecordType) super.record;
		// Shared adapter map, filled below with "vcId::moref" keys.
		Map<String, String> vcMorToUUIDMap = adapter.getDatastoreMorRefToUUIDMap();
		String uuid = MiscUtils.parseIdFromHref(record.getHref());
		String name = record.getName();
		DatastoreType vmwDatastore = null;
		try {	
			vmwDatastore = adapter.getVcloudClient().getResource(new URI(super.record.getHref()), DatastoreType.class);
			String vimObjectType = vmwDatastore.getVimObjectRef().getVimObjectType();
			boolean isDatastoreCluster = false;
			if(vimObjectType.equals("DATASTORE_CLUSTER")){
				isDatastoreCluster = true;
			}
			String morRef = record.getMoref();
			// The vCenter's UUID, looked up by its href id; the entity is built with whatever
			// value this yields.
			String vcID =  adapter.getVcIdTovcUUIDMap().get(MiscUtils.parseIdFromHref(record.getVc()));
			
			IEntity dataStore = null;
			if (isDatastoreCluster) {
				dataStore = new DatastoreClusterVMEntity(morRef, name, vcID);
			}else {
				dataStore = new DatastoreVMEntity(morRef, name, vcID);
			}
				
			// Relies on the entity's resource key comparing equal to the keys in the set.
			if(datastores.contains(dataStore.getResourceKey())){
				cache.put(uuid, dataStore);
				// No metrics are collected on the first cycle; afterwards the submitted task's
				// future is kept in the adapter's task list.
				if (adapter.isFirstCollectCycle() == false) {
					adapter.getMetricCollectorTasks().add(metricCollectorTaskExecutor.submit(new MetricCollectorTask(new DatastoreMetricCollector(adapter, record, dataStore, vmwDatastore))));
				}
				String vcUUID = MiscUtils.parseIdFromHref(record.getVc());
				// Get-or-create the vCenter's child set, add this datastore, then store it back in
				// case it was new.
				Collection<String> existingVcChildren = relationshipMap.get(vcUUID);
				if (existingVcChildren == null) {
					existingVcChildren = Collections.synchronizedCollection(new HashSet<>());
				}
				existingVcChildren.add(uuid);
				relationshipMap.put(vcUUID, existingVcChildren);

				// Registers the datastore itself, with an empty child set when it had none.
				Collection<String> existingChildren = relationshipMap.get(uuid);
				if (existingChildren == null) {
					existingChildren = Collections.synchronizedCollection(new HashSet<>());
				}
				relationshipMap.put(uuid, existingChildren);
				try {
					String datastoreMorRef = morRef;
					String vc = MiscUtils.parseIdFromHref(record.getVc());
					// For example, vCenter id "vc1" and moref "datastore-12" give the key
					// "vc1::datastore-12".
					String key = vc+"::"+datastoreMorRef;
					if (key != null) {
						String datastoreUUID = vcMorToUUIDMap.get(key);
						// The first UUID recorded for a key is kept, and later datastores with the
						// same key do not replace it.
						if (datastoreUUID == null) {
							vcMorToUUIDMap.put(key, uuid);
						}
					}
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}

			}else{
				logger.warn("****** VCenter containing this datastore is not registered yet. Skip processing. :"+name + " VC: "+vcID);
			}
		} catch(Exception e1) {
			logger.error(e1.getMessage(), e1);
		}
		logger.info("Completed Datastore relationship collect for " + record.getId() + " at " + System.currentTimeMillis());
	}

}
