/*
 * Builds tenant-side metrics for a vApp from its query record, and collect caches the list in the
 * inherited data map by the entity's UUID, building it only when absent. The builder takes the
 * superclass's common metrics and, when the record yields an attribute map, appends CPU
 * allocation, CPU count, memory allocation, VM count and storage parsed from string attributes.
 * Any failure is logged and the list built so far is returned.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.tenant;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.VCloudConstants;
import com.galvarex.adapter3.vcloud.collector.metrics.common.VAppCommonMetricCollector;
import com.galvarex.adapter3.vcloud.vmentity.VApp;
import com.galvarex.alive.common.adapter3.MetricData;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultVAppRecordType;

import java.util.Map;

import javax.xml.namespace.QName;

public class VAppTenantMetricCollector extends VAppCommonMetricCollector {
    public VAppTenantMetricCollector(VCloudAdapter vcloudAdapter, QueryResultVAppRecordType record, VApp entity) {
        super(vcloudAdapter, record, entity);
    }

    @Override
    public void collect() {
        logger.info("starting VApp metric collect for " + record.getId() + " at " + System.currentTimeMillis());
        MetricData.MetricDataList metricDataList = data.get(entity.getUuid());
        if (metricDataList == null) {
            metricDataList = getVAppTenantMetricData();
            data.put(entity.getUuid(), metricDataList);
        }
        logger.info("completed VApp metric collect for " + record.getId() + " at " + System.currentTimeMillis());
    }

    private MetricData.MetricDataList getVAppTenantMetricData() {
        MetricData.MetricDataList mdl = super.getCommonMetrics();
        long collectionTime = System.currentTimeMillis();
        try {
            // invoke is called with the method name as a string, and its result is cast to a
            // QName-to-String map. A null result skips all five metrics, leaving only the common
            // ones.
            Object otherAttributes = super.invoke(record, "getOtherAttributes");
            if (otherAttributes != null) {
                Map<QName, String> attributes = (Map<QName, String>)otherAttributes;
                // Each value defaults to 0 and is parsed in its own try, so one bad attribute does
                // not affect the others.
                double numberOfCPUs = 0;
                double memoryAllocation = 0;
                double storage = 0;
                double numberOfVMs = 0;
                double cpuAllocation = 0;
                try{
                    // QName.valueOf with a plain string builds a name with an empty namespace, so
                    // only attributes with that local name and no namespace are found. A missing
                    // key gives null, and parseDouble throws on null or non-numeric text; both
                    // cases fall back to 0. For example, "2048" yields 2048.0, while an absent
                    // entry yields 0.0.
                    cpuAllocation =Double.parseDouble(attributes.get(QName.valueOf("cpuAllocationInMhz")));
                }catch (Exception e){
                    cpuAllocation = 0;
                }
                try{
                    numberOfCPUs = Double.parseDouble(attributes.get(QName.valueOf("numberOfCpus")));
                }catch (Exception e){
                    numberOfCPUs = 0;
                }
                try{
                    memoryAllocation = Double.parseDouble(attributes.get(QName.valueOf("memoryAllocationMB")));
                }catch (Exception e){
                    memoryAllocation = 0;
                }
                try{
                    storage=Double.parseDouble(attributes.get(QName.valueOf("storageKB")));
                }catch (Exception e){
                    storage = 0;
                }
                try{
                    numberOfVMs=Double.parseDouble(attributes.get(QName.valueOf("numberOfVMs")));
                }catch (Exception e){
                    numberOfVMs = 0;
                }
                // All five metrics are added whenever the map exists, so a reported 0 may mean the
                // attribute was absent or unparseable rather than a true zero.
                mdl.add(new MetricData(VCloudConstants.METRIC_CPU_ALLOCATION, collectionTime, cpuAllocation));
                logger.debug("cpuAllocation : " + cpuAllocation);
                mdl.add(new MetricData(VCloudConstants.METRIC_OTHERS_NUMBER_OF_CPUS, collectionTime, numberOfCPUs));
                logger.debug("numberOfCPUs : " + numberOfCPUs);
                mdl.add(new MetricData(VCloudConstants.METRIC_MEMORY_ALLOCATION, collectionTime, memoryAllocation));
                logger.debug("memoryAllocation : " + memoryAllocation);
                mdl.add(new MetricData(VCloudConstants.METRIC_OTHERS_NUMBER_OF_VMS, collectionTime, numberOfVMs));
                logger.debug("numberOfVMs : " + numberOfVMs);
                mdl.add(new MetricData(VCloudConstants.METRIC_STORAGE_ALLOCATION, collectionTime, storage));
                logger.debug("storage : " + storage);
            }

        } catch (Exception e) {
            logger.error("Failed to retrieve Metrics", e);
        }
        return mdl;
    }

}
