/*
 * Produces the common metric list for a media record: catalog name, size in bytes, storage
 * profile, owner and vDC names read from the record, the organization name resolved through the
 * adapter's entity cache, and the vCloud host. Null readings are dropped through addIfNotNull.
 * Nothing is produced unless the record is a media or admin media record.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.common;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.IEntity;
import com.galvarex.adapter3.vcloud.vmentity.VCloudEntity;
import com.galvarex.alive.common.adapter3.MetricData;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminMediaRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultMediaRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;

public abstract class MediaCommonMetricCollector extends CommonMetricCollector {

	public MediaCommonMetricCollector(VCloudAdapter adapter, QueryResultRecordType record, VCloudEntity entity) {
		super(adapter, record, entity);
	}

	@Override
	protected MetricData.MetricDataList getCommonMetrics() {
		final QueryResultRecordType typedRecord = this.record;
		final MetricData.MetricDataList mdl = new MetricData.MetricDataList();
		if (typedRecord != null
				&& (typedRecord instanceof QueryResultMediaRecordType || typedRecord instanceof QueryResultAdminMediaRecordType)) {
			addIfNotNull(mdl, super.getMetricData(this.record, "getCatalogName", new MetricKey(true, "General",
					"catalog"), true));
			addIfNotNull(mdl, super.getMetricData(this.record, "getStorageB",
					new MetricKey(false, "General", "storageB"), false));
			MetricData storageProfileName = super.getMetricData(this.record, "getStorageProfileName", new MetricKey(
					true, "General", "storageProfileName"), true);
			// The storage profile reading is handled on its own so its value can be rewritten
			// before it is added. A value equal to "*" in any case becomes "* (Any)", while a name
			// such as "gold" is kept as is.
			if (storageProfileName != null) {
				if (storageProfileName.getStringValue().equalsIgnoreCase("*")) {
					storageProfileName.setStringValue("* (Any)");
				}
				addIfNotNull(mdl, storageProfileName);
			}
			addIfNotNull(mdl, super.getMetricData(this.record, "getOwnerName",
					new MetricKey(true, "General", "Owner"), true));
			addIfNotNull(mdl, super.getMetricData(this.record, "getVdcName",
					new MetricKey(true, "General", "vdc"), true));

			// The record's org reference is turned into an id with parseIdFromHref and looked up
			// in the adapter's cache. The org metric carries the cached entity's resource name and
			// is left out when either the reference or the cache entry is missing.
			Object orgIdObj = super.invoke(this.record, "getOrg");
			if (orgIdObj != null) {
				String orgId = MiscUtils.parseIdFromHref(orgIdObj.toString());
				IEntity org = this.adapter.getVcloudCache().get(orgId);
				if (org != null) {
					mdl.add(new MetricData(new MetricKey(true, "General", "org"), System.currentTimeMillis(), org
							.getResourceKey().getResourceName()));
				}
			}
			// Added for every media record, after all the record-derived values.
			mdl.add(new MetricData(new MetricKey(true, "General", "vcd"), System.currentTimeMillis(), adapter
					.getAdapterInfo().vCloudHost));
		}
		return mdl;
	}

}
