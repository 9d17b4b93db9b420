/*
 * Pages through the cell query and, for each cell name not yet cached, stores a CloudCell entity
 * keyed by that name, queues a metric task after the first collect cycle, and ensures the cell has
 * its own relationship entry. Cells are not added as children of any other entity here, and their
 * entry starts with no children. Any failure is logged and the run ends normally.
 */
package com.galvarex.adapter3.vcloud.collector.resource.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricCollectorTask;
import com.galvarex.adapter3.vcloud.collector.metrics.admin.CloudCellMetricCollector;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceDataCollector;
import com.galvarex.adapter3.vcloud.sdk.QueryRecordType;
import com.galvarex.adapter3.vcloud.vmentity.CloudCell;
import com.vmware.vcloud.api.rest.client.VcdClient;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultCellRecordType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;

//Resource collector for Cloud Cell
public class CloudCellResourceCollector extends ResourceDataCollector {

	public CloudCellResourceCollector(VCloudAdapter vcloudAdapter) {
		super(vcloudAdapter);
	}

	@Override
	public void collect() {
		logger.info("starting Cloud Cell resource collect at " + System.currentTimeMillis());

		try {
			List<QueryResultCellRecordType> records = new ArrayList<QueryResultCellRecordType>();
			// Get the result as a list iterator
			ListIterator<VcdClient.QueryListPage<QueryResultCellRecordType>> queryListPageIterator = adapter
					.getVcloudClient().getQuery(QueryRecordType.CELL.value(), QueryResultCellRecordType.class).execute();

			// Iterate result and append the content of every page to collect all Cloud Cells
			while (queryListPageIterator.hasNext()) {
				// All pages are gathered before processing, so a paging failure leaves no cell
				// handled in this run.
				records.addAll(queryListPageIterator.next().getPage());
			}

			for (QueryResultCellRecordType cellRecordType : records) {
				
				// The cell name serves as its identifier
				String uuid = cellRecordType.getName();

				// Two cells reporting the same name share one cache key, so only the first is
				// stored.
				if (cache.get(uuid) == null) {
					// With no separate display name used, the name also serves as the label.
					String name = uuid;
					CloudCell cloudCell = new CloudCell(adapter.getVCloudId(), uuid, name);
					cache.put(uuid, cloudCell);

					// Get metric for Cloud Cell
					if (!adapter.isFirstCollectCycle()) {
						// The metric collector gets the query record and the new CloudCell entity.
						adapter.getMetricCollectorTasks().add(metricCollectorTaskExecutor.submit(new MetricCollectorTask(
								new CloudCellMetricCollector(adapter, cellRecordType, cloudCell))));
					}
					
					// Update relationship map
					Collection<String> existingChildren = relationshipMap.get(uuid);
					if (existingChildren == null) {
						existingChildren = Collections.synchronizedCollection(new HashSet<String>());
					}					
					// Storing even an empty set makes the cell appear as a key in the relationship
					// map; an existing set is kept as is.
					relationshipMap.put(uuid, existingChildren);
				}
			}
		} catch (Exception e) {
			// Cells handled before a failure stay cached and registered.
			logger.error(e.getMessage(), e);
		}
		logger.info("Completed Cloud Cell resource collect at " + System.currentTimeMillis());		
	}
}
