/*
 * Collects org vDC metrics when the adapter runs with a tenant credential. `collect` computes the
 * list once per entity UUID and stores it in the shared `data` map, so repeated calls reuse it.
 * The list starts with the parent's common metrics, then fetches the VdcType by href. From it, it
 * adds a display name for the allocation model, CPU and memory allocated/used/reserved/limit, and
 * network and VM quotas. It also queues an asynchronous metadata collector. Fetch or read failures
 * are logged and the partial list is returned.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.tenant;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.VCloudConstants;
import com.galvarex.adapter3.vcloud.collector.metrics.async.impl.OrganizationVDCMetadataCollector;
import com.galvarex.adapter3.vcloud.collector.metrics.common.OrganizationVDCCommonMetricCollector;
import com.galvarex.adapter3.vcloud.vmentity.OrganizationVDC;
import com.galvarex.alive.common.adapter3.MetricData;
import com.galvarex.alive.common.adapter3.MetricData.MetricDataList;
import com.vmware.vcloud.api.rest.schema_v1_5.CapacityWithUsageType;
import com.vmware.vcloud.api.rest.schema_v1_5.ComputeCapacityType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultOrgVdcRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.VdcType;

import java.net.URI;

public class OrganizationVDCTenantMetricCollector extends OrganizationVDCCommonMetricCollector {

	public OrganizationVDCTenantMetricCollector(VCloudAdapter adapter, QueryResultRecordType record, OrganizationVDC entity) {
		super(adapter, record, entity);
	}
	
	@Override
	public void collect() {
		logger.info("starting org vdc metric collect for " + record.getId() + " at " + System.currentTimeMillis());
		// Keyed by entity UUID; an existing entry is kept and not recomputed.
		MetricDataList metricDataList = data.get(entity.getUuid());
		if(metricDataList == null) {
			metricDataList = getOrgVDCTenantMetricData();
			data.put(entity.getUuid(), metricDataList);
		}
		logger.info("completed org vdc metric collect for " + record.getId() +" at " + System.currentTimeMillis());
	}

	public MetricDataList getOrgVDCTenantMetricData() {
		// The record must be an org vDC query record. This cast runs before any try block.
		QueryResultOrgVdcRecordType record = (QueryResultOrgVdcRecordType) this.record;

		logger.info("Collecting OVDC Metrics for Org Tenant Credential" + record.getName());
		String name = record.getName();
		// Common metrics come first and everything below is appended to the same list.
		MetricDataList metricDataList = super.getCommonMetrics();
		long currentTime = System.currentTimeMillis();
		try {
			// If this fetch fails, the outer catch logs it and the method returns only what was
			// added so far.
			VdcType vdcType = (VdcType) adapter.getVcloudClient().getResource(new URI(record.getHref()), VdcType.class);
			String allocationModel = vdcType.getAllocationModel();
			// API model names are mapped to display names, e.g. "AllocationVApp" becomes
			// "Pay-As-You-Go". Unlisted values pass through unchanged.
			switch(allocationModel) {
			case "AllocationVApp": allocationModel = "Pay-As-You-Go";
			break;
			case "AllocationPool" : allocationModel= "Allocation Pool";
			break;
			case "ReservationPool": allocationModel = "Reservation Pool";
			break;
			}
			metricDataList.add(new MetricData (VCloudConstants.METRIC_OTHERS_ALLOCATION_MODEL, currentTime, allocationModel));
			logger.debug("allocationModel : " + allocationModel);
			ComputeCapacityType computeCapacity = vdcType.getComputeCapacity();
			// A missing compute capacity, or a missing CPU or memory part, skips only those four
			// metrics.
			if(computeCapacity!= null) {

				CapacityWithUsageType cpu = computeCapacity.getCpu();
				if(cpu != null) {
					double cpuAllocation = cpu.getAllocated();
					double cpuLimit = cpu.getLimit();
					double cpuReserved = cpu.getReserved();
					double cpuUsed = cpu.getUsed();

					metricDataList.add(new MetricData(VCloudConstants.METRIC_CPU_ALLOCATION, currentTime, (double)cpuAllocation));
					logger.debug("cpuAllocation :" + cpuAllocation);
					metricDataList.add(new MetricData(VCloudConstants.METRIC_CPU_USED, currentTime, (double)cpuUsed));
					logger.debug("cpuUsed :" + cpuUsed);
					metricDataList.add(new MetricData(VCloudConstants.METRIC_CPU_RESERVED, currentTime, (double)cpuReserved));
					logger.debug("cpuReserved :" + cpuReserved);
					metricDataList.add(new MetricData(VCloudConstants.METRIC_CPU_LIMIT, currentTime, (double)cpuLimit));
					logger.debug("cpuLiimit :" + cpuLimit);
				}

				CapacityWithUsageType memory = computeCapacity.getMemory();
				if(memory != null) {
					double memoryAllocation = memory.getAllocated();
					double memoryLimit = memory.getLimit();
					double memoryReserved = memory.getReserved();
					double memoryUsed = memory.getUsed();

					metricDataList.add(new MetricData(VCloudConstants.METRIC_MEMORY_ALLOCATION, currentTime, (double)memoryAllocation));
					logger.debug("memoryAllocation :" + memoryAllocation);
					metricDataList.add(new MetricData(VCloudConstants.METRIC_MEMORY_USED, currentTime, (double)memoryUsed));
					logger.debug("memoryUsed :" + memoryUsed);
					metricDataList.add(new MetricData(VCloudConstants.METRIC_MEMORY_RESERVED, currentTime, (double)memoryReserved));
					logger.debug("memoryReserved :" + memoryReserved);
					metricDataList.add(new MetricData(VCloudConstants.METRIC_MEMORY_LIMIT, currentTime, (double)memoryLimit));
					logger.debug("memoryLiimit :" + memoryLimit);
				}
			}
			// Needs both the adapter and adapter-info switches. The collector receives the already
			// fetched vdcType and runs later on the async processor, not inside this call.
			if(adapter.isCollectMetadata() && adapter.getAdapterInfo().metadataCollectionEnabled) {
				logger.debug("Collecting metadata for " + "Org VDC:" + record.getId());
				adapter.getAsyncMetricProcessor().add(new OrganizationVDCMetadataCollector(adapter, record, entity, vdcType));
			}
			// The inner try keeps the capacity metrics already added if the quota reads fail.
			try {
				if(vdcType != null) {
					int networkProvisioned = vdcType.getNetworkQuota();
					int networkUsed = vdcType.getUsedNetworkCount();
					int vmQuota = vdcType.getVmQuota();

					
					metricDataList.add(new MetricData(VCloudConstants.METRIC_NETWORK_MAX_PROVISIONED, currentTime, networkProvisioned));
					logger.debug("networkProvisioned : " + networkProvisioned);
					metricDataList.add(new MetricData(VCloudConstants.METRIC_NETWORK_USED, currentTime, networkUsed));
					logger.debug("networkUsed : " + networkUsed);
					metricDataList.add(new MetricData(VCloudConstants.METRIC_OTHERS_VM_QUOTA, currentTime, vmQuota));
					logger.debug("vmQuota : " + vmQuota);
				
				}
			}catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}catch (Exception e) {
			logger.error(e.getMessage(),e);
		}

		// Counts all metrics, common ones included.
		logger.info("Number of Metrics found for " + name + " : " + metricDataList.size());

		return metricDataList;
	}

}
