/*
 * Discovers organizations, optionally narrowed by the adapter's org filter list. It runs the
 * organization query with a filter built by getFilter, reads every page, and caches each
 * not-yet-cached org as an Organization entity. The new org id is added to
 * adapter.getCollectedOrgIds(), and the org gets an empty child collection in the relationship
 * map. After the first cycle, a metric collector task is submitted for each new org. getFilter
 * reads only the adapter's filter settings and returns null when no org names are given.
 */
package com.galvarex.adapter3.vcloud.collector.resource.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricCollectorTask;
import com.galvarex.adapter3.vcloud.collector.metrics.admin.OrganizationMetricCollector;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceDataCollector;
import com.galvarex.adapter3.vcloud.sdk.QueryRecordType;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.Organization;
import com.vmware.vcloud.api.rest.client.VcdClient;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultOrgRecordType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class OrganizationResourceCollector extends ResourceDataCollector {

   public OrganizationResourceCollector(VCloudAdapter vcloudAdapter) {
      super(vcloudAdapter);
   }

   @Override
   public void collect() {
      try {
         logger.info("starting Organization resource collect at " + System.currentTimeMillis());
         List<QueryResultOrgRecordType> records = new ArrayList<QueryResultOrgRecordType>();
         // The filter string from getFilter is applied to the query; it may be null.
         ListIterator<VcdClient.QueryListPage<QueryResultOrgRecordType>> queryListPageIterator = adapter.getVcloudClient().getQuery(QueryRecordType.ORGANIZATION.value(), QueryResultOrgRecordType.class).setFilter(getFilter()).execute();
         while (queryListPageIterator.hasNext()) {
            records.addAll(queryListPageIterator.next().getPage());
         }
         for (QueryResultOrgRecordType record : records) {
            String uuid = MiscUtils.parseIdFromHref(record.getHref());
            if (cache.get(uuid) == null) {
               // An id enters the collected-org set only on the org's first appearance in the
               // cache.
               adapter.getCollectedOrgIds().add(uuid);
               String name = record.getName();
               Organization org = new Organization(adapter.getVCloudId(), uuid, name);
               cache.put(uuid, org);
               if (adapter.isFirstCollectCycle() == false) {
                  adapter.getMetricCollectorTasks().add(metricCollectorTaskExecutor.submit(new MetricCollectorTask(new OrganizationMetricCollector(adapter, record, org))));
               }
               // Get-or-create of the org's child collection so later lookups by this id find a
               // set.
               Collection<String> existingChildren = (Collection<String>) relationshipMap.get(uuid);
               if (existingChildren == null) {
                  existingChildren = Collections.synchronizedCollection(new HashSet<String>());
               }
               relationshipMap.put(uuid, existingChildren);
            }
         }
      } catch (Exception e1) {
         // Any exception ends the loop; orgs already cached and recorded stay in place.
         logger.error(e1.getMessage(), e1);
      }
      logger.info("Completed Organization resource collect at " + System.currentTimeMillis());
   }

   /**
    * With only a pVDC list set, it returns null. With an org list, it joins name terms with
    * commas. Otherwise it returns null. For example, an org list of "OrgA;OrgB" gives
    * "name==OrgA,name==OrgB" or the same two terms in the other order.
    */
   private String getFilter() {
      String pvdcFilterList = adapter.getAdapterInfo().pvdcFilterList;
      String orgFilterList = adapter.getAdapterInfo().orgFilterList;

      // A pVDC list without an org list gives the same null result as the fall-through at the end.
      if (pvdcFilterList != null && !pvdcFilterList.isEmpty() && (orgFilterList == null || orgFilterList.isEmpty())) {
         return null;
      }
      if (orgFilterList != null && !orgFilterList.isEmpty()) {
         // build a vCloud query filter of "name==<org>" terms from the semicolon-separated list
         String[] orgArray = orgFilterList.split(";");
         // Keying the map by org name drops duplicates, so "OrgA;OrgA" yields a single name==OrgA
         // term. Trailing empty pieces are dropped by split, so "OrgA;" gives only OrgA.
         Map<String, String> filters = new HashMap<String, String>();
         for (String orgName : orgArray) {
            filters.put(orgName, "name");
         }

         StringBuilder filterStrBuilder = new StringBuilder();
         // HashMap iteration order, not the order in the list, decides the order of the terms.
         for (Map.Entry<String, String> entry : filters.entrySet()) {
            // A comma goes before every term except the first, so one org gives "name==OrgA" with
            // no separator.
            if (filterStrBuilder.length() > 0) {
               filterStrBuilder.append(",");
            }
            filterStrBuilder.append(String.format("%s==%s", entry.getValue(), entry.getKey()));
         }
         return filterStrBuilder.toString();
      }
      // Reached only when the org list is null or empty.
      return null;
   }
}
