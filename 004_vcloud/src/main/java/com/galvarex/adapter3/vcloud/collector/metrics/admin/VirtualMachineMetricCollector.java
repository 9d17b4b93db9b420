/*
 * Builds metrics for one admin VM record and stores them in the inherited data map under the id
 * parsed from the record's href. On a cache miss it starts with the superclass's common VM
 * metrics. It adds a chain-length entry of 0.0 when a VmType was supplied. When both metadata
 * flags are on, it queues an asynchronous metadata collector.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.VCloudConstants;
import com.galvarex.adapter3.vcloud.collector.metrics.async.impl.VirtualMachineMetadataCollector;
import com.galvarex.adapter3.vcloud.collector.metrics.common.VirtualMachineCommonMetricCollector;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.IEntity;
import com.galvarex.alive.common.adapter3.MetricData;
import com.galvarex.alive.common.adapter3.MetricData.MetricDataList;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminVMRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.VmType;

public class VirtualMachineMetricCollector extends VirtualMachineCommonMetricCollector {

    public VirtualMachineMetricCollector(VCloudAdapter vcloudAdapter, QueryResultAdminVMRecordType record, IEntity entity, VmType vm) {
        super(vcloudAdapter, record, entity, vm);
    }
    
    @Override
    public void collect() {
        logger.info("starting Virtual Machine metric collect for " + record.getId() + " at " + System.currentTimeMillis());
        
        // The id is parsed here and again for the put. The same href yields the same key both
        // times.
        MetricDataList metricDataList = data.get(MiscUtils.parseIdFromHref(record.getHref()));

        if (metricDataList == null) {
            metricDataList = getVirtualMachineMetricData();
            data.put(MiscUtils.parseIdFromHref(record.getHref()), metricDataList);
        }

        logger.info("completed Virtual Machine metric collect for " + record.getId() + " at " + System.currentTimeMillis());

    }
    
    private MetricDataList getVirtualMachineMetricData() {
        // This local narrows the inherited record field to the admin VM type and hides it for the
        // rest of the method.
        QueryResultAdminVMRecordType record = (QueryResultAdminVMRecordType)this.record;
        String uuid = MiscUtils.parseIdFromHref(record.getHref());
        logger.info("Collecting VM Metrics for " + record.getName());
        MetricDataList metricDataList = new MetricDataList();
        long currentTime = System.currentTimeMillis();

        try {
            // Common metrics come first. If they throw, the outer catch skips both the
            // chain-length entry and metadata queueing.
            metricDataList.addAll(super.getCommonMetrics());

            // Chain length is recorded only when a VmType was passed in. Its own try means a
            // failure here does not stop metadata queueing.
            if (vm != null) {
                try {
                    
                    metricDataList.add(new MetricData(VCloudConstants.METRIC_OTHERS_CHAIN_LENGTH, currentTime, 0.0));
                    logger.debug("chainLength : 0");
                } catch (Exception e) {
                    logger.error("Failed to get chain length for " + uuid, e);
                }
            }
            
            if (adapter.isCollectMetadata() && adapter.getAdapterInfo().metadataCollectionEnabled) {
                logger.debug("Collecting metadata for vapp: " + record.getId());
                // Metadata is processed asynchronously and is not part of the returned list.
                adapter.getAsyncMetricProcessor().add(new VirtualMachineMetadataCollector(adapter, record, entity, vm));
            }
            
        } catch (Exception e) {
            logger.error("something went wrong while collecting metrics for vm " + uuid, e);
        }
        
        // The count reflects whatever was added before any failure.
        logger.info("Number of Metrics found for " + uuid + " : " + metricDataList.size());
        return metricDataList;
    }

}
