/*
 * Collects size, attached VM count and storage profile name for one independent disk record
 * through the inherited getMetricData, which is given a getter name to read from the record. The
 * list is cached in the data map under the entity's UUID on the first collect only.
 * getCommonMetrics is overridden, so this set replaces the parent's common metrics.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.common.CommonMetricCollector;
import com.galvarex.adapter3.vcloud.vmentity.VCloudEntity;
import com.galvarex.alive.common.adapter3.MetricData;
import com.galvarex.alive.common.adapter3.MetricData.MetricDataList;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;

public class OrgVdcIndependentDiskMetricCollector extends CommonMetricCollector {

	public OrgVdcIndependentDiskMetricCollector(VCloudAdapter vcloudAdapter, QueryResultRecordType record, VCloudEntity entity) {
		super(vcloudAdapter, record, entity);
	}

	@Override
	public void collect() {
		logger.info("starting org vdc independent disk metric collect for " + record.getId() + " at " + System.currentTimeMillis());

		MetricDataList metricDataList = data.get(entity.getUuid());
		if (metricDataList == null) {
			metricDataList = getOrgVDCStorageProfileMetrics();
			data.put(entity.getUuid(), metricDataList);
		}

		logger.info("completed org vdc independent disk metric collect for " + record.getId() + " at " + System.currentTimeMillis());
	}

	private MetricDataList getOrgVDCStorageProfileMetrics() {
		return getCommonMetrics();
	}

	@Override
	protected MetricDataList getCommonMetrics() {
		MetricDataList mdl = new MetricDataList();

		// A null result from either lookup is treated below as the value being unavailable.
		MetricData metricSizeMB = super.getMetricData(record, "getSizeMb", new MetricKey(false, "others", "storageMB"), false);
		MetricData metricSizeKB = super.getMetricData(record, "getSizeB", new MetricKey(false, "others", "storageKB"), false);

		// Size metrics are added only when the MB value exists. With no byte value, the MB figure
		// times 1024 is stored, e.g. 2 MB gives 2048; with a byte value, that value divided by
		// 1024 is stored instead. Both paths use the storageKB key.
		if (metricSizeMB != null) {
			if (metricSizeKB == null) {
				metricSizeKB = new MetricData(new MetricKey(false, "others", "storageKB"), System.currentTimeMillis(), (metricSizeMB.getValue().doubleValue() * 1024));
				mdl.add(metricSizeKB);
			} else {
				addIfNotNull(mdl, new MetricData(new MetricKey(false, "others", "storageKB"), System.currentTimeMillis(), (metricSizeKB.getValue().doubleValue() / 1024)));
			}
		}

		addIfNotNull(mdl, super.getMetricData(record, "getAttachedVmCount", new MetricKey(true, "others", "numberOfAttachedVMs"), true));
		
		MetricData storageProfileName = super.getMetricData(record, "getStorageProfileName", new MetricKey(true, "others", "storageProfileName"), true);
		
		if (storageProfileName != null) {
			// A storage profile name of "*" is shown as "* (Any)"; the comparison ignores case.
			if (storageProfileName.getStringValue().equalsIgnoreCase("*")) {
				storageProfileName.setStringValue("* (Any)");
			}
			mdl.add(storageProfileName);
		}
		
		return mdl;
	}
}
