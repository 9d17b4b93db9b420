/*
 * Reports storage metrics for one provider VDC storage profile, cached in the shared data map by
 * entity UUID so that a stored list is not rebuilt. Each value is read from the query record
 * through inherited helpers that are given a getter name. The list also carries the vCloud
 * Director host and, when it can be resolved, the owning provider VDC's name.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.VCloudConstants;
import com.galvarex.adapter3.vcloud.collector.metrics.common.CommonMetricCollector;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.IEntity;
import com.galvarex.adapter3.vcloud.vmentity.ProviderVDCStorageProfile;
import com.galvarex.alive.common.adapter3.MetricData;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultProviderVdcStorageProfileRecordType;

/**
 * Provider VDC Storage Profiles metrics
 *
 */
public class PVdcStrorageProfileMetricCollector extends CommonMetricCollector {

	public PVdcStrorageProfileMetricCollector(VCloudAdapter vcloudAdapter, QueryResultProviderVdcStorageProfileRecordType record,
			ProviderVDCStorageProfile entity) {
		super(vcloudAdapter, record, entity);
	}

	@Override
	public void collect() {
		logger.info("starting pvdc storage profile metric collect for " + record.getId() + " at " + System.currentTimeMillis());
		MetricData.MetricDataList metricDataList = data.get(entity.getUuid());
		if (metricDataList == null) {
			metricDataList = getProviderVDCStorageProfileMetrics();
			data.put(entity.getUuid(), metricDataList);
		}
		logger.info("completed pvdc storage profile metric collect for " + record.getId() + " at " + System.currentTimeMillis());
	}
	
	/**
	 * Delegates to the overriding getCommonMetrics below, which builds a fresh list on each call.
	 */
	private MetricData.MetricDataList getProviderVDCStorageProfileMetrics() {
		return getCommonMetrics();
	}	
	
	@Override
	protected MetricData.MetricDataList getCommonMetrics() {
		MetricData.MetricDataList mdl = new MetricData.MetricDataList();
		// Status here comes from the boolean isIsEnabled getter, whereas the provider VDC
		// collector reports that getter as a separate enabled metric.
		addIfNotNull(mdl, super.getBooleanMetricData(record, "isIsEnabled", VCloudConstants.METRIC_OTHERS_STATUS));
		addIfNotNull(mdl, super.getMetricData(record, "getStorageTotalMB", VCloudConstants.METRIC_STORAGE_TOTAL, false));
		addIfNotNull(mdl, super.getMetricData(record, "getStorageUsedMB", VCloudConstants.METRIC_STORAGE_USED, false));
		addIfNotNull(mdl, super.getMetricData(record, "getStorageProvisionedMB", VCloudConstants.METRIC_STORAGE_PROVISIONED, false));
		addIfNotNull(mdl, super.getMetricData(record, "getStorageRequestedMB", VCloudConstants.METRIC_STORAGE_REQUESTED, false));
		
		// vCloud Director host
		mdl.add(new MetricData(new MetricKey(true, new String[]{"others", "vcd"}), System.currentTimeMillis(), adapter.getAdapterInfo().vCloudHost));
		
		// The provider VDC reference is parsed into an ID and looked up in the adapter's cache.
		// The name is added only when that entity is already cached, so a missing reference or
		// cache entry leaves the metric out without an error.
		Object pvdcIdObj = super.invoke(record, "getProviderVdc");
		if (pvdcIdObj != null) {
			String pvdcId = MiscUtils.parseIdFromHref(pvdcIdObj.toString());
			IEntity pvdc = adapter.getVcloudCache().get(pvdcId);
			if (pvdc != null) {
				mdl.add(new MetricData(new MetricKey(true, new String[]{"others", "pvdc"}), System.currentTimeMillis(), pvdc.getResourceKey().getResourceName()));
			}
		}
		return mdl;
	}
}
