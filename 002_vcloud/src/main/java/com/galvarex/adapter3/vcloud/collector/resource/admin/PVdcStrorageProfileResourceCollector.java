/*
 * Collects provider VDC storage profiles from the vCloud query. It keeps only profiles whose
 * provider VDC is in the adapter's collected provider VDC id set, so that set must be filled
 * earlier in the cycle. New profiles are cached and, after the first collect cycle, get a metric
 * collector task. Every kept profile is linked as a child of its provider VDC in relationshipMap.
 * Failures are logged and end the pass, keeping entries already made.
 */
package com.galvarex.adapter3.vcloud.collector.resource.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricCollectorTask;
import com.galvarex.adapter3.vcloud.collector.metrics.admin.PVdcStrorageProfileMetricCollector;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceDataCollector;
import com.galvarex.adapter3.vcloud.sdk.QueryRecordType;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.ProviderVDCStorageProfile;
import com.vmware.vcloud.api.rest.client.VcdClient;
import com.vmware.vcloud.api.rest.schema_v1_5.ProviderVdcType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultProviderVdcStorageProfileRecordType;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class PVdcStrorageProfileResourceCollector extends ResourceDataCollector {

	public PVdcStrorageProfileResourceCollector(VCloudAdapter vcloudAdapter) {
		super(vcloudAdapter);	
	}


	@Override
	public void collect() {
		logger.info("starting pvdc storage profile resource collect at " + System.currentTimeMillis());

		try {
			Set<String> collectedvdcIds = adapter.getCollectedProviderVdcIds();
			
			List<QueryResultProviderVdcStorageProfileRecordType> records = new ArrayList<QueryResultProviderVdcStorageProfileRecordType>();
			ListIterator<VcdClient.QueryListPage<QueryResultProviderVdcStorageProfileRecordType>> queryListPageIterator = 
					adapter.getVcloudClient().getQuery(QueryRecordType.PROVIDERVDCSTORAGEPROFILE.value(), QueryResultProviderVdcStorageProfileRecordType.class).execute();
			while (queryListPageIterator.hasNext()) {
				records.addAll(queryListPageIterator.next().getPage());
			}

			for (QueryResultProviderVdcStorageProfileRecordType record : records) {
				
			  String pvdcId = record.getProviderVdc();
			  // One REST fetch per record, to get the provider VDC id in the form used by the
			  // collected id set and by relationshipMap.
			  ProviderVdcType vdc = (ProviderVdcType)adapter.getVcloudClient().getResource(new URI(pvdcId), ProviderVdcType.class);

			  if (!collectedvdcIds.contains(vdc.getId())) {
				  continue;
			  }

			  String uuid = MiscUtils.parseIdFromHref(record.getHref());

			  // Naming, caching and metric scheduling happen only for profiles not yet cached;
			  // links are refreshed every pass.
			  if (cache.get(uuid) == null) {
				  String name = record.getName();
				  // A profile named "*" is shown as "* (Any)"; every other name is kept unchanged.
				  if(name.equalsIgnoreCase("*")) {
					  name = "* (Any)";
				  }
				  ProviderVDCStorageProfile pvdc = new ProviderVDCStorageProfile(adapter.getVCloudId(), uuid, name);
				  cache.put(uuid, pvdc);
				  if (!adapter.isFirstCollectCycle()){
					  adapter.getMetricCollectorTasks().add(metricCollectorTaskExecutor.submit(new MetricCollectorTask(new
							  PVdcStrorageProfileMetricCollector(adapter, record, pvdc))));
				  }
			  }

			  // Gives the profile its own entry, possibly with no children.
			  Collection<String> existingChildren = relationshipMap.get(uuid);

			  if (existingChildren == null) {
				  existingChildren = Collections.synchronizedCollection(new HashSet<String>());
			  }

			  relationshipMap.put(uuid, existingChildren);

			  // The parent is keyed by the fetched provider VDC id, not a parsed href; the HashSet
			  // keeps a repeat add from duplicating the child.
			  existingChildren = relationshipMap.get(vdc.getId());

			  if (existingChildren == null) {
				  existingChildren = Collections.synchronizedCollection(new HashSet<String>());
			  }

			  existingChildren.add(uuid);

			  relationshipMap.put(vdc.getId(), existingChildren);
			}
		} catch (Exception e) {
			// Any failure in the query, in a resource fetch or in the loop ends the pass here.
			logger.error(e.getMessage(), e);
		}
		logger.info("completed pvdc storage profile resource collect at " + System.currentTimeMillis());
	}
}
