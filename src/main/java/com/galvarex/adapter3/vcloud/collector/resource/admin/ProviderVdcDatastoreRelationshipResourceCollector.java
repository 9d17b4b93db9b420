/*
 * For each provider VDC the adapter has already collected, records in the shared relationshipMap
 * the ids of the datastores backing it. It first pages through the datastore query to build a
 * lookup from vCenter id plus managed-object reference to datastore id. It then pages through the
 * provider VDCs, fetches each kept one in full and maps its datastore references through that
 * lookup. It relies on getCollectedProviderVdcIds being filled before it runs.
 */
package com.galvarex.adapter3.vcloud.collector.resource.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceDataCollector;
import com.galvarex.adapter3.vcloud.sdk.QueryRecordType;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.vmware.vcloud.api.rest.client.VcdClient;
import com.vmware.vcloud.api.rest.schema_v1_5.ProviderVdcType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultDatastoreRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultVMWProviderVdcRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.extension.VimObjectRefType;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Map;

/**
 * Links each collected provider VDC to the datastores that back it.
 */
public class ProviderVdcDatastoreRelationshipResourceCollector extends ResourceDataCollector {

    public ProviderVdcDatastoreRelationshipResourceCollector(VCloudAdapter vcloudAdapter) {
        super(vcloudAdapter);
    }

    @Override
    public void collect() {
        logger.info("starting provider vdc datastore relationship collect at " + System.currentTimeMillis());
        try {
            // vCenter id :: datastore moref -> datastore id, as DatastoreRelationshipCollector keys them
            Map<String, String> datastoreIds = new HashMap<>();
            // The full datastore list is read first because the provider VDC's datastore
            // references are matched only by vCenter href and moref.
            ListIterator<VcdClient.QueryListPage<QueryResultDatastoreRecordType>> datastorePages =
                    adapter.getVcloudClient().getQuery(QueryRecordType.DATASTORE.value(), QueryResultDatastoreRecordType.class).execute();
            while (datastorePages.hasNext()) {
                for (QueryResultDatastoreRecordType record : datastorePages.next().getPage()) {
                    // The key joins the id parsed from the vCenter href, "::" and the moref, as in
                    // "<vcId>::datastore-12"; when two records share a key, the later one wins.
                    datastoreIds.put(MiscUtils.parseIdFromHref(record.getVc()) + "::" + record.getMoref(), MiscUtils.parseIdFromHref(record.getHref()));
                }
            }

            ListIterator<VcdClient.QueryListPage<QueryResultVMWProviderVdcRecordType>> pvdcPages =
                    adapter.getVcloudClient().getQuery(QueryRecordType.PROVIDERVDC.value(), QueryResultVMWProviderVdcRecordType.class).execute();
            while (pvdcPages.hasNext()) {
                for (QueryResultVMWProviderVdcRecordType record : pvdcPages.next().getPage()) {
                    String uuid = MiscUtils.parseIdFromHref(record.getHref());
                    // Provider VDCs outside the collected set get no relationship entry.
                    if (!adapter.getCollectedProviderVdcIds().contains(uuid)) {
                        continue;
                    }
                    // One extra request per kept provider VDC, made because its datastore
                    // references are read from the full resource.
                    ProviderVdcType pvdc = adapter.getVcloudClient().getResource(new URI(record.getHref()), ProviderVdcType.class);
                    // Any set already stored for this id is reused, so earlier children are kept.
                    Collection<String> children = relationshipMap.get(uuid);
                    if (children == null) {
                        children = Collections.synchronizedCollection(new HashSet<String>());
                    }
                    for (VimObjectRefType datastoreRef : pvdc.getDataStoreRefs()) {
                        String datastoreId = datastoreIds.get(MiscUtils.parseIdFromHref(datastoreRef.getVimServerRef().getHref()) + "::" + datastoreRef.getMoRef());
                        // A reference whose vCenter and moref pair was not in the datastore query
                        // is dropped without notice.
                        if (datastoreId != null) {
                            children.add(datastoreId);
                        }
                    }
                    // Put even when no datastore matched, so every kept provider VDC ends up with
                    // an entry, possibly an empty one.
                    relationshipMap.put(uuid, children);
                }
            }
        } catch (Exception e) {
            // Any failure, whether in a query, a URI or a fetch, ends the rest of the pass;
            // entries already put stay in the map.
            logger.error(e.getMessage(), e);
        }
        logger.info("Completed provider vdc datastore relationship collect at " + System.currentTimeMillis());
    }
}
