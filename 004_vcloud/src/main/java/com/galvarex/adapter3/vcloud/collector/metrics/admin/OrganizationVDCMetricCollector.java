/*
 * Builds one org VDC's metric list from its admin VDC query record and stores it in the inherited
 * data map under the entity UUID when none is stored yet. It adds the allocation model, CPU and
 * memory figures, network and provisioning flags, and quota and CPU speed values from a second
 * fetch of the VDC resource. When metadata collection is on, it queues a separate metadata
 * collector. The provider VDC name and a firewall flag, taken from the id list passed to the
 * constructor, are added outside the try blocks, so they survive earlier failures.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.VCloudConstants;
import com.galvarex.adapter3.vcloud.collector.metrics.async.impl.AdminOrganizationVDCMetadataCollector;
import com.galvarex.adapter3.vcloud.collector.metrics.common.OrganizationVDCCommonMetricCollector;
import com.galvarex.adapter3.vcloud.vmentity.OrganizationVDC;
import com.galvarex.alive.common.adapter3.MetricData;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.vcloud.api.rest.schema_v1_5.AdminVdcType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminVdcRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;

import java.net.URI;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Class to collect the metrics of an OrganizationVdc
 *
 */
public class OrganizationVDCMetricCollector extends OrganizationVDCCommonMetricCollector {
	/**
	 * Holds record ids of VDCs that have distributed firewall enabled; only membership by
	 * record.getId() is checked.
	 */
	private List<String> orgvdcIdsWithDistributedFirewallEnabled;
	
	public OrganizationVDCMetricCollector(VCloudAdapter adapter, QueryResultRecordType record, OrganizationVDC entity, List<String> orgvdcIdsWithDistributedFirewallEnabled) {
		super(adapter, record, entity);
		this.orgvdcIdsWithDistributedFirewallEnabled = orgvdcIdsWithDistributedFirewallEnabled;
	}
	
	/**
	 * Builds the list only when no list is stored under this UUID, so a repeat call does no remote
	 * work.
	 */
	@Override
	public void collect() {
		logger.info("starting org vdc metric collect for " + record.getId() + " at " + System.currentTimeMillis());
		MetricData.MetricDataList metricDataList = data.get(entity.getUuid());
		if (metricDataList == null) {
			metricDataList = getOrgVDCMetricData();
			data.put(entity.getUuid(), metricDataList);
		}
		logger.info("completed org vdc metric collect for " + record.getId() + " at " + System.currentTimeMillis());
	}


