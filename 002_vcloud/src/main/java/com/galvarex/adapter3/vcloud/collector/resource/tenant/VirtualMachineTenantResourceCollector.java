/*
 * Builds VirtualMachine entities from every VM query record. Templates, VMs in FAILED_CREATION,
 * and VMs whose VDC or parent vApp id was not already collected are skipped. Each VM id not yet
 * cached becomes a cached entity, with its UUID optionally appended to the name. A relationship
 * collection task is submitted for it, and its future is kept on the adapter. If the collected
 * vApp id set is empty, every record is skipped.
 */
package com.galvarex.adapter3.vcloud.collector.resource.tenant;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.relationship.tenant.VirtualMachineTenantRelationshipCollector;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceCollectorTask;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceDataCollector;
import com.galvarex.adapter3.vcloud.properties.VCloudProperties;
import com.galvarex.adapter3.vcloud.sdk.QueryRecordType;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.VirtualMachine;
import com.vmware.vcloud.api.rest.client.VcdClient;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultVMRecordType;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class VirtualMachineTenantResourceCollector extends ResourceDataCollector {

    public VirtualMachineTenantResourceCollector(VCloudAdapter vcloudAdapter) {
        super(vcloudAdapter);
    }

    @Override
    public void collect() {
        logger.info("starting Virtual Machine resource collect for Org Tenant at " + System.currentTimeMillis());
        try {
            Set<String> collectedVDCIds = adapter.getCollectedOrgVdcIds();
            Set<String> vappIds = adapter.getCollectedVappIds();
            List<QueryResultVMRecordType> records = new ArrayList<>();
            ListIterator<VcdClient.QueryListPage<QueryResultVMRecordType>> queryListPageIterator = adapter.getVcloudClient()
                    .getQuery(QueryRecordType.VM.value(), QueryResultVMRecordType.class).execute();

            while (queryListPageIterator.hasNext()){
                records.addAll(queryListPageIterator.next().getPage());
            }

            for (QueryResultVMRecordType record : records) {
                // A null status passes this test, so only the explicit FAILED_CREATION value, in
                // any letter case, is dropped here.
                if (record.isIsVAppTemplate() || (record.getStatus() != null && record.getStatus().equalsIgnoreCase("FAILED_CREATION"))) {
                    continue;
                }

                String vdcId = record.getVdc();
                if(!collectedVDCIds.contains(vdcId)){
                    continue;
                }

                String identifier = MiscUtils.parseIdFromHref(record.getHref());
                // The container href names the parent vApp and is parsed the same way the vApp
                // collector parses vApp hrefs, so the ids can match.
                String vappId = MiscUtils.parseIdFromHref(record.getContainer());

                if(!vappIds.contains(vappId)){
                    continue;
                }

                // The cache check means a repeated identifier yields one entity and one
                // relationship task.
                if (cache.get(identifier) == null) {
                    String name = record.getName();
                    // For example, a VM named web whose identifier yields UUID u is stored as "web
                    // (u)"; otherwise the record name is used unchanged.
                    if (VCloudProperties.getInstance().isAppendUUIDToVMName()) {
                        name = name + " (" + MiscUtils.extractUUIDFromIdentifier(identifier) + ")";
                    }
                    VirtualMachine vm = new VirtualMachine(adapter.getVCloudId(),identifier, name);
                    cache.put(identifier, vm);
                    // The relationship collector gets both the raw query record and the new
                    // entity. The future returned by the executor is appended to the adapter's
                    // relationship task list.
                    adapter.getRelationshipCollectorTasks().add(relationshipCollectorTaskExecutor.submit(new ResourceCollectorTask(new VirtualMachineTenantRelationshipCollector(adapter, record, vm))));
                }
            }
        } catch (Exception e) {
            // Unlike the vApp collector, no count limit applies; a failure stops the loop, but VMs
            // cached and tasks submitted earlier remain.
            logger.error(e.getMessage(), e);
        }

        logger.info("Completed Virtual Machine resource collect for Org Tenant at " + System.currentTimeMillis());
    }
}
