/*
 * Builds status metrics for one host query record and stores them in the shared data map under the
 * ID parsed from the record href, building a list only when none is stored there yet. is_enabled
 * is the inverse of maintenance mode. status comes from a taskStatus attribute among the record's
 * extra attributes. When advanced collection is on and an extension host was supplied,
 * availability and readiness flags are appended after these.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.VCloudConstants;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricDataCollector;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.IEntity;
import com.galvarex.alive.common.adapter3.MetricData;
import com.galvarex.alive.common.adapter3.MetricData.MetricDataList;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultHostRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.extension.HostType;

import java.util.Map;

import javax.xml.namespace.QName;

public class HostMetricCollector extends MetricDataCollector{

	private HostType vmwHost;


	/**
	 * The superclass receives a null entity, so the data key is taken from the record href
	 * instead.
	 */
	public HostMetricCollector(VCloudAdapter vcloudAdapter, QueryResultRecordType record, IEntity entity, HostType host){
		super(vcloudAdapter, record, null);
		this.vmwHost = host;
	}
	
	@Override
	public void collect(){
		logger.info("starting Host metric collect  for " + this.record.getId() + " at " + System.currentTimeMillis());
		String entityUUID = MiscUtils.parseIdFromHref(this.record.getHref());
		
		MetricDataList metricDataList = data.get(entityUUID);
		if (null == metricDataList){
			metricDataList = getHostMetricData();
			data.put(entityUUID, metricDataList);
		}
		logger.info("starting Host metric collect  for " + this.record.getId() + " at " + System.currentTimeMillis());
	}

	private MetricDataList getHostMetricData(){
		QueryResultHostRecordType recordResult = (QueryResultHostRecordType)this.record;
		logger.info("Collecting Host Metrics for " + recordResult.getName() );
		String name = recordResult.getName();
		MetricDataList metricDataList = new MetricDataList();
		long currentTime = System.currentTimeMillis();
		try{
			// Maintenance mode gives 0, and any other state gives 1.
			int isEnabled = (recordResult.isIsInMaintenanceMode())?0:1;
			// -1 marks an unknown task status and stays in place if the attribute lookup fails.
			int status = -1;
			try {
				Map<QName, String> otherAttributes = recordResult.getOtherAttributes();
				try {
					String taskStatus = null;					
					 // QName.valueOf with a bare name gives a QName with no namespace, so only an
					 // unqualified taskStatus attribute matches.
					 taskStatus = otherAttributes.get(QName.valueOf("taskStatus"));
					if (null != taskStatus) {
						// The comparison ignores case, so "SUCCESS" gives 1 and a value such as
						// "error" gives 0.
						if (taskStatus.equalsIgnoreCase("success")) {
							status = 1;
						} else {
							status = 0;
						}
					}else{
						logger.debug("TaskStatus is coming null" + taskStatus);
						status = -1;
					}
				}catch(Exception e) {
					logger.error(e.getMessage(), e);
					status = -1;
				}
					
			}catch(Exception e) {
				logger.error(e.getMessage(), e);
			}
			
			// The metric keys are built inline here, while the advanced metrics below use
			// constants.
			metricDataList.add(new MetricData(new MetricKey(true, new String[]{"others", "is_enabled"}), currentTime, isEnabled));
			logger.debug("isEnabled : " + isEnabled );
			
			metricDataList.add(new MetricData(new MetricKey(true, new String[]{"others", "status"}), currentTime, status));
			logger.debug("status : " + status );
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		
		// Advanced metrics need the adapter-info flag, the adapter switch and a non-null host all
		// at once; otherwise the list holds at most the two base metrics.
		if(adapter.getAdapterInfo().advancedMetricsCollectionEnabled) {
			if(adapter.isCollectAdvancedMetrics() && vmwHost != null) {
				HostType hostResource = vmwHost;
				int isAvailable = hostResource.isAvailable() ? 1 : 0 ;
				int isReady = hostResource.isReady() ? 1 : 0 ;
				metricDataList.add(new MetricData(VCloudConstants.METRIC_OTHERS_AVAILABLE, currentTime, isAvailable));
				logger.debug("isAvailable : " + isAvailable);
				
				metricDataList.add(new MetricData(VCloudConstants.METRIC_OTHERS_READY, currentTime, isReady));
				logger.debug("isReady : " + isReady );
				
			}
		}
		
		logger.info("Number of Metrics found for " + name + " : " + metricDataList.size());
		return metricDataList;
	}
}
