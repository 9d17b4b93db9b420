/*
 * Builds the metric list for one network pool query record: the used and total backing counts, a
 * 0/1 status and a readable pool type, all stamped with one timestamp. collect() computes the list
 * only when the inherited data map has no entry for the entity's UUID, so a later call for the
 * same UUID keeps the first list. A value that cannot be read is logged and falls back to 0.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.VCloudConstants;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricDataCollector;
import com.galvarex.adapter3.vcloud.vmentity.VCloudEntity;
import com.galvarex.alive.common.adapter3.MetricData;
import com.galvarex.alive.common.adapter3.MetricData.MetricDataList;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultNetworkPoolRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;

import java.util.Map;

import javax.xml.namespace.QName;

public class NetworkPoolMetricCollector extends MetricDataCollector {

	public NetworkPoolMetricCollector(VCloudAdapter vcloudAdapter, QueryResultRecordType record, VCloudEntity entity) {
		super(vcloudAdapter, record, entity);
	}

	@Override
	public void collect() {
		logger.info("starting NetworkPool metric collect for " + record.getId() + " at " + System.currentTimeMillis());

		// The map is keyed by entity UUID; when an entry already exists it is left as is and the
		// query record is not read at all.
		MetricDataList metricDataList = data.get(entity.getUuid());
		if (metricDataList == null) {
			metricDataList = getNetworkPoolMetricData();
			data.put(entity.getUuid(), metricDataList);
		}

		logger.info("completed NetworkPool metric collect for " + record.getId() + " at " + System.currentTimeMillis());
	}

	private MetricDataList getNetworkPoolMetricData() {

		// The cast expects the collector to have been built with a network pool record; any other
		// record type throws ClassCastException here, outside every try block, so it reaches the
		// caller of collect().
		QueryResultNetworkPoolRecordType recordResult = (QueryResultNetworkPoolRecordType) record;
		logger.info("Collecting Network Pool Metrics for " + recordResult.getName());
		
		String name 				= recordResult.getName();
		MetricDataList metricDataList 		= new MetricDataList();

		try {
			long currentTime = System.currentTimeMillis();
			double used 				= 0;
			double total 				= 0;
			int status  				= 0;
			// Pool type codes 0 to 3 map to display names; any other code is reported as its own
			// number, e.g. 7 becomes "7".
			int type_value  			= recordResult.getNetworkPoolType();
			String type  				= "";
			switch (type_value) {
				case 0	: type = "VLAN"; break;
				case 1	: type = "Cloud Network Interface"; break;
				case 2	: type = "Port Group"; break;
				case 3	: type = "VXLAN"; break;
				default	: type = String.valueOf(type_value);
			}

			// Calculate numbers
			try {
				// The counts come from the record's untyped extra attributes, not typed getters.
				// Each is parsed in its own try, so one missing or malformed attribute leaves only
				// that value at 0; Integer.parseInt throws on null, so an absent attribute is
				// logged as an error.
				Map<QName, String> otherAttributes = recordResult.getOtherAttributes();
				
				try {
					used = Integer.parseInt(otherAttributes.get(QName.valueOf("numberOfUsed")));
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
				
				try {
					total = Integer.parseInt(otherAttributes.get(QName.valueOf("numberOfBacking")));
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
				
				try {
					String statusString = otherAttributes.get(QName.valueOf("taskStatus"));
					// Status is 1 when the task status attribute is absent or equals "success" in
					// any letter case, and 0 otherwise, e.g. "error" gives 0.
					status = (statusString == null || statusString.equalsIgnoreCase("success")) ? 1 : 0;
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			
			// Add metrics to MetricDataList
			metricDataList.add(new MetricData(VCloudConstants.METRIC_NETWORK_NUMBER_OF_IP_USED, currentTime, used));
			logger.debug("used : " + used);
			
			metricDataList.add(new MetricData(VCloudConstants.METRIC_NETWORK_NUMBER_OF_IP_TOTAL, currentTime, total));
			logger.debug("total : " + total);
			
			metricDataList.add(new MetricData(VCloudConstants.METRIC_OTHERS_STATUS, currentTime, status));
			logger.debug("status : " + status);
			
			metricDataList.add(new MetricData(VCloudConstants.METRIC_OTHERS_TYPE, currentTime, type));
			logger.debug("type : " + type);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		logger.info("Number of Metrics found for " + name + " : " + metricDataList.size());

		return metricDataList;
	}
}
