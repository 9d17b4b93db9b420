/*
 * Produces metrics for an org VDC storage profile on the tenant path. The list comes unchanged
 * from the superclass's getCommonMetrics and is stored in the inherited data map under the
 * entity's UUID. It is therefore built at most once per UUID while that entry stays in the map.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.tenant;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.common.OrgVDCStorageProfileCommonMetricCollector;
import com.galvarex.adapter3.vcloud.vmentity.VCloudEntity;
import com.galvarex.alive.common.adapter3.MetricData;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;

public class OrgVdcStorageProfileTenantMetricCollector extends OrgVDCStorageProfileCommonMetricCollector{
    public OrgVdcStorageProfileTenantMetricCollector(VCloudAdapter vcloudAdapter, QueryResultRecordType record, VCloudEntity entity) {
        super(vcloudAdapter,  record, entity);
    }

    @Override
    public void collect() {
        logger.info("starting org vdc storage profile metric collect for " + record.getId() + " at " + System.currentTimeMillis());
        // A non-null entry for this UUID short-circuits collection, and the log lines are written
        // either way.
        MetricData.MetricDataList metricDataList = data.get(entity.getUuid());
        if (metricDataList == null) {
            metricDataList = getOrgVDCStorageProfileTenantMetrics();
            data.put(entity.getUuid(), metricDataList);
        }
        logger.info("completed org vdc storage profile metric collect for " + record.getId() + " at " + System.currentTimeMillis());

    }

    private MetricData.MetricDataList getOrgVDCStorageProfileTenantMetrics(){
        return super.getCommonMetrics();
    }

}
