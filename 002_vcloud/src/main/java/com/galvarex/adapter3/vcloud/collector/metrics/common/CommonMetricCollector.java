/*
 * Base for the per-entity common collectors: each subclass fills getCommonMetrics with a
 * MetricDataList built from its query record, and addIfNotNull lets it append readings that may be
 * missing.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.common;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricDataCollector;
import com.galvarex.adapter3.vcloud.vmentity.VCloudEntity;
import com.galvarex.alive.common.adapter3.MetricData;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;

public abstract class CommonMetricCollector extends MetricDataCollector {

	public CommonMetricCollector(final VCloudAdapter adapter, final QueryResultRecordType record,
			final VCloudEntity entity) {
		super(adapter, record, entity);
	}

	protected abstract MetricData.MetricDataList getCommonMetrics();

	/**
	 * Appends md only when it is non-null, so callers can pass results straight through; mdl
	 * itself must be non-null.
	 */
	protected void addIfNotNull(MetricData.MetricDataList mdl, final MetricData md) {
		if (md != null) {
			mdl.add(md);
		}
	}
}
