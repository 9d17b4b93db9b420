/*
 * Collects metrics for one provider VDC and stores them in the shared data map under the entity
 * UUID, building them only when no list is stored yet. Almost every value is read from the query
 * record through inherited helpers, some by getter name and some by attribute name. The
 * ProviderVdcType given to the constructor is only passed on to an async metadata collector. The
 * vCloud Director host is appended last, outside the error handling, so it is present even when
 * earlier reads fail.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.VCloudConstants;
import com.galvarex.adapter3.vcloud.collector.metrics.async.impl.ProviderVDCMetadataCollector;
import com.galvarex.adapter3.vcloud.collector.metrics.common.CommonMetricCollector;
import com.galvarex.adapter3.vcloud.vmentity.ProviderVDC;
import com.galvarex.alive.common.adapter3.MetricData;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.vcloud.api.rest.schema_v1_5.ProviderVdcType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;

public class ProviderVDCMetricCollector extends CommonMetricCollector {
	/**
	 * Full provider VDC resource supplied by the caller; it is not read here and is forwarded only
	 * when metadata collection is queued.
	 */
	private ProviderVdcType pvdc;
	
	public ProviderVDCMetricCollector(VCloudAdapter vcloudAdapter, QueryResultRecordType record,
			ProviderVDC pvdc, ProviderVdcType pvdcType) {
		super(vcloudAdapter, record, pvdc);
		this.pvdc = pvdcType;
	}
	
	@Override
	public void collect() {
		logger.info("starting pvdc metric collect for " + record.getId() + " at " + System.currentTimeMillis());
		MetricData.MetricDataList metricDataList = data.get(entity.getUuid());
		if (metricDataList == null) {
			metricDataList = getProviderVDCMetricData();
			data.put(entity.getUuid(), metricDataList);
		}
		logger.info("completed pvdc metric collect for " + record.getId() + " at " + System.currentTimeMillis());
	}

	/**
	 * Public entry point that builds a new list on every call, without reading or updating the
	 * data map.
	 */
	public MetricData.MetricDataList getProviderVDCMetricData() {
		return getCommonMetrics();
	}
	
	@Override
	protected MetricData.MetricDataList getCommonMetrics() {
		MetricData.MetricDataList mdl = new MetricData.MetricDataList();

		// One try covers metadata queueing and every read, so an exception stops processing at
		// that point. Metrics already added are kept, later ones are skipped, and the error is
		// logged.
		try {
			//if we are loading metrics, we are running. check to see if we need to load metadata also
			if (adapter.isCollectMetadata() && adapter.getAdapterInfo().metadataCollectionEnabled) {
				logger.debug("Collecting metadata for PVDC:" + record.getId());
				adapter.getAsyncMetricProcessor().add(new ProviderVDCMetadataCollector(adapter, record, entity, pvdc));
			}

			// Limit getters map to the TOTAL metric keys; for example, getCpuLimitMhz is reported
			// as the CPU total. The allocation and used getters keep their matching keys.
			addIfNotNull(mdl, super.getMetricData(record, "getCpuAllocationMhz", VCloudConstants.METRIC_CPU_ALLOCATION, false));
			addIfNotNull(mdl, super.getMetricData(record, "getCpuLimitMhz", VCloudConstants.METRIC_CPU_TOTAL, false));
			addIfNotNull(mdl, super.getMetricData(record, "getCpuUsedMhz", VCloudConstants.METRIC_CPU_USED, false));
			addIfNotNull(mdl, super.getMetricData(record, "getMemoryAllocationMB", VCloudConstants.METRIC_MEMORY_ALLOCATION, false));
			addIfNotNull(mdl, super.getMetricData(record, "getMemoryLimitMB", VCloudConstants.METRIC_MEMORY_TOTAL, false));
			addIfNotNull(mdl, super.getMetricData(record, "getMemoryUsedMB", VCloudConstants.METRIC_MEMORY_USED, false));
			addIfNotNull(mdl, super.getMetricData(record, "getStorageAllocationMB", VCloudConstants.METRIC_STORAGE_ALLOCATION, false));
			addIfNotNull(mdl, super.getMetricData(record, "getStorageLimitMB", VCloudConstants.METRIC_STORAGE_TOTAL, false));
			addIfNotNull(mdl, super.getMetricData(record, "getStorageUsedMB", VCloudConstants.METRIC_STORAGE_USED, false));
			addIfNotNull(mdl, super.getMetricData(record, "getNumberOfStorageProfiles", VCloudConstants.METRIC_OTHERS_NUMBER_OF_STORAGE_PROFILES, false));
			addIfNotNull(mdl, super.getMetricData(record, "getNumberOfVdcs", VCloudConstants.METRIC_OTHERS_NUMBER_OF_VDC, false));
			addIfNotNull(mdl, super.getMetricData(record, "getNumberOfDatastores", VCloudConstants.METRIC_OTHERS_NUMBER_OF_DATASTORES, false));
			addIfNotNull(mdl, super.getMetricData(record, "getVcpuRatingMhz", VCloudConstants.METRIC_CPU_SPEED, false));
			addIfNotNull(mdl, super.getMetricData(record, "getNumberOfStorageProfiles", VCloudConstants.METRIC_OTHERS_NUMBER_OF_STORAGE_PROFILES, false));
			// The enabled flag becomes a boolean metric here, and getStatus is the only getter
			// read with the last argument set to true.
			addIfNotNull(mdl, super.getBooleanMetricData(record, "isIsEnabled", VCloudConstants.METRIC_OTHERS_IS_ENABLED));
			addIfNotNull(mdl, super.getMetricData(record, "getStatus", VCloudConstants.METRIC_OTHERS_STATUS, true));
			// These values are looked up on the record by attribute name rather than through a
			// getter.
			addIfNotNull(mdl, super.getMetricDataFromAttributes(record, "cpuOverheadMhz", VCloudConstants.METRIC_CPU_OVERHEAD, false));
			addIfNotNull(mdl, super.getMetricDataFromAttributes(record, "memoryOverheadMB", VCloudConstants.METRIC_MEMORY_OVERHEAD, false));
			addIfNotNull(mdl, super.getMetricDataFromAttributes(record, "storageOverheadMB", VCloudConstants.METRIC_STORAGE_OVERHEAD, false));
			addIfNotNull(mdl, super.getMetricDataFromAttributes(record, "numberOfResourcePools", VCloudConstants.METRIC_OTHERS_NUMBER_OF_RESOURCE_POOLS, false));
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		// vCloud Director host
		mdl.add(new MetricData(new MetricKey(true, new String[]{"others", "vcd"}), System.currentTimeMillis(), adapter.getAdapterInfo().vCloudHost));
		return mdl;
	}
}
