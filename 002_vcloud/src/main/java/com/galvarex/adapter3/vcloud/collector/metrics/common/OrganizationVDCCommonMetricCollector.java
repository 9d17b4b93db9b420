/*
 * Builds the common metric list for an organization vDC record. It covers storage overhead,
 * allocation, limit and usage in MB; counts of storage profiles, disks, media, vApps, vApp
 * templates and resource pools; the enabled flag and status; and the organization name, followed
 * by the vCloud host. No record type check is made, and addIfNotNull skips each reading that
 * yields null. Values reached through getMetricDataFromAttributes are read by attribute name
 * rather than by getter name.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.common;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.VCloudConstants;
import com.galvarex.adapter3.vcloud.vmentity.VCloudEntity;
import com.galvarex.alive.common.adapter3.MetricData;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;

public abstract class OrganizationVDCCommonMetricCollector extends CommonMetricCollector {

	public OrganizationVDCCommonMetricCollector(VCloudAdapter adapter, QueryResultRecordType record, VCloudEntity entity) {
		super(adapter, record, entity);
	}

	@Override
	protected MetricData.MetricDataList getCommonMetrics() {
		final MetricData.MetricDataList mdl = new MetricData.MetricDataList();

		addIfNotNull(mdl, super.getMetricDataFromAttributes(this.record, "storageOverheadMB", VCloudConstants.METRIC_STORAGE_OVERHEAD, false));
		addIfNotNull(mdl, super.getMetricData(this.record, "getStorageAllocationMB", VCloudConstants.METRIC_STORAGE_ALLOCATION, false));
		addIfNotNull(mdl, super.getMetricData(this.record, "getStorageLimitMB", VCloudConstants.METRIC_STORAGE_LIMIT, false));
		addIfNotNull(mdl, super.getMetricData(this.record, "getStorageUsedMB", VCloudConstants.METRIC_STORAGE_USED, false));
		addIfNotNull(mdl, super.getMetricData(this.record, "getNumberOfStorageProfiles", VCloudConstants.METRIC_OTHERS_NUMBER_OF_STORAGE_PROFILES, false));
		addIfNotNull(mdl, super.getMetricData(this.record, "getNumberOfDisks", VCloudConstants.METRIC_OTHERS_NUMBER_OF_DISKS, false));
		addIfNotNull(mdl, super.getMetricData(this.record, "getNumberOfMedia", VCloudConstants.METRIC_OTHERS_NUMBER_OF_MEDIA, false));
		addIfNotNull(mdl, super.getMetricData(this.record, "getNumberOfVApps", VCloudConstants.METRIC_OTHERS_NUMBER_OF_VAPPS, false));
		addIfNotNull(mdl, super.getMetricData(this.record, "getNumberOfVAppTemplates", VCloudConstants.METRIC_OTHERS_NUMBER_OF_VAPP_TEMPLATES, false));
		addIfNotNull(mdl, super.getBooleanMetricData(this.record, "isIsEnabled", VCloudConstants.METRIC_OTHERS_IS_ENABLED));
		// Status passes true as the last argument, as the organization name does, while the
		// storage values and counts above pass false.
		addIfNotNull(mdl, super.getMetricData(this.record, "getStatus", VCloudConstants.METRIC_OTHERS_STATUS, true));
		addIfNotNull(mdl, super.getMetricDataFromAttributes(this.record, "numberOfResourcePools", VCloudConstants.METRIC_OTHERS_NUMBER_OF_RESOURCE_POOLS, false));
		addIfNotNull(mdl, super.getMetricDataFromAttributes(this.record, "storageOverheadMB", VCloudConstants.METRIC_STORAGE_OVERHEAD, false));
		// Here the organization name comes straight from the record's getOrgName, with no cache
		// lookup as in the storage profile, media and vApp collectors.
		addIfNotNull(mdl, super.getMetricData(this.record, "getOrgName", new MetricKey(true, "others",
				"Organization"), true));

		// Appended last and always, whatever the record held.
		mdl.add(new MetricData(new MetricKey(true, "others", "vcd"), System.currentTimeMillis(), adapter
				.getAdapterInfo().vCloudHost));

		return mdl;
	}

}
