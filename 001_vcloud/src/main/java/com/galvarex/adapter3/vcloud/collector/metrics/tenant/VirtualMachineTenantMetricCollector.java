/*
 * Collects VM metrics under a tenant credential. The list is exactly the parent's common metrics,
 * computed once per VM id parsed from the record href and cached in the shared `data` map. A null
 * VM is passed to the parent, which fetches the VM itself only when advanced metrics are enabled.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.tenant;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.common.VirtualMachineCommonMetricCollector;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.VirtualMachine;
import com.galvarex.alive.common.adapter3.MetricData;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultVMRecordType;

public class VirtualMachineTenantMetricCollector extends VirtualMachineCommonMetricCollector {

	public VirtualMachineTenantMetricCollector(VCloudAdapter vcloudAdapter, QueryResultVMRecordType record,
			VirtualMachine entity) {
		super(vcloudAdapter, record, entity, null);
	}

	@Override
	public void collect() {
		logger.info("starting Virtual Machine metric collect for Org Tenant Credential" + record.getId() + " at " + System.currentTimeMillis());

		// The cache key is the id from the record href, not the entity UUID used by the vDC
		// collector.
		MetricData.MetricDataList metricDataList = data.get(MiscUtils.parseIdFromHref(record.getHref()));
		if(metricDataList == null) {
			metricDataList = getVirtualMachineMetricData();
			data.put(MiscUtils.parseIdFromHref(record.getHref()), metricDataList);
		}
		logger.info("completed Virtual Machine metric collect for Org Tenant Credential" + record.getId() + " at " + System.currentTimeMillis());
	}

	private MetricData.MetricDataList getVirtualMachineMetricData() {
		return super.getCommonMetrics();
	}

}
