/*
 * Produces a single busy metric for a vApp network record and caches it in the shared `data` map
 * under the entity's UUID. The list is computed only when that UUID has no entry yet. The record
 * is cast to the admin vApp network record type before use. Timing around the collection is
 * written to the debug log.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.VCloudConstants;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricDataCollector;
import com.galvarex.adapter3.vcloud.vmentity.VCloudEntity;
import com.galvarex.alive.common.adapter3.MetricData;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminVAppNetworkRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;

public class VappNetworkMetricCollector extends MetricDataCollector {

	public VappNetworkMetricCollector(VCloudAdapter vcloudAdapter, QueryResultRecordType record, VCloudEntity entity) {
		super(vcloudAdapter, record, entity);
	}

	@Override
	public void collect() {
		logger.info("starting vapp network metric collect for " + record.getId() + " at " +
				System.currentTimeMillis());
		MetricData.MetricDataList metricDataList = data.get(entity.getUuid());
		if(metricDataList==null) {
			metricDataList = getVappNetworkMetricData();
			data.put(entity.getUuid(),metricDataList);
		}
		logger.info("completed vapp network metric collect for " + record.getId() + " at " +
				System.currentTimeMillis());
	}

	private MetricData.MetricDataList getVappNetworkMetricData() {
		// The cast assumes the constructor was given a `QueryResultAdminVAppNetworkRecordType`,
		// even though its declared parameter type is the wider `QueryResultRecordType`.
		QueryResultAdminVAppNetworkRecordType record = (QueryResultAdminVAppNetworkRecordType) this.record;
		String name = record.getName();
		logger.info("Collecting VAPP Network Metrics for Tenant Org Credential "+name);
		// `startTime` serves both as the metric timestamp and as the start of the elapsed-time
		// measurement logged below.
		long startTime = System.currentTimeMillis();
		MetricData.MetricDataList metricDataList = new  MetricData.MetricDataList();
		Boolean isBusy = record.isIsBusy();
		// Busy is sent as a double, 1.0 for true and 0.0 for false, whereas the vCenter collector
		// sends 1 or 0 as int.
		metricDataList.add(new MetricData(VCloudConstants.METRIC_OTHERS_BUSY, startTime,isBusy.booleanValue()?1.0:0.0));
		logger.info("Number of Metrics found for "+name+" : "+metricDataList.size());
		long endTime = System.currentTimeMillis();
		// The elapsed time covers only building this one-metric list.
		logger.debug("Total time taken to collect Metadata for vApp: "+(endTime -startTime)+"ms");
		return metricDataList;
	}
}
