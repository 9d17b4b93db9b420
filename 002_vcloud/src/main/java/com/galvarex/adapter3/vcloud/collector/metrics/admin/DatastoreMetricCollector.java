/*
 * Reads capacity and state figures from one datastore query record, plus alarm thresholds from an
 * optional extension datastore object, and stores them as one metric list per entity UUID. collect
 * computes the list only when the shared map has none for that UUID; getDatastoreMetric reads
 * every storage figure first and adds metrics afterwards, in a fixed order, all stamped with one
 * timestamp.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.VCloudConstants;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricDataCollector;
import com.galvarex.adapter3.vcloud.vmentity.VCloudEntity;
import com.galvarex.alive.common.adapter3.MetricData;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultDatastoreRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.extension.DatastoreType;

public class DatastoreMetricCollector extends MetricDataCollector {
	/**
	 * Optional; when null the two threshold metrics are left out and the other seven are still
	 * sent.
	 */
	private DatastoreType vmwDatastore;

	public DatastoreMetricCollector(VCloudAdapter vcloudAdapter, QueryResultRecordType record, VCloudEntity entity, DatastoreType vmwDatastore) {
		super(vcloudAdapter, record, entity);
		this.vmwDatastore = vmwDatastore;
	}

	@Override
	public void collect() {
		logger.info("starting Datastore metric collect for " + record.getId() + " at " + System.currentTimeMillis());

		MetricData.MetricDataList metricDataList = data.get(entity.getUuid());
		if (metricDataList == null) {
			metricDataList = getDatastoreMetric();
			data.put(entity.getUuid(), metricDataList);
		}

		logger.info("Completed Datastore metric collect for " + record.getId() + " at " + System.currentTimeMillis());
	}

	private MetricData.MetricDataList getDatastoreMetric() {

		// The cast is outside the try, so a record of another type throws out of collect and no
		// list is stored.
		QueryResultDatastoreRecordType recordResult = (QueryResultDatastoreRecordType) this.record;
		logger.info("Collecting DataStore Metrics for " + recordResult.getName());
		String name = recordResult.getName();

		MetricData.MetricDataList metricDataList = new MetricData.MetricDataList();

		try {
			long currentTime = System.currentTimeMillis();

			// All five figures are read before anything is added, so if any getter returns null
			// the unboxing throws, the catch logs it and an empty list is returned and stored.
			double storageTotal = recordResult.getStorageMB().doubleValue();
			double storageUsed = recordResult.getStorageUsedMB().doubleValue();
			double storageProvisioned = recordResult.getProvisionedStorageMB().doubleValue();
			double storageRequested = recordResult.getRequestedStorageMB().doubleValue();

			// Held as a double although the count is read as an int, so 3 provider vDCs is passed
			// as 3.0.
			double noProvidervDC = recordResult.getNumberOfProviderVdcs().intValue();

			String dataStoreType = recordResult.getDatastoreType();

			if (vmwDatastore != null) {
				double thresholdYellowGb = vmwDatastore.getThresholdYellowGb();
				double thresholdRedGb = vmwDatastore.getThresholdRedGb();
				metricDataList.add(new MetricData(VCloudConstants.METRIC_THERESHOLD_YELLOW, currentTime, thresholdYellowGb));
				logger.debug("thresholdYellowGb : " + thresholdYellowGb);
				metricDataList.add(new MetricData(VCloudConstants.METRIC_THERESHOLD_RED, currentTime, thresholdRedGb));
				logger.debug("thresholdRedGb : " + thresholdRedGb);
			}

			// Enabled maps to 1 and disabled to 0; a failure here leaves only the threshold
			// metrics added before it.
			int status = recordResult.isIsEnabled().booleanValue() ? 1 : 0;
			metricDataList.add(new MetricData(VCloudConstants.METRIC_OTHERS_STATUS, currentTime, status));
			logger.debug("status : " + status);

			metricDataList.add(new MetricData(VCloudConstants.METRIC_NO_PROVIDER_VDC, currentTime, noProvidervDC));
			logger.debug("noProvidervDC : " + noProvidervDC);

			// The datastore type is sent as a string-valued metric, unlike the numeric ones around
			// it.
			metricDataList.add(new MetricData(VCloudConstants.METRIC_DATASTORE_TYPE, currentTime, dataStoreType));
			logger.debug("dataStoreType : " + dataStoreType);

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
