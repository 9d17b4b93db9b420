/*
 * Collects metrics for a vApp template and caches them in the shared `data` map by entity UUID,
 * skipping the work when an entry already exists. The synchronous result is only the inherited
 * common metrics. When metadata collection is enabled, a separate metadata collector is also
 * queued on the adapter's async processor, and its output does not appear in the list returned
 * here.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.async.impl.VAppTemplateMetadataCollector;
import com.galvarex.adapter3.vcloud.collector.metrics.common.VAppTemplateCommonMetricCollector;
import com.galvarex.adapter3.vcloud.vmentity.VCloudEntity;
import com.galvarex.alive.common.adapter3.MetricData;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;

public class VAppTemplateMetricCollector extends VAppTemplateCommonMetricCollector {

	public VAppTemplateMetricCollector(VCloudAdapter adapter, QueryResultRecordType record, VCloudEntity entity) {
		super(adapter, record, entity);
	}

	@Override
	public void collect() {
		logger.info("starting vapp template metric collect for "
				+ record.getId() + " at " + System.currentTimeMillis());
		MetricData.MetricDataList metricDataList = data.get(entity.getUuid());
		if (metricDataList == null) {
			metricDataList = getVappTemplateMetricData();
			data.put(entity.getUuid(), metricDataList);
		}
		logger.info("completed vapp Template metric collect for "
				+ record.getId() + " at " + System.currentTimeMillis());
	}

	private MetricData.MetricDataList getVappTemplateMetricData() {
		// Both the adapter flag and the adapter-info flag must be true; if either is off, only
		// common metrics are produced.
		if(adapter.isCollectMetadata() && adapter.getAdapterInfo().metadataCollectionEnabled){
			logger.debug("Collecting metadata for Vapp Template" + record.getId());
			// This only queues the metadata task, so it may run after this method returns.
			adapter.getAsyncMetricProcessor().add(new VAppTemplateMetadataCollector(adapter, record, entity));
		}
		MetricData.MetricDataList mdl = super.getCommonMetrics();
		return mdl;
	}

}
