/*
 * Builds the common metric list for an org vDC storage profile record: storage limit and usage,
 * the enabled and default flags, IOPS allocation and limit, and the vDC name, all under the
 * "others" group. Unlike the catalog and media collectors, it makes no check on the record type,
 * so any record is read and each value that comes back null is left out. The organization name is
 * resolved through the adapter's entity cache from the record's org reference, and the vCloud host
 * from the adapter info is always appended last.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.common;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.VCloudConstants;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.IEntity;
import com.galvarex.adapter3.vcloud.vmentity.VCloudEntity;
import com.galvarex.alive.common.adapter3.MetricData;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;

public abstract class OrgVDCStorageProfileCommonMetricCollector extends CommonMetricCollector {

	public OrgVDCStorageProfileCommonMetricCollector(VCloudAdapter adapter, QueryResultRecordType record,
			VCloudEntity entity) {
		super(adapter, record, entity);
	}

	@Override
	protected MetricData.MetricDataList getCommonMetrics() {
		final MetricData.MetricDataList mdl = new MetricData.MetricDataList();

		addIfNotNull(mdl, super.getMetricData(record, "getStorageLimitMB", VCloudConstants.METRIC_STORAGE_TOTAL, false));
		addIfNotNull(mdl, super.getMetricData(record, "getStorageUsedMB", VCloudConstants.METRIC_STORAGE_USED, false));
		// Flags go through getBooleanMetricData rather than getMetricData, named by the record's
		// is-prefixed getters, such as isIsEnabled.
		addIfNotNull(mdl, super.getBooleanMetricData(record, "isIsEnabled", VCloudConstants.METRIC_OTHERS_STATUS));
		addIfNotNull(mdl, super.getBooleanMetricData(record, "isIsDefaultStorageProfile", VCloudConstants.METRIC_OTHERS_DEFAULT));
		addIfNotNull(mdl, super.getMetricData(record, "getIopsAllocated", new MetricKey("others", "iops_allocated"), false));
		addIfNotNull(mdl, super.getMetricData(record, "getIopsLimit", new MetricKey("others", "iops_limit"), false));
		addIfNotNull(mdl, super.getMetricData(record, "getVdcName", new MetricKey(true, "others", "vdc"), true));
		
		// The org metric is added only when the record has an org reference and its parsed id is
		// present in the cache.
		Object orgIdObj = super.invoke(record, "getOrg");
		if (orgIdObj != null) {
			String orgId = MiscUtils.parseIdFromHref(orgIdObj.toString());
			IEntity org = adapter.getVcloudCache().get(orgId);
			if (org != null) {
				mdl.add(new MetricData(new MetricKey(true, "others", "org"), System.currentTimeMillis(), org
						.getResourceKey().getResourceName()));
			}
		}
		mdl.add(new MetricData(new MetricKey(true, "others", "vcd"), System.currentTimeMillis(), adapter
				.getAdapterInfo().vCloudHost));
		return mdl;
	}
}
