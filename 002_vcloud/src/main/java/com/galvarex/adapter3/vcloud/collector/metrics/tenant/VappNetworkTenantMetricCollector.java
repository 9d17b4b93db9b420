/*
 * Reports the busy state of a vApp network for the tenant path. Unlike the sibling collectors it
 * extends MetricDataCollector directly, so the list starts empty instead of from common metrics
 * and holds a single entry. collect stores that list in the inherited data map under the entity's
 * UUID, building it only when no entry exists.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.tenant;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.VCloudConstants;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricDataCollector;
import com.galvarex.adapter3.vcloud.vmentity.VappNetworkEntity;
import com.galvarex.alive.common.adapter3.MetricData;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultVAppNetworkRecordType;

public class VappNetworkTenantMetricCollector extends MetricDataCollector  {

    public VappNetworkTenantMetricCollector(VCloudAdapter vcloudAdapter, QueryResultVAppNetworkRecordType record, VappNetworkEntity entity) {
        super(vcloudAdapter,record, entity);
    }

    @Override
    public void collect() {
        logger.info("starting vapp network metric collect for " + record.getId() + " at " + System.currentTimeMillis());
        MetricData.MetricDataList metricDataList = data.get(entity.getUuid());
        if (metricDataList == null) {
            metricDataList = getVappNetworkMetricData();
            data.put(entity.getUuid(), metricDataList);
        }
        logger.info("completed vapp network metric collect for " + record.getId() + " at " + System.currentTimeMillis());
    }

    private MetricData.MetricDataList getVappNetworkMetricData(){
        QueryResultVAppNetworkRecordType record = (QueryResultVAppNetworkRecordType) this.record;
        String name = record.getName();
        logger.info("Collecting VAPP Network Metrics for Tenant Org Credential " + name);
        long collectionTime = System.currentTimeMillis();
        MetricData.MetricDataList metricDataList = new MetricData.MetricDataList();
        // The Boolean flag is unboxed by the conditional: true maps to 1.0 and false to 0.0. A
        // null flag throws NullPointerException, which nothing here catches.
        Boolean isBusy = record.isIsBusy();
        metricDataList.add(new MetricData(VCloudConstants.METRIC_OTHERS_BUSY, collectionTime, isBusy ? 1.0 : 0.0));

        logger.info("Number of Metrics found for " + name + " : " + metricDataList.size());
        long endTime = System.currentTimeMillis();

        // The elapsed time covers only building this one-entry list, measured from the same
        // timestamp stamped on the metric.
        logger.debug("Total time taken to collect Metadata for vApp: " + (endTime - collectionTime) + "ms");
        return metricDataList;
    }
}