	public MetricData.MetricDataList getOrgVDCMetricData() {
		// This local shadows the field with the admin VDC record type; the cast throws before any
		// metric is built if the record is of another type.
		QueryResultAdminVdcRecordType record = (QueryResultAdminVdcRecordType)this.record;
		logger.info("Collecting OVDC Metrics for "+record.getName());
		
		String name = record.getName();
		MetricData.MetricDataList metricDataList = super.getCommonMetrics();

		// Taken once so every metric inside the try shares one timestamp; the pvdc and firewall
		// metrics below read the clock again.
		long currentTime = System.currentTimeMillis();
		// Any exception in this block is logged and skips all metrics after the failing point,
		// including the network section and the metadata queueing.
		try {
			String allocationModel = null;
			Integer allocationModelInt = record.getAllocationModel();
			if(allocationModelInt != null) {
				// Models 0 and 1 both map to Pay-As-You-Go. Any value outside 0–4, or a null
				// model, leaves null, which is still added as the allocation metric.
				switch (allocationModelInt){
				case 0:		
					allocationModel = "Pay-As-You-Go";
					break;
				case 1:
					allocationModel = "Pay-As-You-Go";
					break;
				case 2:
					allocationModel = "Allocation Pool";
					break;
				case 3:		
					allocationModel = "Reservation Pool";
					break;
				case 4:		
					allocationModel = "FLEX";
					break;
				}
			}
			metricDataList.add(new MetricData(VCloudConstants.METRIC_OTHERS_ALLOCATION_MODEL, currentTime, allocationModel));
			logger.debug("allocationModel : " + allocationModel);
			
			Map<QName, String> otherAttributes = record.getOtherAttributes();
			// Each of these stays 0 when otherAttributes is null or the attribute is absent. A
			// non-numeric attribute throws and aborts the outer block.
			double cpuOverhead = 0, cpuReserved = 0, memoryOverhead = 0, memoryReserved = 0, storageOverheadMB = 0;
			if (otherAttributes != null) {
				cpuOverhead = parseOrZero(otherAttributes.get(QName.valueOf("cpuOverheadMhz")));
				cpuReserved = parseOrZero(otherAttributes.get(QName.valueOf("cpuReservedMhz")));
				memoryOverhead = parseOrZero(otherAttributes.get(QName.valueOf("memoryOverheadMB")));
				memoryReserved = parseOrZero(otherAttributes.get(QName.valueOf("memoryReservedMB")));
				storageOverheadMB = parseOrZero(otherAttributes.get(QName.valueOf("storageOverheadMB")));
			}
			
			// A null allocation, limit or used value throws on longValue and is caught by the
			// outer catch, dropping every metric from here on.
			double cpuAllocation = (record.getCpuAllocationMhz()).longValue();
			double cpuLimit = (record.getCpuLimitMhz()).longValue();
			double cpuUsed = (record.getCpuUsedMhz()).longValue();
			metricDataList.add(new MetricData(VCloudConstants.METRIC_CPU_ALLOCATION, currentTime, cpuAllocation));
			logger.debug("cpuAllocation :" + cpuAllocation);
			metricDataList.add(new MetricData(VCloudConstants.METRIC_CPU_USED, currentTime, cpuUsed));
			logger.debug("cpuUsed :" + cpuUsed);
			metricDataList.add(new MetricData(VCloudConstants.METRIC_CPU_RESERVED, currentTime, cpuReserved));
			logger.debug("cpuReserved :" + cpuReserved);
			metricDataList.add(new MetricData(VCloudConstants.METRIC_CPU_LIMIT, currentTime, cpuLimit));
			logger.debug("cpuLimit :" + cpuLimit);
			metricDataList.add(new MetricData(VCloudConstants.METRIC_CPU_OVERHEAD, currentTime, cpuOverhead));
			logger.debug("cpuOverhead :" + cpuOverhead);
			
			double memoryAllocation = (record.getMemoryAllocationMB()).longValue();
			double memoryLimit = (record.getMemoryLimitMB()).longValue();
			double memoryUsed = (record.getMemoryUsedMB()).longValue();
			metricDataList.add(new MetricData(VCloudConstants.METRIC_MEMORY_ALLOCATION, currentTime, memoryAllocation));
			logger.debug("memoryAllocation :" + memoryAllocation);
			metricDataList.add(new MetricData(VCloudConstants.METRIC_MEMORY_USED, currentTime, memoryUsed));
			logger.debug("memoryUsed :" + memoryUsed);
			metricDataList.add(new MetricData(VCloudConstants.METRIC_MEMORY_RESERVED, currentTime, memoryReserved));
			logger.debug("memoryReserved :" + memoryReserved);
			metricDataList.add(new MetricData(VCloudConstants.METRIC_MEMORY_LIMIT, currentTime, memoryLimit));
			logger.debug("memoryLiimit :" + memoryLimit);
			metricDataList.add(new MetricData(VCloudConstants.METRIC_MEMORY_OVERHEAD, currentTime, memoryOverhead));
			logger.debug("memoryOverhead :" + memoryOverhead);
			// Metadata is gathered asynchronously by the adapter's processor, not in this call;
			// both the adapter switch and the adapter info flag must be on.
			if (adapter.isCollectMetadata() && adapter.getAdapterInfo().metadataCollectionEnabled) {
				logger.debug("Collecting metadata for Org VDC:"+record.getId());
				adapter.getAsyncMetricProcessor().add(new AdminOrganizationVDCMetadataCollector(adapter, record, entity,null));
			}
			
			// Failures here are contained, so CPU and memory metrics already added are kept.
			try {
				int networkUsed = record.getUsedNetworksInVdc();
				// Booleans become 1 or 0 for numeric metrics.
				int isThinProvisioning = record.isIsThinProvisioned() ? 1 : 0;
				int isFastProvisioning = record.isIsFastProvisioned() ? 1 : 0;

				metricDataList.add(new MetricData(VCloudConstants.METRIC_NETWORK_USED, currentTime, networkUsed));
				logger.debug("networkUsed : " + networkUsed);
				metricDataList.add(new MetricData(VCloudConstants.METRIC_STORAGE_IS_THIN_PROVISIONING, currentTime, isThinProvisioning));
				logger.debug("isThinProvisioning : " + isThinProvisioning);
				metricDataList.add(new MetricData(VCloudConstants.METRIC_STORAGE_IS_FAST_PROVISIONING, currentTime, isFastProvisioning));
				logger.debug("isFastProvisioning : " + isFastProvisioning);
				
				// A second remote fetch of the full admin VDC by href supplies the VM quota, the
				// network quota and the vCPU speed.
				AdminVdcType vdcType = adapter.getVcloudClient().getResource(new URI(record.getHref()), AdminVdcType.class);
				int vmQuota = vdcType.getVmQuota();
				int networkProvisioned = vdcType.getNetworkQuota();
				
				metricDataList.add(new MetricData(VCloudConstants.METRIC_NETWORK_MAX_PROVISIONED, currentTime, networkProvisioned));
				logger.debug("networkProvisioned : " + networkProvisioned);
				metricDataList.add(new MetricData(VCloudConstants.METRIC_OTHERS_VM_QUOTA, currentTime, vmQuota));
				logger.debug("vmQuota : " + vmQuota);
				
				long cpuSpeed = vdcType.getVCpuInMhz();
				metricDataList.add(new MetricData(VCloudConstants.METRIC_CPU_SPEED, currentTime, cpuSpeed));
				logger.debug("cpuSpeed : " + cpuSpeed);
				
			}catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			}
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		// adding pvdc
		String pvdc = record.getProviderVdcName();
		if(pvdc != null) {
			metricDataList.add(new MetricData(new MetricKey(true, new String[] {"others", "pvdc"}), System.currentTimeMillis(),pvdc));
		}

		// add distributed firewall enable metric
		if(orgvdcIdsWithDistributedFirewallEnabled.contains(record.getId())) {
			metricDataList.add(new MetricData(new MetricKey(true, new String[] {"others", "firewall_enabled"}), System.currentTimeMillis(), 1D));
			metricDataList.add(new MetricData(new MetricKey(new String[] {"others", "firewall_isenabled"}), System.currentTimeMillis(), 1D));
		}
		logger.info("Number of Metrics found for " + name + " : " + metricDataList.size());
		return metricDataList;
	}

	/**
	 * Returns 0 for a missing attribute; a present but non-numeric value throws
	 * NumberFormatException to the caller.
	 */
	private static double parseOrZero(String value) {
		return value != null ? Double.parseDouble(value) : 0;
	}
}
