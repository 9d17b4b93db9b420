/*
 * Reads every admin vApp record into a list, then handles each record under a collected org VDC
 * that is not yet in the cache. For each such record it creates a VApp, caches it, adds its href
 * to the adapter's collected vApp ids and adds its id to the VDC's child set in relationshipMap.
 * After the first collect cycle it also submits a VAppMetricCollector for each new vApp. The loop
 * stops once the adapter's vApp limit is reached.
 */
package com.galvarex.adapter3.vcloud.collector.resource.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricCollectorTask;
import com.galvarex.adapter3.vcloud.collector.metrics.admin.VAppMetricCollector;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceDataCollector;
import com.galvarex.adapter3.vcloud.sdk.QueryRecordType;
import com.galvarex.adapter3.vcloud.sdk.VappStatus;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.VApp;
import com.vmware.vcloud.api.rest.client.VcdClient;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminVAppRecordType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * Collector of the vApps of the collected organization VDCs (provider credentials).
 */
public class VAppResourceCollector extends ResourceDataCollector {

    public VAppResourceCollector(VCloudAdapter vcloudAdapter) {
        super(vcloudAdapter);
    }

    @Override
    public void collect() {
        logger.info("starting vApp resource collect at " + System.currentTimeMillis());
        try {
            // only vapps under the collected vdcs (org and provider VDC filters) will be collected
            Set<String> collectedVDCIds = adapter.getCollectedOrgVdcIds();

            // All pages are gathered before processing, so a failing page query ends the pass
            // before any vApp is added.
            List<QueryResultAdminVAppRecordType> records = new ArrayList<>();
            ListIterator<VcdClient.QueryListPage<QueryResultAdminVAppRecordType>> queryListPageIterator =
                    adapter.getVcloudClient().getQuery(QueryRecordType.ADMINVAPP.value(), QueryResultAdminVAppRecordType.class).execute();
            while (queryListPageIterator.hasNext()) {
                records.addAll(queryListPageIterator.next().getPage());
            }

            for (QueryResultAdminVAppRecordType record : records) {
                // stop once the configured vapp limit is reached
                if (adapter.getCollectedVappIds().size() >= adapter.getAdapterInfo().vappLimit.intValue()) {
                    // The limit is compared with the size of the adapter's whole collected-vApp
                    // set, so with a limit of 100 the loop stops once that set holds 100 entries,
                    // counting any that were there before this pass.
                    break;
                }
                String vdcId = MiscUtils.parseIdFromHref(record.getVdc());
                if (!collectedVDCIds.contains(vdcId)) {
                    continue;
                }
                String uuid = MiscUtils.parseIdFromHref(record.getHref());
                // A vApp already in the cache is neither re-linked nor given a metric task in this
                // pass.
                if (cache.get(uuid) == null) {
                    // the admin VM and vApp network records name their vApp by href
                    adapter.getCollectedVappIds().add(record.getHref());
                    VApp vapp = new VApp(adapter.getVCloudId(), uuid, record.getName());
                    // An exception from here goes to the catch below and leaves the remaining
                    // records uncollected.
                    vapp.setStatus(VappStatus.valueOf(record.getStatus()));
                    cache.put(uuid, vapp);

                    // Metric tasks are only submitted from the second collect cycle onward; the
                    // future is kept with the adapter's other metric tasks.
                    if (!adapter.isFirstCollectCycle()) {
                        adapter.getMetricCollectorTasks().add(metricCollectorTaskExecutor.submit(new MetricCollectorTask(new VAppMetricCollector(adapter, record, vapp))));
                    }

                    // The VDC id is the parent key and the vApp id is added as a child, reusing
                    // any set already there.
                    Collection<String> existingChildren = relationshipMap.get(vdcId);
                    if (existingChildren == null) {
                        existingChildren = Collections.synchronizedCollection(new HashSet<String>());
                    }
                    existingChildren.add(uuid);
                    relationshipMap.put(vdcId, existingChildren);
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        logger.info("Completed vApp resource collect at " + System.currentTimeMillis());
    }
}
