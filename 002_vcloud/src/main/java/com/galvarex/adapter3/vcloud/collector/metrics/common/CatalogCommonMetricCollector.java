/*
 * Builds the shared metric list for a catalog record by reading named values off the query record
 * and adding one metric that names the vCloud host from the adapter's info. It extends
 * CommonMetricCollector and uses its addIfNotNull helper, so any reading that comes back null is
 * left out. Concrete subclasses supply the rest of the collector.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.common;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.vmentity.VCloudEntity;
import com.galvarex.alive.common.adapter3.MetricData;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminCatalogRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultCatalogRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;

public abstract class CatalogCommonMetricCollector extends CommonMetricCollector {
	public CatalogCommonMetricCollector(final VCloudAdapter vcloudAdapter, final QueryResultRecordType record,
			final VCloudEntity entity) {
		super(vcloudAdapter, record, entity);
	}

	@Override
	protected MetricData.MetricDataList getCommonMetrics() {
		final QueryResultRecordType typedRecord = this.record;
		final MetricData.MetricDataList mdl = new MetricData.MetricDataList();
		// Only catalog and admin catalog records are read. A null record or any other record type
		// returns an empty list, without even the vcd entry.
		if (typedRecord != null
				&& (typedRecord instanceof QueryResultCatalogRecordType || typedRecord instanceof QueryResultAdminCatalogRecordType)) {
			addIfNotNull(mdl, super.getMetricData(typedRecord, "getNumberOfMedia", new MetricKey(false, "General",
					"numberOfMedia"), false));
			addIfNotNull(mdl, super.getMetricData(this.record, "getNumberOfTemplates", new MetricKey(false, "General",
					"numberOfTemplates"), false));
			addIfNotNull(mdl, super.getMetricData(typedRecord, "getOwnerName", new MetricKey(true, "General",
					"Owner"), true));
			addIfNotNull(mdl, super.getMetricData(typedRecord, "getOrgName", new MetricKey(true, "General",
					"Organization"), true));
			// Once the type check passes, the vcd metric is added without condition, stamped with
			// the current time and the host name from the adapter info.
			mdl.add(new MetricData(new MetricKey(true, "General", "vcd"), System.currentTimeMillis(), adapter
					.getAdapterInfo().vCloudHost));
		}
		return mdl;
	}

}
