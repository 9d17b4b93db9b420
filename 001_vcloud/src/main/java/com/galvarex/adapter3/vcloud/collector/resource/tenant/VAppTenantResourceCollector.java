/*
 * Collects the vApps visible to a tenant credential into the cache and records each new vApp id in
 * the adapter's collected set, which the VM collectors use as a filter. Each new vApp is listed
 * under its vdc in relationshipMap. A metric task is submitted for it, except on the adapter's
 * first collect cycle. Collection stops once the adapter's vApp id set reaches the configured
 * limit.
 */
package com.galvarex.adapter3.vcloud.collector.resource.tenant;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricCollectorTask;
import com.galvarex.adapter3.vcloud.collector.metrics.tenant.VAppTenantMetricCollector;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceDataCollector;
import com.galvarex.adapter3.vcloud.sdk.QueryRecordType;
import com.galvarex.adapter3.vcloud.sdk.VappStatus;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.VApp;
import com.vmware.vcloud.api.rest.client.VcdClient;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultVAppRecordType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class VAppTenantResourceCollector extends ResourceDataCollector
{
	public VAppTenantResourceCollector(VCloudAdapter vcloudAdapter)
	{
		super(vcloudAdapter);
	}

	@Override
	public void collect()
	{
		logger.info("starting VApp resource collect for Org Tenant Credential at " + System.currentTimeMillis());

		try
		{
			// only vapps under the collected vdcs will be collected
			Set<String> collectedVDCIds = adapter.getCollectedOrgVdcIds();

			List<QueryResultVAppRecordType> records = new ArrayList<QueryResultVAppRecordType>();

			// The query uses the client's default page size, and all pages are drained before any
			// filtering happens.
			ListIterator<VcdClient.QueryListPage<QueryResultVAppRecordType>> queryListPageIterator =
				 adapter.getVcloudClient().getQuery(QueryRecordType.VAPP.value(),
							 QueryResultVAppRecordType.class).execute();

			while (queryListPageIterator.hasNext())
			{
				records.addAll(queryListPageIterator.next().getPage());
			}

			for (QueryResultVAppRecordType record : records)
			{
				String vdcId = MiscUtils.parseIdFromHref(record.getVdc());
				if (!collectedVDCIds.contains(vdcId)) continue;

				String uuid = MiscUtils.parseIdFromHref(record.getHref());
				// Already cached vApps are skipped, but they still reach the limit check below.
				if (cache.get(uuid) == null)
				{
					adapter.getCollectedVappIds().add(uuid);
					VApp vapp = new VApp(adapter.getVCloudId(), uuid, record.getName());
					// valueOf throws when the status string is null or names no VappStatus
					// constant. The outer catch then ends the loop for all remaining records.
					vapp.setStatus(VappStatus.valueOf(record.getStatus()));
					cache.put(uuid, vapp);

					// Metric tasks are held back during the first collect cycle.
					if (!adapter.isFirstCollectCycle()) {
						adapter.getMetricCollectorTasks().add(metricCollectorTaskExecutor.submit(new MetricCollectorTask(new VAppTenantMetricCollector(adapter, record, vapp))));
					}

					// This is get-or-create of a synchronized set of vApp ids for each vdc id.
					Collection<String> existingChildren = relationshipMap.get(vdcId);
					if (existingChildren == null)
						existingChildren = Collections.synchronizedCollection(new HashSet<String>());
					existingChildren.add(uuid);
					relationshipMap.put(vdcId, existingChildren);
				}

				// stop once the configured vapp limit is reached
				if (adapter.getCollectedVappIds().size() >= adapter.getAdapterInfo().vappLimit.intValue())
				{
					// The check counts the adapter's whole vApp id set, not only this run's
					// additions. With a limit of 100, the loop ends as soon as the set holds 100
					// ids.
					break;
				}
			}
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
		}

		logger.info("Completed VApp resource collect for Org Tenant Credential at " + System.currentTimeMillis());
	}
}
