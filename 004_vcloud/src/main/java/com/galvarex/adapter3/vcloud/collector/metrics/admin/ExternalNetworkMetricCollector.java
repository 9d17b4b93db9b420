package com.galvarex.adapter3.vcloud.collector.metrics.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.VCloudConstants;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricDataCollector;
import com.galvarex.adapter3.vcloud.collector.metrics.async.impl.ExternalNetworkMetadataCollector;
import com.galvarex.adapter3.vcloud.vmentity.VCloudEntity;
import com.galvarex.alive.common.adapter3.MetricData;
import com.galvarex.alive.common.adapter3.MetricData.MetricDataList;
import com.vmware.vcloud.rest.openapi.model.ExternalNetwork;

/**
 * Collects IP totals and realization status for one external network from the OpenAPI model, and
 * may queue async metadata collection.
 */
public class ExternalNetworkMetricCollector extends MetricDataCollector{
	
	private ExternalNetwork externalNetworkRecord;
	public ExternalNetworkMetricCollector(VCloudAdapter vcloudAdapter, ExternalNetwork externalNetwork, VCloudEntity entity){
		// There is no query record. The ExternalNetwork object is the only data source.
		super(vcloudAdapter, null, entity);
		this.externalNetworkRecord = externalNetwork;
	}

	@Override
	public void collect(){
		logger.info("starting External Network metric collect  for " + this.externalNetworkRecord.getId() + " at " + System.currentTimeMillis());
		
		MetricDataList metricDataList = data.get(entity.getUuid());
		if (null == metricDataList){
			metricDataList = getExternalNetworkMetrics();
			data.put(entity.getUuid(), metricDataList);
		}
	
		logger.info("completed External Network metric collect  for " + this.externalNetworkRecord.getId() + " at " + System.currentTimeMillis());
	}
	
	private MetricDataList getExternalNetworkMetrics(){
		logger.info("Collecting External Network Metrics for " + externalNetworkRecord.getName());
		String name = externalNetworkRecord.getName();
		MetricDataList metricDataList = new MetricDataList();
		try{
			long currentTime = System.currentTimeMillis();
			double numberOfIps = 0;
			double numberOfIpsUsed = 0;
			int status = 0;
			// Each field is read in its own try, so one failure still lets all three metrics be
			// added. A null count becomes 0.
			try {
				numberOfIps = externalNetworkRecord.getTotalIpCount() != null ? externalNetworkRecord.getTotalIpCount().doubleValue() : 0;
			} catch(Exception e) {
				logger.error(e.getMessage(), e);
			} 
			try {
				numberOfIpsUsed = externalNetworkRecord.getUsedIpCount() !=null ? externalNetworkRecord.getUsedIpCount().doubleValue() : 0;
	        }catch(Exception e) {
	        	logger.error(e.getMessage(), e);
	        }
			
			try {
				// Only REALIZED, in any case, gives 1. Any other status, or a failed read, leaves
				// 0.
				String statusString = externalNetworkRecord.getStatus().name();
				if (null != statusString) {
					status = (statusString.equalsIgnoreCase("REALIZED")) ? 1 : 0;
				}else{
					logger.debug("The taskStatus is coming null");
				}
			}catch(Exception e) {
				logger.error(e.getMessage(), e);
			}
			metricDataList.add(new MetricData(VCloudConstants.METRIC_NETWORK_NUMBER_OF_IP_TOTAL, currentTime, numberOfIps));
			logger.debug("numberOfIps : " + numberOfIps );
			
			metricDataList.add(new MetricData(VCloudConstants.METRIC_NETWORK_NUMBER_OF_IP_USED, currentTime, numberOfIpsUsed));
			logger.debug("numberOfIpsUsed : " + numberOfIpsUsed );
			
			metricDataList.add(new MetricData(VCloudConstants.METRIC_OTHERS_STATUS, currentTime, status));
			logger.debug("status : " + status );
			
			if(null != externalNetworkRecord) {
				try{
					// Metadata is queued for async collection only when both the adapter switch
					// and the adapter info flag are on. A failure to queue is logged and keeps the
					// metrics already added.
					if(adapter.isCollectMetadata() && adapter.getAdapterInfo().metadataCollectionEnabled) {
						logger.debug("Collecting metadata for external network:" + externalNetworkRecord.getId());
						adapter.getAsyncMetricProcessor().add(new ExternalNetworkMetadataCollector(adapter, externalNetworkRecord,entity));
					}
				} catch(Exception e) {
					logger.error(e.getMessage(), e);
				} 
			}
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		logger.info("Number of Metrics found for " + name + " : " + metricDataList.size());
		return metricDataList;
	}  
}
