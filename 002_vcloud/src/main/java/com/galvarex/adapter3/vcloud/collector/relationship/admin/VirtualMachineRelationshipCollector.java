/*
 * Starts metric collection for one VM record: on every cycle after the first it submits a
 * VirtualMachineMetricCollector task and adds its Future to the adapter's task list. No ids are
 * written to relationshipMap for the VM, and the collector is built from the record and the entity
 * passed in.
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

public class VirtualMachineRelationshipCollector extends RelationshipCollector {
	
	/**
	 * Entity passed through unchanged to the metric collector.
	 */
	private IEntity vm;
	
	public VirtualMachineRelationshipCollector(VCloudAdapter vcloudAdapter, QueryResultAdminVMRecordType record, IEntity vmEntity) {
		super(vcloudAdapter, record);
		vm = vmEntity;
	}
	
	@Override
	public void collect() {
		logger.info("starting Virtual Machine relationship collect for " + record.getId() + " at " + System.currentTimeMillis());
		
		QueryResultAdminVMRecordType record = (QueryResultAdminVMRecordType)this.record;
		
		String uuid = MiscUtils.parseIdFromHref(record.getHref());
		String vmName = record.getName();
		// The VM resource is not fetched here; the metric collector receives no VmType
		VmType vmType = null;
		// On the first collect cycle no metric task is submitted, so only the start and end
		// messages are logged.
		if (!adapter.isFirstCollectCycle()) {
			adapter.getMetricCollectorTasks().add(metricCollectorTaskExecutor.submit(new MetricCollectorTask(new VirtualMachineMetricCollector(adapter, record, vm, vmType))));
		}
		
		if (adapter.getAdapterInfo().datastoreToStoragePolicyRelationshipCollectionEnabled && vmType != null) {
			String vc = record.getVc();
			Boolean useLinkedClones = null;
		}
		
		logger.info("Completed Virtual Machine relationship collect for " + record.getId() + " at " + System.currentTimeMillis());
	}
}
