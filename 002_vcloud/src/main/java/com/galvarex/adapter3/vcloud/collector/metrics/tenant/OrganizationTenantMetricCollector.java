/*
 * Produces organization metrics for the tenant path from the superclass's common metrics. They are
 * cached in the inherited data map keyed by the organization's UUID.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.tenant;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.common.OrganizationCommonMetricCollector;
import com.galvarex.adapter3.vcloud.vmentity.Organization;
import com.galvarex.alive.common.adapter3.MetricData;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;

public class OrganizationTenantMetricCollector extends OrganizationCommonMetricCollector {
    public OrganizationTenantMetricCollector(VCloudAdapter vcloudAdapter, QueryResultRecordType record, Organization entity) {
        super(vcloudAdapter, record, entity);
    }

    @Override
    public void collect() {
        logger.info("starting org metric collect for " + record.getId() + " at " + System.currentTimeMillis());
        // Only a missing entry leads to collection; an entry already present for this UUID is
        // reused without refreshing it.
        MetricData.MetricDataList metricDataList = data.get(entity.getUuid());
        if (metricDataList == null) {
            metricDataList = getOrgTenantMetricData();
            data.put(entity.getUuid(), metricDataList);
        }
        logger.info("completed org metric collect for " + record.getId() + " at " + System.currentTimeMillis());
    }

    /**
     * Being public, this can be called directly, which bypasses the data-map check in collect.
     */
    public MetricData.MetricDataList getOrgTenantMetricData() {
        return super.getCommonMetrics();
    }
}
