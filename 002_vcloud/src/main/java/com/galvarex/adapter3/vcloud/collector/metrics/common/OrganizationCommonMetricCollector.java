/*
 * Gathers the common metrics for an organization record: the deployed and stored VM quotas; counts
 * of disks, vApps, groups, catalogs and vDCs; the enabled flag; the running VM count; and the
 * vCloud host. Most values come from named getters on the record, while numberOfRunningVMs is read
 * by attribute name through getMetricDataFromAttributes. When metadata collection is switched on,
 * the method also hands an OrganizationMetadataCollector to the adapter's async processor. That
 * metadata is not part of the returned list.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.common;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.VCloudConstants;
import com.galvarex.adapter3.vcloud.collector.metrics.async.impl.OrganizationMetadataCollector;
import com.galvarex.adapter3.vcloud.vmentity.VCloudEntity;
import com.galvarex.alive.common.adapter3.MetricData;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;

public abstract class OrganizationCommonMetricCollector extends CommonMetricCollector {

	public OrganizationCommonMetricCollector(VCloudAdapter adapter, QueryResultRecordType record, VCloudEntity entity) {
		super(adapter, record, entity);
	}

	@Override
	protected MetricData.MetricDataList getCommonMetrics() {
		final MetricData.MetricDataList mdl = new MetricData.MetricDataList();
		addIfNotNull(mdl, super.getMetricData(this.record, "getDeployedVMQuota", VCloudConstants.METRIC_OTHERS_DEPLOYED_VM_QUOTA, false));
		addIfNotNull(mdl, super.getMetricData(this.record, "getNumberOfDisks", VCloudConstants.METRIC_OTHERS_NUMBER_OF_DISKS, false));
		addIfNotNull(mdl, super.getMetricData(this.record, "getNumberOfVApps", VCloudConstants.METRIC_OTHERS_NUMBER_OF_VAPPS, false));
		addIfNotNull(mdl, super.getMetricData(this.record, "getNumberOfGroups", VCloudConstants.METRIC_OTHERS_NUMBER_OF_GROUPS, false));
		addIfNotNull(mdl, super.getMetricData(this.record, "getNumberOfCatalogs", VCloudConstants.METRIC_OTHERS_NUMBER_OF_CATALOGS, false));
		addIfNotNull(mdl, super.getMetricData(this.record, "getNumberOfVdcs", VCloudConstants.METRIC_OTHERS_NUMBER_OF_VDC, false));
		addIfNotNull(mdl, super.getMetricData(this.record, "getStoredVMQuota", VCloudConstants.METRIC_OTHERS_STORAGE_VM_QUOTA, false));
		addIfNotNull(mdl, super.getBooleanMetricData(this.record, "isIsEnabled", VCloudConstants.METRIC_OTHERS_IS_ENABLED));
		addIfNotNull(mdl, super.getMetricDataFromAttributes(this.record, "numberOfRunningVMs", VCloudConstants.METRIC_OTHERS_NUMBER_OF_RUNNING_VMS, false));

		// The vcd host metric is added whatever the record held.
		mdl.add(new MetricData(new MetricKey(true, "others", "vcd"), System.currentTimeMillis(), adapter
				.getAdapterInfo().vCloudHost));
		
		// Metadata
		if (adapter.isCollectMetadata() && adapter.getAdapterInfo().metadataCollectionEnabled) {
			logger.debug("Collecting metadata for organization:" + this.record.getId());
			adapter.getAsyncMetricProcessor().add(new OrganizationMetadataCollector(this.adapter, this.record, this.entity, null));
		}

		return mdl;
	}

}
