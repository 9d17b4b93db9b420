/*
 * Turns one cloud cell query record into a single status metric and stores the list in the shared
 * map under the entity UUID, computing it only when no list is stored for that UUID yet.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.VCloudConstants;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricDataCollector;
import com.galvarex.adapter3.vcloud.vmentity.VCloudEntity;
import com.galvarex.alive.common.adapter3.MetricData;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultCellRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;

public class CloudCellMetricCollector extends MetricDataCollector {

	public CloudCellMetricCollector(VCloudAdapter vcloudAdapter, QueryResultRecordType record, VCloudEntity entity) {
		super(vcloudAdapter, record, entity);
	}

	@Override
	public void collect() {
		logger.info("starting Cloud Cell metric collect for " + entity.getUuid() + " at "
				+ System.currentTimeMillis());

		MetricData.MetricDataList metricDataList = data.get(entity.getUuid());
		if (metricDataList == null) {
			metricDataList = getCloudCellMetricData();
			
			data.put(entity.getUuid(), metricDataList);
		}

		logger.info("completed Cloud Cell metric collect for " + entity.getUuid() + " at "
				+ System.currentTimeMillis());
	}

	private MetricData.MetricDataList getCloudCellMetricData() {

		// The cast sits outside the try, so a record of another type throws out of collect and
		// nothing is stored for the entity.
		QueryResultCellRecordType record = (QueryResultCellRecordType) this.record;

		MetricData.MetricDataList metricDataList = new MetricData.MetricDataList();

		try {
			long currentTime = System.currentTimeMillis();
			// The active flag is passed through unchanged as the status value; if reading it
			// fails, the catch leaves the list empty, and that empty list is still stored.
			int status = record.getIsActive();
			
			metricDataList.add(new MetricData(VCloudConstants.METRIC_OTHERS_STATUS, currentTime, status));
			logger.debug("status : " + status);
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		logger.info("Number of Metrics found for " + entity.getName() + " : " + metricDataList.size());

		return metricDataList;
	}
}
