/*
 * Reports the parent name for one resource pool relation record and stores it in the shared data
 * map under a caller-given identifier. The record's type chooses the metric: a provider VDC
 * relation yields the provider VDC's name, and an org VDC relation yields the VDC's name, each
 * only when the parent is found in the adapter's cache. Any other record type gives an empty list.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.common.CommonMetricCollector;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.IEntity;
import com.galvarex.adapter3.vcloud.vmentity.VMEntity;
import com.galvarex.alive.common.adapter3.MetricData;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultOrgVdcResourcePoolRelationRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultProviderVdcResourcePoolRelationRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;

/**
 * Resource Pool (Parent Object:  Provider VDC and Organization VDC)
 *
 */
public class ResourcePoolMetricCollector extends CommonMetricCollector {

	/**
	 * Key for the data map. It takes the place of the entity UUID because the superclass is given
	 * a null entity, and the entity argument is not stored.
	 */
	String identifer;
	
	public ResourcePoolMetricCollector(VCloudAdapter adapter, QueryResultRecordType record,
			VMEntity entity, String identifier) {
		super(adapter, record, null);
		this.identifer = identifier;
	}
	
	@Override
	public void collect() {
		logger.info("starting resourcepool metric collect for " + identifer + " at " + System.currentTimeMillis());
		// As in the other collectors, a list already stored under this identifier is kept and not
		// rebuilt.
		MetricData.MetricDataList metricDataList = data.get(identifer);
		if (metricDataList == null) {
			metricDataList = getCommonMetrics();
			data.put(identifer, metricDataList);
		}
		logger.info("completed resourcepool metric collect for " + identifer + " at " + System.currentTimeMillis());
	}
	
	@Override
	protected MetricData.MetricDataList getCommonMetrics() {
		MetricData.MetricDataList mdl = new MetricData.MetricDataList();
		if (this.record instanceof QueryResultProviderVdcResourcePoolRelationRecordType) {
			QueryResultProviderVdcResourcePoolRelationRecordType record = (QueryResultProviderVdcResourcePoolRelationRecordType)this.record;
			String pvdcId = record.getProviderVdc();
			// The parent href is reduced to an ID before the cache lookup; a parent missing from
			// the cache adds no metric.
			IEntity pvdc = adapter.getVcloudCache().get(MiscUtils.parseIdFromHref(pvdcId));
			if (pvdc != null) {
				String name = pvdc.getResourceKey().getResourceName();
				mdl.add(new MetricData(new MetricKey(true, new String[]{"others", "pvdc"}), System.currentTimeMillis(), name));
			}
		}
		if (this.record instanceof QueryResultOrgVdcResourcePoolRelationRecordType) {
			QueryResultOrgVdcResourcePoolRelationRecordType record = (QueryResultOrgVdcResourcePoolRelationRecordType)this.record;
			String vdcId = record.getVdc();
			IEntity vdc = adapter.getVcloudCache().get(MiscUtils.parseIdFromHref(vdcId));
			if (vdc != null) {
				String name = vdc.getResourceKey().getResourceName();
				mdl.add(new MetricData(new MetricKey(true, new String[]{"others", "vdc"}), System.currentTimeMillis(), name));
			}
		}
		return mdl;
	}
}
