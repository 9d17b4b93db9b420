/*
 * Reports maintenance and task state for one host query record, and availability and readiness
 * from an optional extension host object, stored as one metric list per entity UUID. collect
 * builds the list only when the shared map has none for that UUID.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.VCloudConstants;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricDataCollector;
import com.galvarex.adapter3.vcloud.vmentity.VCloudEntity;
import com.galvarex.alive.common.adapter3.MetricData;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultHostRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.extension.HostType;

import java.util.Map;

import javax.xml.namespace.QName;

public class HostMetricCollector extends MetricDataCollector {
	/**
	 * Optional; when null the available and ready metrics are left out, giving two metrics instead
	 * of four.
	 */
	private HostType vmwHost;

	public HostMetricCollector(VCloudAdapter vcloudAdapter, QueryResultRecordType record, VCloudEntity entity, HostType vmwHost) {
		super(vcloudAdapter, record, entity);
		this.vmwHost = vmwHost;
	}

	@Override
	public void collect() {
		logger.info("starting Host metric collect  for " + record.getId() + " at " + System.currentTimeMillis());

		MetricData.MetricDataList metricDataList = data.get(entity.getUuid());
		if (metricDataList == null) {
			metricDataList = getHostMetricData();
			data.put(entity.getUuid(), metricDataList);
		}

		logger.info("completed Host metric collect  for " + record.getId() + " at " + System.currentTimeMillis());

	}

	private MetricData.MetricDataList getHostMetricData() {

		// The cast is before the try; a record of another type throws out of collect and nothing
		// is stored.
		QueryResultHostRecordType recordResult = (QueryResultHostRecordType) this.record;
		logger.info("Collecting Host Metrics for " + recordResult.getName());
		String name = recordResult.getName();

		MetricData.MetricDataList metricDataList = new MetricData.MetricDataList();
		// One timestamp shared by the metrics inside and after the try.
		long currentTime = System.currentTimeMillis();

		try {

			// Inverted: a host in maintenance mode reports 0, otherwise 1. If this read throws,
			// the catch skips both metrics that follow.
			int isEnabled = recordResult.isIsInMaintenanceMode().booleanValue() ? 0 : 1;
			
			// -1 marks an unknown task status, from an absent attribute or a failure while reading
			// it; "success" in any case gives 1 and other text 0.
			int status=-1;
			
			
			// Host Metrics
			try {
				Map<QName, String> otherAttributes = recordResult.getOtherAttributes();

				// taskStatus
				try {
					String taskStatus = null;
					taskStatus = otherAttributes.get(QName.valueOf("taskStatus"));
					if (taskStatus != null) {

						if (taskStatus.equalsIgnoreCase("success")) {
							status = 1;
						} else {
							status = 0;
						}
					} else {
						logger.debug("TaskStatus is coming null" + taskStatus);
						status=-1;
					}

				} catch (Exception e) {
					logger.error(e.getMessage(), e);
					status=-1;
				}

			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			metricDataList.add(new MetricData(VCloudConstants.METRIC_OTHERS_IS_ENABLED, currentTime, isEnabled));
			logger.debug("isEnabled : " + isEnabled);

			metricDataList.add(new MetricData(VCloudConstants.METRIC_OTHERS_STATUS, currentTime, status));
			logger.debug("status : " + status);

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		
		
		// This block is outside the try, so an exception here propagates out of collect and no
		// list is stored for the entity.
		if( vmwHost != null ) {
			HostType hostResource = vmwHost;
			
			int isAvailable = hostResource.isAvailable() ? 1 : 0;
			int isReady = hostResource.isReady().booleanValue() ? 1 : 0;
			
			metricDataList.add(new MetricData(VCloudConstants.METRIC_OTHERS_AVAILABLE, currentTime, isAvailable));
			logger.debug("isAvailable : " + isAvailable);
			
			metricDataList.add(new MetricData(VCloudConstants.METRIC_OTHERS_READY, currentTime, isReady));
			logger.debug("isReady : " + isReady);
						
		}
		logger.info("Number of Metrics found for " + name + " : " + metricDataList.size());

		return metricDataList;
	}

}
