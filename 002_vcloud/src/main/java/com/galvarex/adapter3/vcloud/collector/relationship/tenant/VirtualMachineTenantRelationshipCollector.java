/*
 * Links one VM query record to its parent vApp in the shared relationship map and, after the first
 * collect cycle, queues a metric collection task for that VM. The VM id is parsed from its href,
 * while the parent key is the record's container value used as returned. No try/catch surrounds
 * the work, so an exception reaches the caller and the completion log is skipped.
 */
package com.galvarex.adapter3.vcloud.collector.relationship.tenant;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricCollectorTask;
import com.galvarex.adapter3.vcloud.collector.metrics.tenant.VirtualMachineTenantMetricCollector;
import com.galvarex.adapter3.vcloud.collector.relationship.RelationshipCollector;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.VirtualMachine;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultVMRecordType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public class VirtualMachineTenantRelationshipCollector extends RelationshipCollector {

	/**
	 * Held only to hand to the VM metric collector.
	 */
	private VirtualMachine virtualMachine;

	public VirtualMachineTenantRelationshipCollector(VCloudAdapter vcloudAdapter, QueryResultVMRecordType vmRecord,
			VirtualMachine vm) {
		super(vcloudAdapter, vmRecord);
		virtualMachine = vm;
	}

	@Override
	public void collect() {
		logger.info("starting Virtual Machine relationship collect for " + record.getId() + " at " + System.currentTimeMillis());
		
		// The constructor takes a QueryResultVMRecordType, so the cast holds for instances it
		// builds.
		QueryResultVMRecordType vmRecord = (QueryResultVMRecordType)record;
		
		//Get UUID for record
		String uuid = MiscUtils.parseIdFromHref(vmRecord.getHref());
		
		//Add vm to parent vApp
		String vappUUID = vmRecord.getContainer();
		// An existing child set for the vApp is extended; otherwise a synchronized set is created
		// and stored by the put below.
		Collection<String> existingChildren = relationshipMap.get(vappUUID);
		if(existingChildren == null) {
			existingChildren = Collections.synchronizedCollection(new HashSet<String>());
		}		
		existingChildren.add(uuid);		
		relationshipMap.put(vappUUID, existingChildren);
		
		//Get metrics for VM
		if(!adapter.isFirstCollectCycle()) {
			// The Future is added to the adapter's metric task list so the submitted task can be
			// tracked after this method returns.
			adapter.getMetricCollectorTasks().add(metricCollectorTaskExecutor.submit(new MetricCollectorTask(new VirtualMachineTenantMetricCollector(adapter, vmRecord, virtualMachine))));
		}		
		logger.info("Completed Virtual Machine relationship collect for " + record.getId() + " at " + System.currentTimeMillis());		
	}
}
