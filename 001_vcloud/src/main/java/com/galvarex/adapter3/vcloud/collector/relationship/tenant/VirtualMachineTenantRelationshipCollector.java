/*
 * Records a tenant VM as a child of its container in the shared relationship map and, after the
 * first collect cycle, queues a metric collection for that VM. The VM record comes in through the
 * constructor and is read back from the inherited record field. The parent and child keys are both
 * ids parsed from hrefs. The metric task is submitted to the inherited executor, and its future is
 * kept in the adapter's metric task list.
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
    private VirtualMachine vm;

    public VirtualMachineTenantRelationshipCollector(VCloudAdapter vcloudAdapter, QueryResultVMRecordType record, VirtualMachine vm) {
        super(vcloudAdapter, record);
        this.vm = vm;
    }

    @Override
    public void collect() {
        logger.info("starting Virtual Machine relationship collect for " + this.record.getId() + " at " + System.currentTimeMillis());
        // The inherited field is typed generally, so it is cast back to the VM record type to
        // reach the href and container.
        QueryResultVMRecordType record = (QueryResultVMRecordType) this.record;
        String uuid = MiscUtils.parseIdFromHref(record.getHref());
        // The id parsed from the record's container href becomes the parent key under which this
        // VM's id is listed.
        String vappUUID = MiscUtils.parseIdFromHref(record.getContainer());

        Collection<String> existingChildren = relationshipMap.get(vappUUID);
        // A synchronized set is created the first time a parent is seen, and a VM id added twice
        // is stored once; for an existing set the put below stores the same set again.
        if (existingChildren == null) {
            existingChildren = Collections.synchronizedCollection(new HashSet<>());
        }
        existingChildren.add(uuid);
        relationshipMap.put(vappUUID, existingChildren);

        // On the first cycle only relationships are built; from then on each VM also gets one
        // metric task.
        if (!adapter.isFirstCollectCycle()) {
            adapter.getMetricCollectorTasks().add(metricCollectorTaskExecutor
                    .submit(new MetricCollectorTask(new VirtualMachineTenantMetricCollector(adapter, record, vm))));
        }
        logger.info("Completed Virtual Machine relationship collect for " + this.record.getId() + " at " + System.currentTimeMillis());
    }

}
