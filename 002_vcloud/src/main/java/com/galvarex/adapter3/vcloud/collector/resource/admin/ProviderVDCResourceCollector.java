/*
 * Collects provider VDC records, optionally narrowed by a name filter built from the adapter's
 * configured provider VDC list. Each provider VDC not yet cached is added to the adapter's
 * collected provider VDC id set, which later collectors check before linking to it. It is also
 * cached under a name where "*" becomes "* (Any)" and given an empty child set in relationshipMap.
 * Then a ProviderVdcRelationshipCollector task is submitted for it. Records already cached are
 * skipped entirely, so no second task is submitted for them. Failures are logged and end the pass.
 */
package com.galvarex.adapter3.vcloud.collector.resource.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.relationship.admin.ProviderVdcRelationshipCollector;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceCollectorTask;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceDataCollector;
import com.galvarex.adapter3.vcloud.sdk.QueryRecordType;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.ProviderVDC;
import com.vmware.vcloud.api.rest.client.VcdClient;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultVMWProviderVdcRecordType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class ProviderVDCResourceCollector extends ResourceDataCollector {

  public ProviderVDCResourceCollector(VCloudAdapter vcloudAdapter) {
    super(vcloudAdapter);	
  }


  @Override
  public void collect() {
    logger.info("starting pvdc resource collect at " + System.currentTimeMillis());

    try {
      List<QueryResultVMWProviderVdcRecordType> records = new ArrayList<QueryResultVMWProviderVdcRecordType>();
      // getFilter may return null, in which case no name filter is built.
      ListIterator<VcdClient.QueryListPage<QueryResultVMWProviderVdcRecordType>> queryListPageIterator = 
          adapter.getVcloudClient().getQuery(QueryRecordType.PROVIDERVDC.value(), QueryResultVMWProviderVdcRecordType.class).setFilter(getFilter()).execute();

      while (queryListPageIterator.hasNext()) {
        records.addAll(queryListPageIterator.next().getPage());
      }
      for (QueryResultVMWProviderVdcRecordType record : records) {
        String uuid = MiscUtils.parseIdFromHref(record.getHref());

        if (cache.get(uuid) == null) {
          // Only newly seen provider VDCs are added to the shared id set.
          adapter.getCollectedProviderVdcIds().add(uuid);
          String name = record.getName();
          if(name.equalsIgnoreCase("*")) {
            name = "* (Any)";
          }
          ProviderVDC pvdc = new ProviderVDC(adapter.getVCloudId(), uuid, name);
          cache.put(uuid, pvdc);

          Collection<String> existingPvdcChildren = relationshipMap.get(uuid);

          if (existingPvdcChildren == null) {
            existingPvdcChildren = Collections.synchronizedCollection(new HashSet<String>());
          }

          // Registers the provider VDC as a key with an empty child set; children are added by
          // other collectors.
          relationshipMap.put(uuid, existingPvdcChildren);

          // Submitted once per newly cached provider VDC, regardless of the first-cycle flag.
          adapter.getRelationshipCollectorTasks().add(relationshipCollectorTaskExecutor.submit(new
            ResourceCollectorTask(new ProviderVdcRelationshipCollector(adapter, record, pvdc))));
        }
      }
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
    }
    logger.info("completed pvdc resource collect at " + System.currentTimeMillis());
  }

  /**
   * Builds a query filter of OR-joined name terms from the ';'-separated provider VDC list. For
   * example, "gold;silver" gives "name==gold,name==silver", in either order. Returns null when the
   * provider VDC list is null or empty.
   */
  private String getFilter() {
    String pvdcFilterList = adapter.getAdapterInfo().pvdcFilterList;
    String orgFilterList = adapter.getAdapterInfo().orgFilterList;
    // give up if pvdc filter list is empty but org filter list is not empty.
    // in this case, collect everything.
    if(orgFilterList != null && !orgFilterList.isEmpty() && ((pvdcFilterList == null) || pvdcFilterList.isEmpty())) {
      return null;
    }
    if(pvdcFilterList != null && !pvdcFilterList.isEmpty()) {
      // String.split drops trailing empty strings, so "gold;" yields just "gold".
      String[] pvdcArray = pvdcFilterList.split(";");
      // Keyed by name so duplicates collapse; "gold;gold" yields a single "name==gold". Term order
      // follows HashMap iteration, not input order.
      Map<String, String> filters = new HashMap<String, String> ();
      for(String pvdcName: pvdcArray) {
        filters.put(pvdcName, "name");
      }
      StringBuilder filterStrBuilder = new StringBuilder();
      for (Map.Entry<String, String> entry : filters.entrySet()) {
        // A comma goes between terms only, never before the first.
        if(filterStrBuilder.length() > 0) filterStrBuilder.append(",");
        filterStrBuilder.append(String.format("%s==%s", entry.getValue(), entry.getKey()));
      }
      return filterStrBuilder.toString();
    }
    return null;
  }
}
