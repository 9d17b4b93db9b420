/*
 * Discovers networks of org VDCs the adapter has already collected. For each new network it
 * schedules a relationship collector instead of writing the relationship map itself. Pages of the
 * org-VDC-network query are read in full, and records outside the collected VDC id set are
 * skipped. Uncached networks become OrganizationVDCNetwork entities in the cache. After the first
 * cycle, each new network also gets a metric collector task. The relationship task is submitted
 * whenever a network is first cached, and its future is kept in
 * adapter.getRelationshipCollectorTasks().
 */
package com.galvarex.adapter3.vcloud.collector.resource.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricCollectorTask;
import com.galvarex.adapter3.vcloud.collector.metrics.admin.OrgVdcNetworkMetricCollector;
import com.galvarex.adapter3.vcloud.collector.relationship.admin.OrgVdcNetworkRelationshipCollector;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceCollectorTask;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceDataCollector;
import com.galvarex.adapter3.vcloud.sdk.QueryRecordType;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.OrganizationVDCNetwork;
import com.vmware.vcloud.api.rest.client.VcdClient;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultOrgVdcNetworkRecordType;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class OrgVdcNetworkResourceCollector extends ResourceDataCollector {
   
   public OrgVdcNetworkResourceCollector(VCloudAdapter vcloudAdapter) {
      super(vcloudAdapter);
   }

   @Override
   public void collect() {
      logger.info("starting Org Vdc Network resource collect at" + System.currentTimeMillis());
      try {
         Set<String> collectedVDCIds = adapter.getCollectedOrgVdcIds();
         List<QueryResultOrgVdcNetworkRecordType> records = new ArrayList<QueryResultOrgVdcNetworkRecordType>();
         ListIterator<VcdClient.QueryListPage<QueryResultOrgVdcNetworkRecordType>> queryListPageIterator = adapter.getVcloudClient().getQuery(QueryRecordType.ORGVDCNETWORK.value(), QueryResultOrgVdcNetworkRecordType.class).execute();
         while (queryListPageIterator.hasNext()) {
            records.addAll(queryListPageIterator.next().getPage());
         }
         for (QueryResultOrgVdcNetworkRecordType record : records) {
            // The VDC id is parsed from the record's VDC href and checked against the ids
            // collected so far.
            String vdcId = MiscUtils.parseIdFromHref(record.getVdc());
            if (!collectedVDCIds.contains(vdcId)) {
               continue;
            }
            String uuid = MiscUtils.parseIdFromHref(record.getHref());
            // A cached network is skipped, so its metric and relationship tasks are only submitted
            // in the cycle where it is first found.
            if (cache.get(uuid) == null && adapter.getCollectedOrgVdcIds().contains(vdcId)) {
               String name = record.getName();
               OrganizationVDCNetwork vdcNetwork = new OrganizationVDCNetwork(adapter.getVCloudId(), uuid, name);
               cache.put(uuid, vdcNetwork);
               if (adapter.isFirstCollectCycle() == false) {
                  adapter.getMetricCollectorTasks().add(metricCollectorTaskExecutor.submit(new MetricCollectorTask(new OrgVdcNetworkMetricCollector(adapter, record, vdcNetwork))));
               }
               // The task gets the raw query record, so any relationship data for this network is
               // built by OrgVdcNetworkRelationshipCollector from that record on the relationship
               // executor.
               adapter.getRelationshipCollectorTasks().add(relationshipCollectorTaskExecutor.submit(new ResourceCollectorTask(new OrgVdcNetworkRelationshipCollector(adapter, record))));
            }
         }
      } catch (Exception e) {
         // An exception ends the loop; networks cached and tasks submitted before it are kept.
         logger.error(e.getMessage(), e);
      }
      logger.info("Completed Org Vdc Network resource collect at " + System.currentTimeMillis());
   }
}
