/*
 * Turns one App Launchpad application JSON object into string property metrics for its entity.
 * collect looks in the inherited data map under the entity's UUID and builds the list only when
 * none is stored there yet. Once a list is stored, a later call for the same entity reuses it
 * instead of reading the application again.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.common.CommonMetricCollector;
import com.galvarex.adapter3.vcloud.vmentity.VCloudEntity;
import com.galvarex.alive.common.adapter3.MetricData;
import com.galvarex.alive.common.adapter3.MetricData.MetricDataList;
import com.galvarex.alive.common.adapter3.MetricKey;

import org.json.simple.JSONObject;

public class ALPApplicationMetricCollector extends CommonMetricCollector {
	/**
	 * Parsed JSON for a single application, read only through get, so a missing key yields null
	 * and its property is skipped.
	 */
	private JSONObject application;

	public ALPApplicationMetricCollector(VCloudAdapter adapter,JSONObject application, VCloudEntity entity) {
		super(adapter, null, entity);
		this.application = application;
	}

	@Override
	public void collect() {
		String app_id = (String) application.get("app_id");
		logger.info("starting admin ALP Application metric collect for "  + app_id + " at " + System.currentTimeMillis());
		MetricDataList metricDataList = data.get(entity.getUuid());
		if (metricDataList == null) {
			metricDataList = getALPApplicationProperties();
			data.put(entity.getUuid(), metricDataList);
		}
		logger.info("completed admin ALP Application metric collect for "  + app_id + " at " + System.currentTimeMillis());
	}

	/**
	 * Each of type, title, summary and version is added only when it is present, and each entry is
	 * stamped with the current time.
	 */
	private MetricDataList getALPApplicationProperties() {
		MetricDataList mdl = new MetricDataList();
		String type = (String) application.get("type");
		if (type != null) {
			mdl.add(new MetricData(new MetricKey(true, "alpApplicationProperties", "type"),System.currentTimeMillis(), type));
		}
		
		JSONObject status = (JSONObject) application.get("status");
		// The status entry is added whenever the status object exists, so its value is null when
		// that object carries no code.
		String code  = status != null ? (String) status.get("code") : null;
		if (status != null) {
			mdl.add(new MetricData(new MetricKey(true, "alpApplicationProperties", "status"),System.currentTimeMillis(), code));
		}
		String title = (String) application.get("title");
		if (title != null) {
			mdl.add(new MetricData(new MetricKey(true, "alpApplicationProperties", "title"),System.currentTimeMillis(), title));
		}
		String summary = (String) application.get("summary");
		if (summary != null) {
			mdl.add(new MetricData(new MetricKey(true, "alpApplicationProperties", "summary"),System.currentTimeMillis(), summary));
		}
		String version = (String) application.get("version");
		if (version != null) {
			mdl.add(new MetricData(new MetricKey(true, "alpApplicationProperties", "version"),System.currentTimeMillis(), version));
		}
		
		return mdl;
	}

    /**
     * Returns null, and collect above never calls it; the list comes only from the application
     * properties.
     */
    @Override
    protected MetricDataList getCommonMetrics() {
        return null;
    }

}
