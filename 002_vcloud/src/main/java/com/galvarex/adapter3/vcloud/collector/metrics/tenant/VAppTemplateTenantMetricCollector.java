/*
 * Produces vApp template metrics on the tenant path entirely from the superclass's
 * getCommonMetrics. The list is stored in the inherited data map under the entity's UUID.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.tenant;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.common.VAppTemplateCommonMetricCollector;
import com.galvarex.adapter3.vcloud.vmentity.VCloudEntity;
import com.galvarex.alive.common.adapter3.MetricData;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;

public class VAppTemplateTenantMetricCollector extends VAppTemplateCommonMetricCollector {
    public VAppTemplateTenantMetricCollector(VCloudAdapter vcloudAdapter, QueryResultRecordType record, VCloudEntity entity) {
        super(vcloudAdapter,record, entity);
    }

    @Override
    public void collect() {
        logger.info("starting vapp template metric collect for " + record.getId() + " at " + System.currentTimeMillis());
        // Collection happens only when this UUID has no stored list. An existing entry is reused,
        // so values are not refreshed on later calls to collect for the same entity.
        MetricData.MetricDataList metricDataList = data.get(entity.getUuid());
        if (metricDataList == null) {
            metricDataList = getVappTemplateMetricData();
            data.put(entity.getUuid(), metricDataList);
        }
        logger.info("completed vapp Template metric collect for " + record.getId() + " at " + System.currentTimeMillis());
    }

    private MetricData.MetricDataList getVappTemplateMetricData(){
       return super.getCommonMetrics();
    }
}
