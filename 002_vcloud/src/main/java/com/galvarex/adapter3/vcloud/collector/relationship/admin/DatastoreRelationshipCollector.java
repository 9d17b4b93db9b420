/*
 * Turns one datastore query record into an entity, stores it in the shared cache under its vCloud
 * UUID, and records its relationships and vCenter mapping. The entity is a vCenter-side datastore
 * or datastore-cluster entity when that key is already in the known datastores set. Otherwise it
 * is a vCloud-side one built from the adapter's vCloud ID. Only vCloud-side entities get a metric
 * collector (after the first cycle) and a link under their vCenter. Any failure after the record
 * cast is logged and ends the work, but the completion line is still logged.
 */
package com.galvarex.adapter3.vcloud.collector.relationship.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricCollectorTask;
import com.galvarex.adapter3.vcloud.collector.metrics.admin.DatastoreMetricCollector;
import com.galvarex.adapter3.vcloud.collector.relationship.RelationshipCollector;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.Datastore;
import com.galvarex.adapter3.vcloud.vmentity.DatastoreCluster;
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

/**
 * Collector for object relationship data for datastores
 */
public class DatastoreRelationshipCollector extends RelationshipCollector {
	/**
	 * Used only to test whether a built entity's resource key is already known.
	 */
	private Set<ResourceKey> datastores;

	/**
	 * Constructor for the collector
	 * 
	 * @param adapter The adapter instance that will be used for global data
	 * @param record The metadata need to collect data
	 * @param datastores The 'cache' of vCenter datastores already known to the adapter
	 */
	public DatastoreRelationshipCollector(VCloudAdapter adapter, QueryResultRecordType record, Set<ResourceKey> datastores) {
		super(adapter, record);
		this.datastores = datastores;
	}

	/**
	 * The method that will implement the collection logic. 
	 */
	@Override		
	public void collect() {
		logger.info("starting Datastore relationship collect for " + record.getId() + " at " + System.currentTimeMillis());
		// The cast is outside the try, so a record of any other type throws out of collect instead
		// of being logged.
		QueryResultDatastoreRecordType record = (QueryResultDatastoreRecordType) this.record;
		Map<String, String> vcMorToUUIDMap = adapter.getDatastoreMorRefToUUIDMap();

		// This UUID is the key for the cache, the relationship map and the vCenter moref map.
		String uuid = MiscUtils.parseIdFromHref(record.getHref());
		String name = record.getName();
		DatastoreType vmwDatastore = null;

		try {
			// The full datastore is needed both to tell clusters from plain datastores and to hand
			// to the metric collector.
			vmwDatastore = adapter.getVcloudClient().getResource(new URI(this.record.getHref()), DatastoreType.class);
			String vimObjectType = vmwDatastore.getVimObjectRef().getVimObjectType();
			boolean isDatastoreCluster = false;
			// Only the exact type string selects a cluster; any other value is treated as a plain
			// datastore.
			if (vimObjectType.equals("DATASTORE_CLUSTER")) {
				isDatastoreCluster = true;
			}
			String morRef = record.getMoref();
			// Yields null when the record's vCenter is not in the adapter's map.
			String vcID= adapter.getVcIdTovcUUIDMap().get(record.getVc());
			IEntity dataStore = null;
			if (isDatastoreCluster) {
				dataStore = new DatastoreClusterVMEntity(morRef, name, vcID);
			} else {
				dataStore = new DatastoreVMEntity(morRef, name, vcID);
			}
			// A known key keeps the vCenter-side entity; an unknown one swaps in the vCloud-side
			// variant of the same kind.
			if (!datastores.contains(dataStore.getResourceKey())) {
				logger.debug(dataStore.getResourceKey() + " not found");
				if (isDatastoreCluster) {
					dataStore = new DatastoreCluster(adapter.getVCloudId(), uuid, name);
				} else {
					dataStore = new Datastore(adapter.getVCloudId(), uuid, name);
				}
			}
			cache.put(uuid, dataStore);

			if ("vCloud".equals(dataStore.getResourceKey().getAdapterKind())) {
				// Metrics are skipped on the first collect cycle; relationships are still
				// recorded.
				if (!adapter.isFirstCollectCycle()) {
					adapter.getMetricCollectorTasks().add(metricCollectorTaskExecutor.submit(new MetricCollectorTask(new DatastoreMetricCollector(adapter, record, (Datastore) dataStore, vmwDatastore))));
				}
				String vcUUID = MiscUtils.parseIdFromHref(record.getVc());
				// Get-or-create: the put after the add stores a newly made collection, and
				// re-stores an existing one harmlessly.
				Collection<String> existingVcChildren = relationshipMap.get(vcUUID);
				if (existingVcChildren == null) {
					existingVcChildren = Collections.synchronizedCollection(new HashSet<String>());
				}
				existingVcChildren.add(uuid);
				relationshipMap.put(vcUUID, existingVcChildren);
			}

			// Gives the datastore its own entry, possibly empty, without adding children.
			Collection<String> existingChildren = relationshipMap.get(uuid);
			if (existingChildren == null) {
				existingChildren = Collections.synchronizedCollection(new HashSet<String>());
			}
			relationshipMap.put(uuid, existingChildren);
			
			try {
				String datastoreMorRef = morRef;
				String vc = MiscUtils.parseIdFromHref(record.getVc());
				// For example, vCenter ID "vc1" and moref "datastore-12" give the key
				// "vc1::datastore-12".
				String key = vc + "::" + datastoreMorRef;
				if (key != null) {
					String datastoreUUID = vcMorToUUIDMap.get(key);
					// The first UUID seen for a key wins; later records with the same key leave it
					// unchanged.
					if (datastoreUUID == null) {
						vcMorToUUIDMap.put(key, uuid);
					}
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		} catch (Exception e1) {
			// A failed fetch or entity build lands here, so nothing is cached or related for this
			// datastore.
			logger.error(e1.getMessage(), e1);
		}

		logger.info("Completed Datastore relationship collect for " + record.getId() + " at " + System.currentTimeMillis());
	}
}
