/*
 * Builds the tenant-side metric list for an organization VDC, which collect caches in the
 * inherited data map under the entity's UUID and builds only when no entry exists. The builder
 * starts from the superclass's common metrics and fetches the full VDC resource through the vCloud
 * client using the record's href. It then appends the allocation model, CPU and memory capacity
 * figures, and network and VM quotas, and can queue an asynchronous metadata collector. Failures
 * after the fetch starts are logged rather than thrown, so callers get whatever metrics were added
 * before the failure.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.tenant;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.VCloudConstants;
import com.galvarex.adapter3.vcloud.collector.metrics.async.impl.OrganizationVDCMetadataCollector;
import com.galvarex.adapter3.vcloud.collector.metrics.common.OrganizationVDCCommonMetricCollector;
import com.galvarex.adapter3.vcloud.vmentity.OrganizationVDC;
import com.galvarex.alive.common.adapter3.MetricData;
import com.vmware.vcloud.api.rest.schema_v1_5.CapacityWithUsageType;
import com.vmware.vcloud.api.rest.schema_v1_5.ComputeCapacityType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultOrgVdcRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.VdcType;

import java.net.URI;

public class OrganizationVDCTenantMetricCollector extends OrganizationVDCCommonMetricCollector {
    public OrganizationVDCTenantMetricCollector(VCloudAdapter vcloudAdapter, QueryResultRecordType record, OrganizationVDC entity) {
        super(vcloudAdapter, record, entity);
    }

    @Override
    public void collect() {
        logger.info("starting org vdc metric collect for " + record.getId() + " at " + System.currentTimeMillis());
        MetricData.MetricDataList metricDataList = data.get(entity.getUuid());
        if (metricDataList == null) {
            metricDataList = getOrgVDCTenantMetricData();
            data.put(entity.getUuid(), metricDataList);
        }
        logger.info("completed org vdc metric collect for " + record.getId() + " at " + System.currentTimeMillis());
    }

    public MetricData.MetricDataList getOrgVDCTenantMetricData(){
        // The cast assumes an org VDC query record. Any other record type throws
        // ClassCastException here, outside the try block, so it propagates out of collect.
        QueryResultOrgVdcRecordType record = (QueryResultOrgVdcRecordType) this.record;
        logger.info("Collecting OVDC Metrics for Org Tenant Credential" + record.getName());
        String name = record.getName();
        MetricData.MetricDataList metricDataList = super.getCommonMetrics();
        // One timestamp is shared by every metric added below, so they all report the same
        // collection time.
        long collectTime = System.currentTimeMillis();
        try {
            // get allocation model from API
            VdcType vdcType = adapter.getVcloudClient().getResource(new URI(record.getHref()), VdcType.class);
            String allocationModel = vdcType.getAllocationModel();
            //parse the allocation model
            switch(allocationModel){
                case "AllocationVApp" :
                    allocationModel ="Pay-As-You-Go";
                    break;
                case "AllocationPool" :
                    allocationModel="Allocation Pool";
                    break;
                case "ReservationPool":
                    allocationModel="Reservation Pool";
                    break;
            }
            // The allocation model is added as a string-valued metric, unlike the numeric ones
            // that follow.
            metricDataList.add(new MetricData(VCloudConstants.METRIC_OTHERS_ALLOCATION_MODEL,collectTime,allocationModel));
            logger.debug("allocationModel : " + allocationModel);

            ComputeCapacityType computeCapacity = vdcType.getComputeCapacity();

            // Each block is optional: a missing compute capacity, CPU or memory block omits its
            // five metrics rather than reporting zeros.
            if (computeCapacity != null ) {
                CapacityWithUsageType cpu = computeCapacity.getCpu();
                if (cpu != null) {
                    // These values are read via longValue and widened to double. If one getter
                    // throws, the outer catch stops collection, but entries already added stay in
                    // the list because it is mutated in place.
                    double cpuAllocation = cpu.getAllocated().longValue();
                    double cpuLimit = cpu.getLimit();
                    double cpuOverhead = cpu.getOverhead().longValue();
                    double cpuReserved = cpu.getReserved().longValue();
                    double cpuUsed = cpu.getUsed().longValue();

                    // Metrics are added in the fixed order allocation, used, reserved, limit,
                    // overhead, and memory below follows the same order.
                    metricDataList.add(new MetricData(VCloudConstants.METRIC_CPU_ALLOCATION, collectTime, cpuAllocation));
                    logger.debug("cpuAllocation :" + cpuAllocation);
                    metricDataList.add(new MetricData(VCloudConstants.METRIC_CPU_USED, collectTime, cpuUsed));
                    logger.debug("cpuUsed :" + cpuUsed);
                    metricDataList.add(new MetricData(VCloudConstants.METRIC_CPU_RESERVED, collectTime, cpuReserved));
                    logger.debug("cpuReserved :" + cpuReserved);
                    metricDataList.add(new MetricData(VCloudConstants.METRIC_CPU_LIMIT, collectTime, cpuLimit));
                    logger.debug("cpuLiimit :" + cpuLimit);
                    metricDataList.add(new MetricData(VCloudConstants.METRIC_CPU_OVERHEAD, collectTime, cpuOverhead));
                    logger.debug("cpuOverhead :" + cpuOverhead);
                }

                CapacityWithUsageType memory = computeCapacity.getMemory();
                if (memory != null) {
                    double memoryAllocation = memory.getAllocated().longValue();
                    double memoryLimit = memory.getLimit();
                    double memoryOverhead = memory.getOverhead().longValue();
                    double memoryReserved = memory.getReserved().longValue();
                    double memoryUsed = memory.getUsed().longValue();

                    metricDataList.add(new MetricData(VCloudConstants.METRIC_MEMORY_ALLOCATION, collectTime, memoryAllocation));
                    logger.debug("memoryAllocation :" + memoryAllocation);
                    metricDataList.add(new MetricData(VCloudConstants.METRIC_MEMORY_USED, collectTime, memoryUsed));
                    logger.debug("memoryUsed :" + memoryUsed);
                    metricDataList.add(new MetricData(VCloudConstants.METRIC_MEMORY_RESERVED, collectTime, memoryReserved));
                    logger.debug("memoryReserved :" + memoryReserved);
                    metricDataList.add(new MetricData(VCloudConstants.METRIC_MEMORY_LIMIT, collectTime, memoryLimit));
                    logger.debug("memoryLiimit :" + memoryLimit);
                    metricDataList.add(new MetricData(VCloudConstants.METRIC_MEMORY_OVERHEAD, collectTime, memoryOverhead));
                    logger.debug("memoryOverhead :" + memoryOverhead);
                }
            }

            // collect metadata if enabled
            if (adapter.isCollectMetadata() && adapter.getAdapterInfo().metadataCollectionEnabled) {
                logger.debug("Collecting metadata for Org VDC:" + record.getId());
                adapter.getAsyncMetricProcessor().add(new OrganizationVDCMetadataCollector(adapter, record, entity, vdcType));
            }

            // This inner try keeps a failure in the quota getters from reaching the outer handler;
            // either way the list keeps everything added earlier.
            try {
                if (vdcType != null) {
                    int networkProvisioned = vdcType.getNetworkQuota();
                    int networkUsed = vdcType.getUsedNetworkCount();
                    int vmQuota = vdcType.getVmQuota();
                    metricDataList.add(new MetricData(VCloudConstants.METRIC_NETWORK_MAX_PROVISIONED, collectTime, networkProvisioned));
                    logger.debug("networkProvisioned : " + networkProvisioned);
                    metricDataList.add(new MetricData(VCloudConstants.METRIC_NETWORK_USED, collectTime, networkUsed));
                    logger.debug("networkUsed : " + networkUsed);
                    metricDataList.add(new MetricData(VCloudConstants.METRIC_OTHERS_VM_QUOTA, collectTime, vmQuota));
                    logger.debug("vmQuota : " + vmQuota);
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }catch(Exception e){
            logger.error(e.getMessage(), e);
        }
        // The logged count includes the common metrics as well as those appended above.
        logger.info("Number of Metrics found for " + name + " : " + metricDataList.size());
        return metricDataList;
    }

}
