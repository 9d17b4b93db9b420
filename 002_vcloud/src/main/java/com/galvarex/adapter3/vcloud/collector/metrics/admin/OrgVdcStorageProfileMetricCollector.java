/*
 * Collects metrics for one org VDC storage profile record by reusing the parent's getCommonMetrics
 * unchanged, and stores the result in the inherited data map under the entity's UUID. Calling
 * collect again for a UUID that already has an entry leaves that entry as it is.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.common.OrgVDCStorageProfileCommonMetricCollector;
import com.galvarex.adapter3.vcloud.vmentity.VCloudEntity;
import com.galvarex.alive.common.adapter3.MetricData.MetricDataList;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;

public class OrgVdcStorageProfileMetricCollector extends OrgVDCStorageProfileCommonMetricCollector {

	public OrgVdcStorageProfileMetricCollector(VCloudAdapter vcloudAdapter, QueryResultRecordType record, VCloudEntity entity) {
		super(vcloudAdapter, record, entity);
	}

	@Override
	public void collect() {
		logger.info("starting org vdc storage profile metric collect for " + record.getId() + " at " + System.currentTimeMillis());

		// Only an absent entry triggers collection; an existing list, even an empty one, is kept.
		MetricDataList metricDataList = data.get(entity.getUuid());
		if (metricDataList == null) {
			metricDataList = getOrgVDCStorageProfileMetrics();
			data.put(entity.getUuid(), metricDataList);
		}

		logger.info("completed org vdc storage profile metric collect for " + record.getId() + " at " + System.currentTimeMillis());
	}

	private MetricDataList getOrgVDCStorageProfileMetrics() {
		return super.getCommonMetrics();
	}
}
