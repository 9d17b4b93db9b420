/*
 * Derives IP pool usage and task status for one external network query record from its untyped
 * extra attributes, and stores the three metrics once per entity UUID in the shared map. When an
 * extension network object was supplied and metadata collection is enabled, it also queues an
 * asynchronous metadata job, which adds nothing to the returned list.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.VCloudConstants;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricDataCollector;
import com.galvarex.adapter3.vcloud.collector.metrics.async.impl.ExternalNetworkMetadataCollector;
import com.galvarex.adapter3.vcloud.vmentity.VCloudEntity;
import com.galvarex.alive.common.adapter3.MetricData;
import com.vmware.vcloud.api.rest.schema_v1_5.ExternalNetworkType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultNetworkRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;

import java.util.Map;

import javax.xml.namespace.QName;

public class ExternalNetworkMetricCollector extends MetricDataCollector {
	/**
	 * Optional; it only decides whether metadata is queued and is not read for any metric here.
	 */
	private ExternalNetworkType externalNetwork;
	
	public ExternalNetworkMetricCollector(VCloudAdapter vcloudAdapter, QueryResultRecordType record, VCloudEntity entity, ExternalNetworkType externalNetwork) {
		super(vcloudAdapter, record, entity);
		
		this.externalNetwork=externalNetwork;
	}

	@Override
	public void collect() {
		logger.info("starting External Network metric collect  for " + record.getId() + " at " + System.currentTimeMillis());

		MetricData.MetricDataList metricDataList = data.get(entity.getUuid());
		if (metricDataList == null) {
			metricDataList = getExternalNetworkMetrics();
			data.put(entity.getUuid(), metricDataList);
		}

		logger.info("completed External Network metric collect  for " + record.getId() + " at " + System.currentTimeMillis());
	}

	private MetricData.MetricDataList getExternalNetworkMetrics() {


		// The cast is outside the try, so a record of another type throws out of collect and
		// nothing is stored.
		QueryResultNetworkRecordType record = (QueryResultNetworkRecordType) this.record;
		logger.info("Collecting External Network Metrics for " + record.getName());
		String name = record.getName();

		MetricData.MetricDataList metricDataList = new MetricData.MetricDataList();

		try {
			long currentTime = System.currentTimeMillis();

			// Defaults that are sent when an attribute is missing or unparseable, so all three
			// metrics are still added on bad input.
			double numberOfIps=0;
			double numberOfIpsUsed=0;

			int status=0;
			
			// External Network Metrics
			try{
				Map<QName, String> otherAttributes = record.getOtherAttributes();

				// numberOfIps
				try{
					// A missing attribute makes parseInt throw NumberFormatException, which is
					// logged and leaves 0; a value of "250" becomes 250.0.
					numberOfIps = Integer.parseInt(otherAttributes.get(QName.valueOf("numberOfIps")));
				}catch(Exception e){
					logger.error(e.getMessage(), e);
				}

				// numberOfUsedIps
				try{
					numberOfIpsUsed = Integer.parseInt(otherAttributes.get(QName.valueOf("numberOfUsedIps")));
				}catch(Exception e){
					logger.error(e.getMessage(), e);
				}

				// taskStatus
				try{
					
					String statusString=otherAttributes.get(QName.valueOf("taskStatus"));
					if(statusString!=null){
						// Case-insensitive match: "SUCCESS" or "success" gives 1, any other text
						// gives 0, and an absent attribute also leaves 0.
						status= statusString.equalsIgnoreCase("success")? 1:0;						
					}else{
						logger.debug("The taskStatus is coming null");
					}
				

				}catch(Exception e){
					logger.error(e.getMessage(), e);
				}

			}catch(Exception e){
				logger.error(e.getMessage(), e);
			}
			
			// Try to get external network metadata
            if( externalNetwork != null ) {
                try {
                    // Both switches must be on; a failure while queueing is caught here so the IP
                    // and status metrics are still added.
                    if( adapter.isCollectMetadata() && adapter.getAdapterInfo().metadataCollectionEnabled ) {
                            logger.debug("Collecting metadata for external network:" + record.getId());
                            adapter.getAsyncMetricProcessor().add(new ExternalNetworkMetadataCollector(adapter, record, entity, externalNetwork));
                    }
                } catch( Exception ex ) {
                    logger.error(ex.getMessage(), ex);
                }
            }


			// Added after the queueing step, always in the order total, used, status.
			metricDataList.add(new MetricData(VCloudConstants.METRIC_NETWORK_NUMBER_OF_IP_TOTAL, currentTime, numberOfIps));
			logger.debug("numberOfIps : " + numberOfIps);
			
			metricDataList.add(new MetricData(VCloudConstants.METRIC_NETWORK_NUMBER_OF_IP_USED, currentTime, numberOfIpsUsed));
			logger.debug("numberOfIpsUsed : " + numberOfIpsUsed);
			
			metricDataList.add(new MetricData(VCloudConstants.METRIC_OTHERS_STATUS, currentTime, status));
			logger.debug("status : " + status);

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		logger.info("Number of Metrics found for " + name + " : " + metricDataList.size());

		return metricDataList;
	}
}
