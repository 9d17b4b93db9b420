/*
 * Collects the common metrics for a vApp record: the deployed, expired, enabled and busy flags,
 * the status, the owner and vDC names, the organization name looked up in the adapter's cache, and
 * the vCloud host. From the status string it also derives four power-state metrics, each 1.0 or
 * 0.0. When advanced metrics are enabled, it may fetch the full VAppType from the vCloud client
 * and queue a VAppMetadataCollector with it on the adapter's async processor. Otherwise metadata,
 * if enabled, is queued with a null vApp. Metadata results travel through the async processor, not
 * the returned list.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.common;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.VCloudConstants;
import com.galvarex.adapter3.vcloud.collector.metrics.async.impl.VAppMetadataCollector;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.IEntity;
import com.galvarex.adapter3.vcloud.vmentity.VApp;
import com.galvarex.alive.common.adapter3.MetricData;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.vcloud.api.rest.schema_v1_5.LeaseSettingsSectionType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.VAppType;

import java.net.URI;

public abstract class VAppCommonMetricCollector extends CommonMetricCollector {

	public VAppCommonMetricCollector(final VCloudAdapter vcloudAdapter, final QueryResultRecordType record,
			final VApp entity) {
		super(vcloudAdapter, record, entity);
	}

	@Override
	protected MetricData.MetricDataList getCommonMetrics() {
		final MetricData.MetricDataList mdl = new MetricData.MetricDataList();
		
		addIfNotNull(mdl, super.getBooleanMetricData(this.record, "isIsDeployed", VCloudConstants.METRIC_OTHERS_IS_DEPLOYED));
		addIfNotNull(mdl, super.getBooleanMetricData(this.record, "isIsExpired", VCloudConstants.METRIC_OTHERS_IS_EXPIRED));
		addIfNotNull(mdl, super.getBooleanMetricData(this.record, "isIsEnabled", VCloudConstants.METRIC_OTHERS_IS_ENABLED));
		addIfNotNull(mdl, super.getBooleanMetricData(this.record, "isIsBusy", VCloudConstants.METRIC_OTHERS_BUSY));
		addIfNotNull(mdl, super.getMetricData(this.record, "getStatus", VCloudConstants.METRIC_OTHERS_STATUS, true));

		addIfNotNull(mdl, super.getMetricData(this.record, "getOwnerName", VCloudConstants.PROPERY_OWNER, true));
		addIfNotNull(mdl, super.getMetricData(this.record, "getVdcName", new MetricKey(true, "others", "vdc"), true));

		// The org reference is parsed into an id and looked up in the adapter's cache. The org
		// metric is added only when both the reference and the cache entry exist.
		Object orgIdObj = super.invoke(this.record, "getOrg");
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

		// One timestamp is shared by the four power-state metrics below so they line up with each
		// other, while the earlier metrics each take their own time.
		long currentTime = System.currentTimeMillis();
		
		Object statusString = super.invoke(this.record, "getStatus");
		// A record with no status gets none of the four power-state metrics.
		if (statusString != null) {
			boolean isPoweredOn = false;
			boolean isPoweredOff = false;
			boolean isMixed = false;
			boolean isSuspended = false;

			// Matching is exact and case-sensitive. For example, "SUSPENDED" gives suspended 1.0
			// and the other three 0.0, and any status not listed gives all four 0.0.
			switch (statusString.toString()) {
			case "POWERED_ON":
				isPoweredOn = true;
				break;
			case "POWERED_OFF":
				isPoweredOff = true;
				break;
			case "MIXED":
				isMixed = true;
				break;
			case "SUSPENDED":
				isSuspended = true;
			}
			mdl.add(new MetricData(VCloudConstants.METRIC_OTHERS_POWEREDON, currentTime, isPoweredOn ? 1.0 : 0.0));
			mdl.add(new MetricData(VCloudConstants.METRIC_OTHERS_POWEREDOFF, currentTime, isPoweredOff ? 1.0 : 0.0));
			mdl.add(new MetricData(VCloudConstants.METRIC_OTHERS_MIXED, currentTime, isMixed ? 1.0 : 0.0));
			mdl.add(new MetricData(VCloudConstants.METRIC_OTHERS_SUSPENDED, currentTime, isSuspended ? 1.0 : 0.0));
		}
		
		
		// Advanced metrics
		if (adapter.isCollectAdvancedMetrics() && adapter.getAdapterInfo().advancedMetricsCollectionEnabled) {
			logger.debug("Collecting advanced metrics for vapp: " + this.record.getId());
			
			// Any exception in this block, such as a malformed href rejected by new URI or a
			// failed fetch, is logged and swallowed. The metrics already in mdl are still
			// returned, and the metadata collector is not queued.
			try {
				// Metadata
				if (adapter.isCollectMetadata() && adapter.getAdapterInfo().metadataCollectionEnabled) {
					// The full vApp is fetched by its href only when metadata is wanted, so the
					// extra request is skipped otherwise.
					VAppType vapp = adapter.getVcloudClient().getResource(new URI(this.record.getHref()), VAppType.class);
					logger.debug("Collecting metadata for vapp: " + this.record.getId());
					adapter.getAsyncMetricProcessor().add(new VAppMetadataCollector(this.adapter, this.record, this.entity, vapp));
				}
				
				// Lease info
				LeaseSettingsSectionType leaseSettings = null;
				if (leaseSettings != null) {
					String storageLease = leaseSettings.getStorageLeaseExpiration() != null ? leaseSettings
							.getStorageLeaseExpiration().toGregorianCalendar().getTime().toString() : "-1";
					String deploymentLease = leaseSettings.getDeploymentLeaseExpiration() != null ? leaseSettings
							.getDeploymentLeaseExpiration().toGregorianCalendar().getTime().toString() : "-1";
					mdl.add(new MetricData(VCloudConstants.METRIC_OTHERS_STORAGE_LEASE, currentTime, storageLease));
					logger.debug("storageLease : " + storageLease);
					mdl.add(new MetricData(VCloudConstants.METRIC_OTHERS_DEPLOYMENT_LEASE, currentTime, deploymentLease));
					logger.debug("deploymentLease : " + deploymentLease);
					
					Integer storageLeaseInSeconds = leaseSettings.getStorageLeaseInSeconds();
					mdl.add(new MetricData(VCloudConstants.METRIC_OTHERS_STORAGE_LEASE_IN_SECONDS, currentTime, storageLeaseInSeconds.intValue()));
					logger.debug("storageLeaseInSeconds : " + storageLeaseInSeconds);
					Integer deploymentLeaseInSeconds = leaseSettings.getDeploymentLeaseInSeconds();
					mdl.add(new MetricData(VCloudConstants.METRIC_OTHERS_DEPLOYMENT_LEASE_IN_SECONDS, currentTime, deploymentLeaseInSeconds.intValue()));
					logger.debug("deploymentLeaseInSeconds : " + deploymentLeaseInSeconds);
				}
				
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			
		} else {
			// Without advanced metrics, metadata is still queued when enabled, but with null in
			// place of a fetched VAppType.
			if (adapter.isCollectMetadata() && adapter.getAdapterInfo().metadataCollectionEnabled) {
				logger.debug("Collecting metadata for vapp: " + this.record.getId());
				adapter.getAsyncMetricProcessor().add(new VAppMetadataCollector(this.adapter, this.record, this.entity, null));
			}
		}

		return mdl;
	}

}
