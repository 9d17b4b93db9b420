/*
 * Builds metrics for one org vDC network from an OpenAPI VdcNetwork model and stores them in the
 * shared data map under the entity UUID, building a list only when none is stored there yet.
 * Status and type are added as enum names and only when present. Used and total IP counts are
 * always added, defaulting to 0 when missing.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.VCloudConstants;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricDataCollector;
import com.galvarex.adapter3.vcloud.vmentity.VCloudEntity;
import com.galvarex.alive.common.adapter3.MetricData;
import com.galvarex.alive.common.adapter3.MetricData.MetricDataList;
import com.vmware.vcloud.rest.openapi.model.VdcNetwork;

public class OrgVdcNetworkMetricCollector extends MetricDataCollector{
	
	private final VdcNetwork vdcNetworkRecord;
	public OrgVdcNetworkMetricCollector(VCloudAdapter vcloudAdapter, VdcNetwork record, VCloudEntity entity){
		// No query record is passed up, so the inherited record is null; every value is read from
		// the network model instead.
		super(vcloudAdapter, null, entity);
		this.vdcNetworkRecord = record;
	}
	
	@Override
	public void collect() {
		logger.info("starting org vdc network metric collect for " + this.vdcNetworkRecord.getId() + " at " + System.currentTimeMillis());
		
		MetricDataList metricDataList = this.data.get(entity.getUuid());
		if (null == metricDataList){
			metricDataList = getOrgVDCNetworkMetricData();
			this.data.put(entity.getUuid(), metricDataList);
		}
		logger.info("completed org vdc network metric collect for " + this.vdcNetworkRecord.getId() + " at " + System.currentTimeMillis());
	}

	private MetricDataList getOrgVDCNetworkMetricData() {
		logger.info("Collecting Org VDC Network Metrics for " + vdcNetworkRecord.getName());
		String name = vdcNetworkRecord.getName();
		MetricDataList metricDataList = new MetricDataList();
		long currentTime = System.currentTimeMillis();
		try{
			// Enums are stored by name(), so these metrics carry string values, not numbers.
			String status = vdcNetworkRecord.getStatus() != null ? vdcNetworkRecord.getStatus().name() : null;
			String type = vdcNetworkRecord.getNetworkType() != null ? vdcNetworkRecord.getNetworkType().name() : null;
			// Missing counts become 0, so a network that reports no counts still yields 0.0 used
			// and 0.0 total rather than skipping those metrics.
			double used = vdcNetworkRecord.getUsedIpCount() != null ? vdcNetworkRecord.getUsedIpCount().intValue() : 0;
			double total = vdcNetworkRecord.getTotalIpCount() != null ? vdcNetworkRecord.getTotalIpCount().intValue() : 0;
			
			logger.debug("status : " + status);
			// A null status or type adds no metric, so with both absent the list holds only the
			// two IP-count metrics.
			if(null != status) metricDataList.add(new MetricData(VCloudConstants.METRIC_OTHERS_STATUS, currentTime, status));
			
			logger.debug("type : " + type);
			if(null != type) metricDataList.add(new MetricData(VCloudConstants.METRIC_OTHERS_TYPE, currentTime, type));
			
			metricDataList.add(new MetricData(VCloudConstants.METRIC_NETWORK_NUMBER_OF_IP_USED, currentTime, used));
			logger.debug("used : " + used);
						
			metricDataList.add(new MetricData(VCloudConstants.METRIC_NETWORK_NUMBER_OF_IP_TOTAL, currentTime, total));
			logger.debug("total : " + total);

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		logger.info("Number of Metrics found for " + name + " : " + metricDataList.size());
		return metricDataList;
	}
}
