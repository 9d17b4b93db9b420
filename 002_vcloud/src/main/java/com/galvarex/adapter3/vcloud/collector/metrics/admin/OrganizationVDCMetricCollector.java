/*
 * Builds the metric list for one organization VDC and stores it in the shared data map under the
 * entity UUID, computing it only when no list is stored yet. The list starts from the inherited
 * common metrics. It then adds the allocation model, CPU and memory capacity, and quota figures,
 * all read from the admin VDC resource fetched by the record's href, and may queue asynchronous
 * metadata collection for that resource. The provider VDC name and the firewall flags come from
 * the query record and the constructor's ID list, so they are added even when the fetch fails.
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
import com.vmware.vcloud.api.rest.schema_v1_5.CapacityWithUsageType;
import com.vmware.vcloud.api.rest.schema_v1_5.ComputeCapacityType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminVdcRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;

import java.net.URI;
import java.util.List;

public class OrganizationVDCMetricCollector extends OrganizationVDCCommonMetricCollector {
	/**
	 * IDs of org VDCs that get the firewall metrics. They are matched against record.getId() with
	 * contains, so this list must not be null when getOrgVDCMetricData runs.
	 */
	private List<String> orgvdcIdsWithDistributedFirewallEnabled;

	public OrganizationVDCMetricCollector(VCloudAdapter adapter, QueryResultRecordType record, OrganizationVDC entity,
			List<String> orgvdcIdsWithDistributedFirewallEnabled) {
		super(adapter, record, entity);
		this.orgvdcIdsWithDistributedFirewallEnabled = orgvdcIdsWithDistributedFirewallEnabled;
	}
	
	@Override
	public void collect() {
		logger.info("starting org vdc metric collect for " + record.getId() + " at " + System.currentTimeMillis());
		// A list already stored for this UUID is kept as is, so repeated collect calls on the same
		// data map do not fetch the VDC again or append duplicates.
		MetricData.MetricDataList metricDataList = data.get(entity.getUuid());
		if (metricDataList == null) {
			metricDataList = getOrgVDCMetricData();
			data.put(entity.getUuid(), metricDataList);
		}
		logger.info("completed org vdc metric collect for " + record.getId() + " at " + System.currentTimeMillis());
	}
	
	public MetricData.MetricDataList getOrgVDCMetricData() {
		// The record must be a QueryResultAdminVdcRecordType; any other record type throws
		// ClassCastException here, before any metrics are built.
		QueryResultAdminVdcRecordType record = (QueryResultAdminVdcRecordType) this.record;
		logger.info("Collecting OVDC Metrics for " + record.getName());
		String name = record.getName();
		MetricData.MetricDataList metricDataList = super.getCommonMetrics();
		
		// One timestamp is shared by all metrics read from the fetched VDC; the provider VDC and
		// firewall metrics below take their own, later timestamps.
		long currentTime = System.currentTimeMillis();
		
	  	// Any failure in the fetch or the reads below is logged and the remaining VDC metrics are
	  	// skipped. The common metrics already in the list stay, and the provider VDC and firewall
	  	// steps after this block still run.
	  	try {
    		AdminVdcType vdcType = (AdminVdcType)adapter.getVcloudClient().getResource(new URI(record.getHref()), AdminVdcType.class);
    		
    		String allocationModel = vdcType.getAllocationModel();
    		// Known API values become display labels; for example, AllocationPool becomes
    		// Allocation Pool. Any other value passes through unchanged, and a null value makes
    		// the switch throw NullPointerException, which the outer catch logs.
    		switch (allocationModel) {
    			case "AllocationVApp":
    				allocationModel = "Pay-As-You-Go";
    				break;
    			case "AllocationPool":
    				allocationModel = "Allocation Pool";
    				break;
    			case "ReservationPool":
    				allocationModel = "Reservation Pool";
    				break;
    		}
    		metricDataList.add(new MetricData(VCloudConstants.METRIC_OTHERS_ALLOCATION_MODEL, currentTime, allocationModel));
    		logger.debug("allocationModel : " + allocationModel);
    		long cpuSpeed = vdcType.getVCpuInMhz();
    		metricDataList.add(new MetricData(VCloudConstants.METRIC_CPU_SPEED, currentTime, cpuSpeed));
    		logger.debug("cpuSpeed : " + cpuSpeed);
    		ComputeCapacityType computeCapacity = vdcType.getComputeCapacity();
    		if (computeCapacity != null) {
    			CapacityWithUsageType cpu = computeCapacity.getCpu();
    			if (cpu != null) {
    				// Allocated, reserved and used are unboxed through longValue, here and for
    				// memory below, so a null one throws and ends the outer block. Overhead is
    				// always reported as zero.
    				double cpuAllocation = cpu.getAllocated().longValue();
    				double cpuLimit = cpu.getLimit();
    				double cpuOverhead = 0D;
    				double cpuReserved = cpu.getReserved().longValue();
    				double cpuUsed = cpu.getUsed().longValue();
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
    			}
    			CapacityWithUsageType memory = computeCapacity.getMemory();
    			if (memory != null) {
        			double memoryAllocation = memory.getAllocated().longValue();
        			double memoryLimit = memory.getLimit();
        			double memoryOverhead = 0D;
        			double memoryReserved = memory.getReserved().longValue();
        			double memoryUsed = memory.getUsed().longValue();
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
    			}
    			
    		}

			//if we are loading metrics, we are running. check to see if we need to load metadata also
			if (adapter.isCollectMetadata() && adapter.getAdapterInfo().metadataCollectionEnabled) {
				logger.debug("Collecting metadata for Org VDC:" + record.getId());
				// The metadata collector is queued on the adapter's async processor rather than
				// run here, and it receives the already fetched vdcType.
				adapter.getAsyncMetricProcessor().add(new AdminOrganizationVDCMetadataCollector(adapter, record, entity, vdcType));
			}
			
			// A failure among these quota reads is logged by this inner catch and never reaches
			// the outer one. Metrics added before the failure stay in the list.
			try {
					    		if (vdcType != null) {
					    			int networkProvisioned = vdcType.getNetworkQuota();
					    			int networkUsed = vdcType.getUsedNetworkCount();
					    			// The boolean flags become 1 or 0 so they can be reported as
					    			// numbers; for example, thin provisioning turned on gives 1.
					    			int isThinProvisioning = (vdcType.isIsThinProvision()) ? 1 : 0;
					    			int isFastProvisioning = (vdcType.isUsesFastProvisioning()) ? 1 : 0; 
					    			int vmQuota = vdcType.getVmQuota();
					        		metricDataList.add(new MetricData(VCloudConstants.METRIC_NETWORK_MAX_PROVISIONED, currentTime, networkProvisioned));
					    			logger.debug("networkProvisioned : " + networkProvisioned);
					        		metricDataList.add(new MetricData(VCloudConstants.METRIC_NETWORK_USED, currentTime, networkUsed));
					    			logger.debug("networkUsed : " + networkUsed);
					        		metricDataList.add(new MetricData(VCloudConstants.METRIC_STORAGE_IS_THIN_PROVISIONING, currentTime, isThinProvisioning));
					    			logger.debug("isThinProvisioning : " + isThinProvisioning);
					        		metricDataList.add(new MetricData(VCloudConstants.METRIC_STORAGE_IS_FAST_PROVISIONING, currentTime, isFastProvisioning));
					    			logger.debug("isFastProvisioning : " + isFastProvisioning);
					        		metricDataList.add(new MetricData(VCloudConstants.METRIC_OTHERS_VM_QUOTA, currentTime, vmQuota));
					    			logger.debug("vmQuota : " + vmQuota);
					    			
					    		}
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
  	  	} catch (Exception e) {
  	  		logger.error(e.getMessage(), e);
  	  	}

    	// Read from the query record rather than the fetched VDC, so it is added even when the
    	// fetch above failed; a null name adds nothing.
    	String pvdc = record.getProviderVdcName();
    	if (pvdc != null) {
    		metricDataList.add(new MetricData(new MetricKey(true, new String[]{"others", "pvdc"}), System.currentTimeMillis(), pvdc));
    	}
    	
    	
		// A VDC in the list gets two metrics, both with value 1, under the separate keys
		// firewall_enabled and firewall_isenabled. A VDC not in the list gets neither metric, not
		// a zero.
		if (orgvdcIdsWithDistributedFirewallEnabled.contains(record.getId())) {
			metricDataList.add(new MetricData(new MetricKey(true, new String[]{"others", "firewall_enabled"}), System.currentTimeMillis(), 1D));
			metricDataList.add(new MetricData(new MetricKey(new String[]{"others", "firewall_isenabled"}), System.currentTimeMillis(), 1D));
		}
		
		logger.info("Number of Metrics found for " + name + " : " + metricDataList.size());
		return metricDataList;
	}
}
