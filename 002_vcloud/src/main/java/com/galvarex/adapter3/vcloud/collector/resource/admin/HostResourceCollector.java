/*
 * Reads every vCloud host and registers each new one only when the vCenter it reports is already
 * cached as a VCENTER entity. For each uncached host, it fetches the host's vCenter record from
 * its href and scans the shared cache for a key equal to that vCenter's ID, ignoring case. Only a
 * match of kind VCENTER causes the host to be cached and given a relationship task.
 */
package com.galvarex.adapter3.vcloud.collector.resource.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.relationship.admin.HostRelationshipCollector;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceCollectorTask;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceDataCollector;
import com.galvarex.adapter3.vcloud.sdk.QueryRecordType;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.Host;
import com.galvarex.adapter3.vcloud.vmentity.IEntity;
import com.vmware.vcloud.api.rest.client.VcdClient;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultHostRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.extension.VimServerType;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class HostResourceCollector extends ResourceDataCollector {
    public HostResourceCollector(VCloudAdapter vcloudAdapter) {
        super(vcloudAdapter);
    }

    @Override
    public void collect() {
        logger.info("starting Host resource collect at " + System.currentTimeMillis());
        // The try wraps the whole loop, so a bad vCenter href or a failed fetch for one host stops
        // processing for all the remaining hosts in this cycle.
        try {
            List<QueryResultHostRecordType> records = new ArrayList<>();
            ListIterator<VcdClient.QueryListPage<QueryResultHostRecordType>> queryListPageIterator = adapter.getVcloudClient()
                    .getQuery(QueryRecordType.HOST.value(), QueryResultHostRecordType.class).execute();
            while (queryListPageIterator.hasNext()) {
                records.addAll(queryListPageIterator.next().getPage());
            }

            for (QueryResultHostRecordType record : records) {
                String uuid = MiscUtils.parseIdFromHref(record.getHref());
                if (cache.get(uuid) == null) {
                    String name = record.getName();
                    Host host = new Host(adapter.getVCloudId(), uuid, name);
                    String vc = record.getVc();
                    // A separate REST call is made for each host that is not yet cached.
                    VimServerType vcenter = adapter.getVcloudClient().getResource(new URI(vc), VimServerType.class);
                    IEntity vcObject = null;
                    // Every key is checked and the loop does not break, so if several keys match,
                    // the last one wins.
                    for (String key : cache.keySet()) {
                        if (vcenter.getId().toLowerCase().equalsIgnoreCase(key)) {
                            vcObject = cache.get(key);
                        }
                    }

                    // A host whose vCenter is missing or is not of kind VCENTER is not cached. It
                    // is therefore checked again in the next cycle.
                    if (vcObject != null && "VCENTER".equals(vcObject.getResourceKey().getResourceKind())) {
                        cache.put(uuid, host);
                        adapter.getRelationshipCollectorTasks().add(relationshipCollectorTaskExecutor.submit(new ResourceCollectorTask(new HostRelationshipCollector(
                                adapter, record, host))));
                    }
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        logger.info("Completed Host resource collect at " + System.currentTimeMillis());
    }
}
