/*
 * Queries all admin vApp network records from vCloud and keeps only those whose vApp reference is
 * in the adapter's collected vApp ids. Each network not yet in the shared cache becomes a
 * VappNetworkEntity keyed by the id parsed from its href. A metric task is queued for it unless
 * this is the first collect cycle, and a relationship task is queued in every cycle. Any exception
 * ends the run and is only logged.
 */
package com.galvarex.adapter3.vcloud.collector.resource.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricCollectorTask;
import com.galvarex.adapter3.vcloud.collector.metrics.admin.VappNetworkMetricCollector;
import com.galvarex.adapter3.vcloud.collector.relationship.admin.VappNetworkRelationshipCollector;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceCollectorTask;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceDataCollector;
import com.galvarex.adapter3.vcloud.sdk.QueryRecordType;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.VappNetworkEntity;
import com.vmware.vcloud.api.rest.client.VcdClient;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminVAppNetworkRecordType;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * Collector of VappNetwork resource in vROPS.
 */
public class VappNetworkResourceCollector extends ResourceDataCollector {
   
   public VappNetworkResourceCollector(VCloudAdapter vcloudAdapter) {
      super(vcloudAdapter);
   }
   
   @Override
   public void collect() {
      logger.info("starting vapp network resource collect at " + System.currentTimeMillis());
      try {
          Set<String> collectedvappIds = adapter.getCollectedVappIds();
          
          List<QueryResultAdminVAppNetworkRecordType> records = new ArrayList<>();
          ListIterator<VcdClient.QueryListPage<QueryResultAdminVAppNetworkRecordType>> queryListPageIterator = 
             adapter.getVcloudClient().getQuery(QueryRecordType.ADMINVAPPNETWORK.value(),QueryResultAdminVAppNetworkRecordType.class).execute();
          // All pages are drained into one list before filtering.
          while (queryListPageIterator.hasNext()) {
             records.addAll(queryListPageIterator.next().getPage());
          }
          for (QueryResultAdminVAppNetworkRecordType record : records) {
              // Collecting only vapp networks that belong to the currently collected vapps.
              String vappId = record.getVApp();
              if (!collectedvappIds.contains(vappId)) {
                  continue;
              }
              String uuid = MiscUtils.parseIdFromHref(record.getHref());
              // Cached networks are skipped, so no duplicate metric or relationship tasks are
              // queued for them.
              if (cache.get(uuid) == null) {
                 String name = record.getName();
                 VappNetworkEntity vappNetworkEntity = new VappNetworkEntity(adapter.getVCloudId(), uuid, name);
                 cache.put(uuid, vappNetworkEntity);
                 if (!adapter.isFirstCollectCycle()) {
                    adapter.getMetricCollectorTasks().add(metricCollectorTaskExecutor
                          .submit(new MetricCollectorTask(new VappNetworkMetricCollector(adapter, record, vappNetworkEntity))));
                 }
                 // The relationship task is submitted even on the first cycle, unlike the metric
                 // task above.
                 adapter.getRelationshipCollectorTasks().add(relationshipCollectorTaskExecutor.submit(new ResourceCollectorTask(new VappNetworkRelationshipCollector(adapter, record))));
              }
          }
      } catch (Exception ex) {
          // Networks cached before the failure remain cached.
          logger.error(ex.getMessage(), ex);
      }
      logger.info("Completed vapp network resource collect at " + System.currentTimeMillis());
   }

}
