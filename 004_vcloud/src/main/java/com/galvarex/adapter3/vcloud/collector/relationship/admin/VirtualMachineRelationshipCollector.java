/*
 * For one admin VM query record, fetches the full VM resource and queues a metric collection task
 * that receives it. Both happen only outside the first collect cycle. Nothing is written to the
 * relationship map here. If the fetch fails, the error is logged and the metric collector receives
 * a null VmType.
 */
package com.galvarex.adapter3.vcloud.collector.relationship.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricCollectorTask;
import com.galvarex.adapter3.vcloud.collector.metrics.admin.VirtualMachineMetricCollector;
import com.galvarex.adapter3.vcloud.collector.relationship.RelationshipCollector;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.IEntity;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminVMRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.VmType;

import java.net.URI;

public class VirtualMachineRelationshipCollector extends RelationshipCollector {

	/**
	 * Not used by this class's own logic; it is handed to the metric collector.
	 */
	private IEntity vm;
	
	/**
	 * VirtualMachineRelationshipCollector
	 * 
	 * @param vcloudAdapter
	 * @param queryResultAdminVMRecordType
	 * @param vm
	 */
	public VirtualMachineRelationshipCollector(VCloudAdapter vcloudAdapter,
            QueryResultAdminVMRecordType queryResultAdminVMRecordType, IEntity vm) {
		super(vcloudAdapter, queryResultAdminVMRecordType);
        this.vm = vm;
	}

	@Override
	public void collect() {
		logger.info("starting Virtual Machine relationship collect for "+ record.getId() + " at " + System.currentTimeMillis());

		QueryResultAdminVMRecordType queryResultAdminVMRecordType = (QueryResultAdminVMRecordType) record;
		// The ID parsed from the href is used only to identify the VM in the error log.
		String uuid = MiscUtils.parseIdFromHref(queryResultAdminVMRecordType.getHref());
		String name = queryResultAdminVMRecordType.getName();

        VmType vmType = null;
        // On the first cycle no request is made and vmType stays null.
        if(!adapter.isFirstCollectCycle()) {
            logger.debug("Collecting advanced vm details: " + queryResultAdminVMRecordType.getId());
            try {
                vmType = adapter.getVcloudClient().getResource(new URI(queryResultAdminVMRecordType.getHref()), VmType.class);
            } catch (Exception e) {
                logger.error("VM not found " + uuid + " " + name, e);
            }
        }

        // Runs after the fetch so the metric collector gets the loaded VmType, or null if the
        // fetch failed. The future is added to the adapter's shared metric task list.
        if(!adapter.isFirstCollectCycle()) {
			// Run the metric collector
            adapter.getMetricCollectorTasks().add(metricCollectorTaskExecutor.submit(new MetricCollectorTask(new VirtualMachineMetricCollector(adapter, queryResultAdminVMRecordType, vm, vmType))));
        }

        // Not needed for now.
        if(adapter.getAdapterInfo().datastoreToStoragePolicyRelationshipCollectionEnabled && vmType != null) {
            queryResultAdminVMRecordType.getVc();
            Object datastoreRefNameToStorageProfileName = null;
        }

		logger.info("Completed Virtual Machine relationship collect for "+ record.getId() + " at " + System.currentTimeMillis());
	}
}
