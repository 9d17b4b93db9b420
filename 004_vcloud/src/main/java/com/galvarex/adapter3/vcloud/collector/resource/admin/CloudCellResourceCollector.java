/*
 * Lists every cell record from the vCloud query across all result pages and records the first
 * cell's version as the adapter's product version. Each cell not yet in the cache becomes a
 * CloudCell entity keyed by its name. A new cell gets a relationship map entry and, outside the
 * first collect cycle, a queued metric collection task. Any exception stops the rest of the pass
 * and is logged.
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

public class CloudCellResourceCollector extends ResourceDataCollector {
	
	/**
	 * CloudCellResourceCollector
	 * 
	 * @param vcloudAdapter
	 */
	public CloudCellResourceCollector(VCloudAdapter vcloudAdapter) {
		super(vcloudAdapter);
	}

	@Override
	public void collect() {
		logger.info("starting Cloud Cell resource collect at " + System.currentTimeMillis());
		try {
			List<QueryResultCellRecordType> cellRecords = new ArrayList<QueryResultCellRecordType>();
			// execute() returns an iterator over result pages. All pages are drained into one list
			// before any record is processed.
			ListIterator<VcdClient.QueryListPage<QueryResultCellRecordType>> queryListPageIterator = adapter.getVcloudClient().getQuery(QueryRecordType.CELL.value(), QueryResultCellRecordType.class).execute();
			while (queryListPageIterator.hasNext()) {
				VcdClient.QueryListPage<QueryResultCellRecordType> page = queryListPageIterator.next();
				cellRecords.addAll(page.getPage());
			}
			
			// With no cells the product version is left as it was. Otherwise the first record of
			// the first page supplies it.
			if (!cellRecords.isEmpty()) {
				adapter.setProductVersion(cellRecords.get(0).getVersion());
			}

			for (QueryResultCellRecordType cellRecord : cellRecords) {
				// Cells are keyed by name rather than by an href ID, and the name is also used as
				// the display name.
				String uuid = cellRecord.getName();
				
				// A cell already in the cache is skipped completely. It gets no new metric task
				// and its relationship entry is not touched.
				if (cache.get(uuid) == null){
					String name = uuid;
					CloudCell cellEntity = new CloudCell(adapter.getVCloudId(), uuid, name);
					cache.put(uuid, cellEntity);
	
					if(!adapter.isFirstCollectCycle()) {
						// Run the metric collector
						adapter.getMetricCollectorTasks().add(metricCollectorTaskExecutor.submit(new MetricCollectorTask(new CloudCellMetricCollector(adapter, cellRecord, cellEntity))));
					}
					// Makes sure the cell has a key in the relationship map even with no children.
					// An existing set is put back unchanged.
					Collection<String> alreayaddedcolletioncheck = relationshipMap.get(uuid);
					if (alreayaddedcolletioncheck == null) {
						alreayaddedcolletioncheck = Collections.synchronizedCollection(new HashSet<String>());
					}
					relationshipMap.put(uuid, alreayaddedcolletioncheck);
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		logger.info("Completed Cloud Cell resource collect at " + System.currentTimeMillis());
	}
	
}
