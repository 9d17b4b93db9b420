/*
 * Pulls every admin vApp template record from vCloud, keeps those whose VDC is among the adapter's
 * collected org VDC ids, and turns each template not yet in the shared cache into a VAppTemplate
 * entity keyed by the id parsed from its href. A new template gets a metric task submitted to the
 * adapter's task list unless this is the first collect cycle. It is also added as a child of both
 * its VDC and its catalog in relationshipMap. Any exception ends the run and is only logged.
 */
package com.galvarex.adapter3.vcloud.collector.resource.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricCollectorTask;
import com.galvarex.adapter3.vcloud.collector.metrics.admin.VAppTemplateMetricCollector;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceDataCollector;
import com.galvarex.adapter3.vcloud.sdk.QueryRecordType;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.VAppTemplate;
import com.vmware.vcloud.api.rest.client.VcdClient;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminVAppTemplateRecordType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * Collector of VApp Template resource in vROPS.
 */
public class VAppTemplateResourceCollector extends ResourceDataCollector {
   
   public VAppTemplateResourceCollector(VCloudAdapter vcloudAdapter) {
      super(vcloudAdapter);
   }
   
   @Override
   public void collect() {
      logger.info("starting VApp Template resource collect at " + System.currentTimeMillis());
      try {         
         // If this set is empty, every template is skipped by the VDC check below.
         Set<String> collectedVDCIds = adapter.getCollectedOrgVdcIds();
         
         List<QueryResultAdminVAppTemplateRecordType> records = new ArrayList<>();         
         // All query pages are drained into one list before any filtering, so the loop below sees
         // the complete result.
         ListIterator<VcdClient.QueryListPage<QueryResultAdminVAppTemplateRecordType>> queryListPageIterator = 
               adapter.getVcloudClient().getQuery(QueryRecordType.ADMINVAPPTEMPLATE.value(),QueryResultAdminVAppTemplateRecordType.class).execute();
         while (queryListPageIterator.hasNext()) {
            records.addAll(queryListPageIterator.next().getPage());
         }
         
         for (QueryResultAdminVAppTemplateRecordType record : records) {
            String vdcId = MiscUtils.parseIdFromHref(record.getVdc());
            if (!collectedVDCIds.contains(vdcId)) {
               continue;
            }
            String uuid = MiscUtils.parseIdFromHref(record.getHref());
            // A template already cached is left as is, so a repeated run adds no second metric
            // task or relationship entry for it.
            if (cache.get(uuid) == null) {
               VAppTemplate template = new VAppTemplate(adapter.getVCloudId(), uuid,  record.getName());
               cache.put(uuid, template);
               // On the first cycle the entity is cached and related, but no metric task is
               // submitted.
               if (!adapter.isFirstCollectCycle()) {
                  adapter.getMetricCollectorTasks().add(metricCollectorTaskExecutor
                          .submit(new MetricCollectorTask(new VAppTemplateMetricCollector(adapter, record, template))));
               }
               String vdcUuid = MiscUtils.parseIdFromHref(record.getVdc());
               // Get-or-create of the VDC's child set: a synchronized HashSet, so an id added
               // twice under one parent is stored once. The put back is harmless when the set
               // already existed.
               Collection<String> existingChildren = relationshipMap.get(vdcUuid);
               if (existingChildren == null) {
                  existingChildren = Collections.synchronizedCollection(new HashSet<String>());
               }
               existingChildren.add(uuid);
               relationshipMap.put(vdcUuid, existingChildren);
               
               // Add Catalog to Map
               String catalogUuid = MiscUtils.parseIdFromHref(record.getCatalog());
               // Same get-or-create for the catalog, so a template appears under both its VDC and
               // its catalog.
               Collection<String> catalogChildren = relationshipMap.get(catalogUuid);
               if (catalogChildren == null) {
                  catalogChildren = Collections.synchronizedCollection(new HashSet<String>());
               }
               catalogChildren.add(uuid);
               relationshipMap.put(catalogUuid, catalogChildren);
            }
         }
      } catch (Exception ex) {
         // Templates cached before the failure stay in the cache and relationshipMap.
         logger.error("Failed to collect VApp Templates", ex);
      }
      logger.info("Complete VApp Template resource collect at " + System.currentTimeMillis());
   }
}
