package com.galvarex.adapter3.vcloud.collector.resource.tenant;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricCollectorTask;
import com.galvarex.adapter3.vcloud.collector.metrics.tenant.VappNetworkTenantMetricCollector;
import com.galvarex.adapter3.vcloud.collector.relationship.tenant.VappNetworkTenantRelationshipCollector;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceCollectorTask;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceDataCollector;
import com.galvarex.adapter3.vcloud.sdk.QueryRecordType;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.VappNetworkEntity;
import com.vmware.vcloud.api.rest.client.VcdClient;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultVAppNetworkRecordType;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * Registers networks of collected vApps. Each new network gets a relationship task and, after the
 * first cycle, a metric task.
 */
public class VappNetworkTenantResourceCollector extends ResourceDataCollector {

    public VappNetworkTenantResourceCollector(VCloudAdapter vcloudAdapter) {
        super(vcloudAdapter);
    }

    @Override
    public void collect() {
        logger.info("starting vapp network resource collect at " + System.currentTimeMillis());
        try {
            Set<String> collectedvappIds = adapter.getCollectedVappIds();
            List<QueryResultVAppNetworkRecordType> records = new ArrayList<>();
            ListIterator<VcdClient.QueryListPage<QueryResultVAppNetworkRecordType>> queryListPageIterator = adapter.getVcloudClient()
                    .getQuery(QueryRecordType.VAPPNETWORK.value(), QueryResultVAppNetworkRecordType.class).execute();

            while (queryListPageIterator.hasNext()){
                records.addAll(queryListPageIterator.next().getPage());
            }

            for (QueryResultVAppNetworkRecordType record : records) {
                // The record's vApp reference is an href. Its parsed id must match an id the vApp
                // collector has already added, so that collector must run first.
                String vappId = MiscUtils.parseIdFromHref(record.getVApp());

                if(!collectedvappIds.contains(vappId)){
                    continue;
                }
                String uuid = MiscUtils.parseIdFromHref(record.getHref());
                // Networks already in the cache get no new tasks.
                if (cache.get(uuid) == null) {
                    String name = record.getName();
                    VappNetworkEntity vappNetworkEntity = new VappNetworkEntity(adapter.getVCloudId(),uuid, name);
                    cache.put(uuid, vappNetworkEntity);

                    // No metric task is queued on the first collect cycle.
                    if(!adapter.isFirstCollectCycle()){
                        adapter.getMetricCollectorTasks().add(metricCollectorTaskExecutor.submit(new MetricCollectorTask(new VappNetworkTenantMetricCollector(adapter, record, vappNetworkEntity))));
                    }
                    adapter.getRelationshipCollectorTasks().add(relationshipCollectorTaskExecutor.submit(new ResourceCollectorTask(new VappNetworkTenantRelationshipCollector(adapter, record))));
                }
            }
        } catch (Exception e) {
            // Any failure, including a failed page fetch, ends the pass; networks cached before it
            // stay.
            logger.error(e.getMessage(), e);
        }

        logger.info("Completed vapp network resource collect at " + System.currentTimeMillis());
    }
}
