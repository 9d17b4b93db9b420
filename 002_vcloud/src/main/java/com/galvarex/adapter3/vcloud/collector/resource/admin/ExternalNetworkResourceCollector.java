/*
 * Reads every vCloud external network page by page. For each network whose UUID is not yet in the
 * shared cache, it creates a VCloudExternalNetwork entity, caches it, and submits a relationship
 * task for it. Any failure is logged, and the rest of the networks are then skipped.
 */
package com.galvarex.adapter3.vcloud.collector.resource.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.relationship.admin.ExternalNetworkRelationshipCollector;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceCollectorTask;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceDataCollector;
import com.galvarex.adapter3.vcloud.sdk.QueryRecordType;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.VCloudEntity;
import com.galvarex.adapter3.vcloud.vmentity.VCloudExternalNetwork;
import com.vmware.vcloud.api.rest.client.VcdClient;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultNetworkRecordType;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class ExternalNetworkResourceCollector extends ResourceDataCollector {

    public ExternalNetworkResourceCollector(VCloudAdapter vcloudAdapter) {
        super(vcloudAdapter);
    }

    @Override
    public void collect() {
        logger.info("starting External Network resource collect at " + System.currentTimeMillis());

        try {
            List<QueryResultNetworkRecordType> records = new ArrayList<>();
            ListIterator<VcdClient.QueryListPage<QueryResultNetworkRecordType>> queryListPageIterator = adapter.getVcloudClient()
                    .getQuery(QueryRecordType.EXTERNALNETWORK.value(), QueryResultNetworkRecordType.class).execute();
            // All pages are gathered into one list first, so a failed page fetch ends the collect
            // before any network is processed.
            while (queryListPageIterator.hasNext()) {
                records.addAll(queryListPageIterator.next().getPage());
            }

            for (QueryResultNetworkRecordType record : records) {
                String uuid = MiscUtils.parseIdFromHref(record.getHref());
                // The entity is put in the cache before its task is submitted. Later cycles
                // therefore skip this network, and each network gets only one relationship task.
                if (cache.get(uuid) == null) {
                    String name = record.getName();
                    VCloudEntity externalNetworkEntity = new VCloudExternalNetwork(adapter.getVCloudId(), uuid, name);
                    cache.put(uuid, externalNetworkEntity);
                    adapter.getRelationshipCollectorTasks().add(relationshipCollectorTaskExecutor.submit(new ResourceCollectorTask(new ExternalNetworkRelationshipCollector(
                            adapter, record, externalNetworkEntity))));
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        logger.info("completed External Network resource collect at " + System.currentTimeMillis());

    }
}
