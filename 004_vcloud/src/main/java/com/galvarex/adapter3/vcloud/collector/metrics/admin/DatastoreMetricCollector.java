/*
 * Builds storage, status and threshold metrics for one datastore query record and stores them in
 * the shared data map under the ID parsed from the record href. A list is built only if none is
 * stored under that ID yet. The superclass receives a null entity, and this class keeps the entity
 * in its own field. Thresholds come from the optional extension datastore object, and everything
 * else comes from the query record.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.VCloudConstants;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricDataCollector;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.IEntity;
import com.galvarex.alive.common.adapter3.MetricData;
import com.galvarex.alive.common.adapter3.MetricData.MetricDataList;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultDatastoreRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.extension.DatastoreType;

public class DatastoreMetricCollector extends MetricDataCollector{

	private DatastoreType vmwDatastore;
	protected IEntity entity;
	
	public DatastoreMetricCollector(VCloudAdapter vcloudAdapter, QueryResultRecordType record, IEntity entity, DatastoreType vmwDatastore){
		// Because the entity passed upward is null, the data key comes from the record href rather
		// than from an entity UUID.
		super(vcloudAdapter, record, null);
		this.entity = entity;
		this.vmwDatastore = vmwDatastore;
	}

	@Override
	public void collect(){
		logger.info("starting Datastore metric collect for " + this.record.getId() + " at " + System.currentTimeMillis());
		
		// The href is parsed once here and again when storing, and both parses must give the same
		// key for the stored-list check to hold.
		MetricDataList metricDataList = data.get(MiscUtils.parseIdFromHref(this.record.getHref()));
		if (null == metricDataList){
			metricDataList = getDatastoreMetric();
			data.put(MiscUtils.parseIdFromHref(this.record.getHref()), metricDataList);
		}
		logger.info("Completed Datastore metric collect for " + this.record.getId() + " at " + System.currentTimeMillis());
	}

	private MetricDataList getDatastoreMetric(){
		QueryResultDatastoreRecordType recordResult = (QueryResultDatastoreRecordType)this.record;
		logger.info("Collecting DataStore Metrics for " + recordResult.getName() );
		String name = recordResult.getName();
		MetricDataList metricDataList = new MetricDataList();
		try{

			long currentTime = System.currentTimeMillis();
			// Each size is unboxed with doubleValue before anything is added, so a null size
			// throws, is caught below, and the record yields an empty list.
			double storageTotal = recordResult.getStorageMB().doubleValue();
			double storageUsed = recordResult.getStorageUsedMB().doubleValue();
			double storageProvisioned = recordResult.getProvisionedStorageMB().doubleValue();
			double storageRequested = recordResult.getRequestedStorageMB().doubleValue();
			// The provider vDC count is widened from int to double, so 3 is stored as 3.0.
			double noProvidervDC = recordResult.getNumberOfProviderVdcs().intValue();
			String dataStoreType = recordResult.getDatastoreType();
			

			// Threshold metrics appear only when the extension datastore was supplied; without it
			// the list starts with the status metric.
			if(null != vmwDatastore) {
				double thresholdYellowGb = vmwDatastore.getThresholdYellowGb();
				double thresholdRedGb = vmwDatastore.getThresholdRedGb();
				metricDataList.add(new MetricData(VCloudConstants.METRIC_THERESHOLD_YELLOW, currentTime, thresholdYellowGb));
				logger.debug("thresholdYellowGb : " + thresholdYellowGb);
				metricDataList.add(new MetricData(VCloudConstants.METRIC_THERESHOLD_RED, currentTime, thresholdRedGb));
				logger.debug("thresholdRedGb : " + thresholdRedGb);
			}			
			// An enabled datastore maps to 1 and a disabled one to 0.
			int status = (recordResult.isIsEnabled())?1:0 ;
			
			metricDataList.add(new MetricData(VCloudConstants.METRIC_OTHERS_STATUS, currentTime, status));
			logger.debug("status : " + status);
			
			metricDataList.add(new MetricData(VCloudConstants.METRIC_NO_PROVIDER_VDC, currentTime, noProvidervDC));
			logger.debug("noProvidervDC : " + noProvidervDC);
			
			// The datastore type is added as a string value, unlike the numeric metrics around it.
			metricDataList.add(new MetricData(VCloudConstants.METRIC_DATASTORE_TYPE, currentTime, dataStoreType));
			logger.debug("dataStoreType : " + dataStoreType);
			
			// Storage values stay in MB as read from the record, while the thresholds above come
			// from the GB getters.
			metricDataList.add(new MetricData(VCloudConstants.METRIC_STORAGE_TOTAL, currentTime, storageTotal));
			logger.debug("storageTotal : " + storageTotal);
			
			metricDataList.add(new MetricData(VCloudConstants.METRIC_STORAGE_USED, currentTime, storageUsed));
			logger.debug("storageUsed : " + storageUsed);
			
			metricDataList.add(new MetricData(VCloudConstants.METRIC_STORAGE_PROVISIONED, currentTime, storageProvisioned));
			logger.debug("storageProvisioned : " + storageProvisioned);
			
			metricDataList.add(new MetricData(VCloudConstants.METRIC_STORAGE_REQUESTED, currentTime, storageRequested));
			logger.debug("storageRequested : " + storageRequested);		

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		logger.info("Number of Metrics found for " + name + " : " + metricDataList.size());
		return metricDataList;
	}
}
