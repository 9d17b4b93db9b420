/*
 * Discovers network pools: it reads every page of the network-pool query, then turns each record
 * whose id is not already in the inherited cache into a NetworkPool entity and caches it. Each new
 * pool also gets a child collection in the inherited relationship map, which other collectors can
 * add to under the same id. After the first collection cycle, each new pool also gets a metric
 * collector task on the shared executor, and the task's future is added to the adapter's metric
 * task list.
 */
package com.galvarex.adapter3.vcloud.collector.resource.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricCollectorTask;
import com.galvarex.adapter3.vcloud.collector.metrics.admin.NetworkPoolMetricCollector;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceDataCollector;
import com.galvarex.adapter3.vcloud.sdk.QueryRecordType;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.NetworkPool;
import com.vmware.vcloud.api.rest.client.VcdClient;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultNetworkPoolRecordType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;

public class NetworkPoolResourceCollector extends ResourceDataCollector {
   
   public NetworkPoolResourceCollector(VCloudAdapter vcloudAdapter) {
      super(vcloudAdapter);
   }

   @Override
   public void collect() {
      logger.info("starting Network Pool resource collect at " + System.currentTimeMillis());
      try {
         List<QueryResultNetworkPoolRecordType> records = new ArrayList<QueryResultNetworkPoolRecordType>();
         // execute() returns the result pages. All of them are drained into records before any
         // record is processed, so an error while paging skips the whole loop below.
         ListIterator<VcdClient.QueryListPage<QueryResultNetworkPoolRecordType>> queryListPageIterator = adapter.getVcloudClient().getQuery(QueryRecordType.NETWORKPOOL.value(), QueryResultNetworkPoolRecordType.class).execute();
         while (queryListPageIterator.hasNext()) {
            records.addAll(queryListPageIterator.next().getPage());
         }
         for (QueryResultNetworkPoolRecordType record : records) {
            String uuid = MiscUtils.parseIdFromHref(record.getHref());
            // Only ids missing from the cache are handled, so a pool seen in an earlier cycle is
            // neither rebuilt nor given a second metric task.
            if (cache.get(uuid) == null) {
               String name = record.getName();
               NetworkPool networkPool = new NetworkPool(adapter.getVCloudId(), uuid, name);
               cache.put(uuid, networkPool);
               if (adapter.isFirstCollectCycle() == false) {
                  adapter.getMetricCollectorTasks().add(metricCollectorTaskExecutor.submit(new MetricCollectorTask(new NetworkPoolMetricCollector(adapter, record, networkPool))));
               }
               // Get-or-create: an existing child collection is kept and stored again, while a
               // missing one is replaced by an empty synchronized set, so later lookups by this id
               // never return null.
               Collection<String> existingChildren = relationshipMap.get(uuid);
               if (existingChildren == null) {
                  existingChildren = Collections.synchronizedCollection(new HashSet<String>());
               }
               relationshipMap.put(uuid, existingChildren);
            }
         }
      } catch (Exception e) {
         // Any exception ends the collect early; entities cached before it stay in the cache.
         logger.error(e.getMessage(), e);
      }
      logger.info("Completed Network Pool resource collect at " + System.currentTimeMillis());
   }
}
