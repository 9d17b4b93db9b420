/*
 * Discovers storage profiles of org VDCs that the adapter has already collected, using every page
 * of the admin org-VDC storage profile query. Records whose VDC id is outside
 * adapter.getCollectedOrgVdcIds() are skipped. Each new profile is cached as an
 * OrganizationVDCStorageProfile under a possibly adjusted display name. It is given an empty child
 * collection and added as a child of its VDC in the relationship map. After the first cycle, each
 * new profile also gets a metric collector task whose future goes into the adapter's metric task
 * list.
 */
package com.galvarex.adapter3.vcloud.collector.resource.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricCollectorTask;
import com.galvarex.adapter3.vcloud.collector.metrics.admin.OrgVdcStorageProfileMetricCollector;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceDataCollector;
import com.galvarex.adapter3.vcloud.sdk.QueryRecordType;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.OrganizationVDCStorageProfile;
import com.vmware.vcloud.api.rest.client.VcdClient;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminOrgVdcStorageProfileRecordType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class OrgVdcStorageProfileResourceCollector extends ResourceDataCollector {
   
   public OrgVdcStorageProfileResourceCollector(VCloudAdapter vcloudAdapter) {
      super(vcloudAdapter);
   }

   @Override
   public void collect() {
      logger.info("starting Org Vdc Storage profile resource collect at " + System.currentTimeMillis());
      try {
         Set<String> ovdcIds = adapter.getCollectedOrgVdcIds();
         List<QueryResultAdminOrgVdcStorageProfileRecordType> records = new ArrayList<QueryResultAdminOrgVdcStorageProfileRecordType>();
         ListIterator<VcdClient.QueryListPage<QueryResultAdminOrgVdcStorageProfileRecordType>> queryListPageIterator = adapter.getVcloudClient().getQuery(QueryRecordType.ADMINORGVDCSTORAGEPROFILE.value(), QueryResultAdminOrgVdcStorageProfileRecordType.class).execute();
         while (queryListPageIterator.hasNext()) {
            records.addAll(queryListPageIterator.next().getPage());
         }
         for (QueryResultAdminOrgVdcStorageProfileRecordType record : records) {
            // Profiles are tied to their VDC through the id parsed from the record's VDC href.
            String vdcId = MiscUtils.parseIdFromHref(record.getVdc());
            if (!ovdcIds.contains(vdcId)) {
               continue;
            }
            String uuid = MiscUtils.parseIdFromHref(record.getHref());
            // Only profiles not yet cached are handled; the name rewrite below therefore applies
            // once, when the entity is created.
            if (cache.get(uuid) == null) {
                String name = record.getName();
                // The bare name "*" is stored as "* (Any)". A record named "*" gives an entity
                // named "* (Any)", while "Gold" stays "Gold". A null name would throw here and,
                // through the catch below, end this collect.
                if (name.equalsIgnoreCase("*")) {
                	name="* (Any)";
                }
               OrganizationVDCStorageProfile orgVdcStorageProfile = new OrganizationVDCStorageProfile(adapter.getVCloudId(), uuid, name);
               cache.put(uuid, orgVdcStorageProfile);
               if (adapter.isFirstCollectCycle() == false) {
                  adapter.getMetricCollectorTasks().add(metricCollectorTaskExecutor.submit(new MetricCollectorTask(new OrgVdcStorageProfileMetricCollector(adapter, record, orgVdcStorageProfile))));
               }

               // Get-or-create of the profile's own child collection; the put stores a newly made
               // set or stores the existing one again.
               Collection<String> existingChildren = relationshipMap.get(uuid);
               if (existingChildren == null) {
                  existingChildren = Collections.synchronizedCollection(new HashSet<String>());
               }
               relationshipMap.put(uuid, existingChildren);

               // The profile id is added to its VDC's child set. For example, profile p1 in VDC v1
               // leaves v1 mapped to a set holding p1, creating that set if v1 had none.
               Collection<String> existingvdcChildren = relationshipMap.get(vdcId);
               if (existingvdcChildren == null) {
                  existingvdcChildren = Collections.synchronizedCollection(new HashSet<String>());
               }
               existingvdcChildren.add(uuid);
               relationshipMap.put(vdcId, existingvdcChildren);
            }
         }
      } catch (Exception e) {
         // Any exception ends the collect; profiles already cached and linked stay as they are.
         logger.error(e.getMessage(), e);
      }
      logger.info("completed Org Vdc Storage profile resource collect at " + System.currentTimeMillis());
   }

}
