/*
 * Builds organization metrics in three steps: the parent's common metric set; then, when App
 * LaunchPad collection is enabled and advanced metrics are on, organization app stats and per-app
 * instance counts read as JSON from the vCloud host; and last the vCloud host name. The list is
 * stored in the inherited data map under the organization entity's UUID only when no entry exists
 * yet.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.common.OrganizationCommonMetricCollector;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.Organization;
import com.galvarex.alive.common.adapter3.MetricData;
import com.galvarex.alive.common.adapter3.MetricData.MetricDataList;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.adapter3.MetricKey.NodeList;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultOrgRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;

import java.net.URI;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class OrganizationMetricCollector extends OrganizationCommonMetricCollector {

	/**
	 * Both templates take the endpoint host first and the organization UUID parsed from the record
	 * href second.
	 */
	private static final String GET_ALP_ORG_STATS = "https://%s/api/alp/v1/orgs/%s/stats";
	private static final String GET_ALP_ORG_APP_USAGE = "https://%s/api/alp/v1/orgs/%s/app-usage";

	public OrganizationMetricCollector(VCloudAdapter adapter, QueryResultRecordType record, Organization org) {
		super(adapter, record, org);
	}

	@Override
	public void collect() {
		logger.info("starting org metric collect for " + record.getId() + " at " + System.currentTimeMillis());

		MetricDataList metricDataList = data.get(entity.getUuid());
		if (metricDataList == null) {
			metricDataList = getOrgMetricData();
			data.put(entity.getUuid(), metricDataList);
		}

		logger.info("completed org metric collect for " + record.getId() + " at " + System.currentTimeMillis());
	}

	public MetricDataList getOrgMetricData() {
		MetricDataList mdl = super.getCommonMetrics();

		QueryResultOrgRecordType recordResult = (QueryResultOrgRecordType) record;
		logger.info("Collecting ORG Metrics.");
		String name = recordResult.getName();
		// Both conditions must hold; otherwise only the common metrics and the host metric are
		// returned.
		if (adapter.getAdapterInfo().appLaunchPadCollectionEnabled && adapter.isCollectAdvancedMetrics()) {
			logger.debug("Collecting APP LaunchPad Metrics for organization:" + record.getId());
			// Any failure in this block is logged and stops further App LaunchPad metrics, but
			// metrics already added, such as the stats counts, stay in the list.
			try {

				Response response = adapter.getvCloudJSONClient().getOpenApiClient().getResource(new URI(String.format(GET_ALP_ORG_STATS, adapter.getVcloudClient().getEndpoint().getHost(), MiscUtils.parseUUIdFromHref(record.getHref()))));
				String rawAplOrgStats = (String) response.readEntity(String.class); 
				JSONParser parser = new JSONParser();
				Object obj = parser.parse(rawAplOrgStats);
				JSONObject aplOrgStats = (JSONObject) obj;
				// json-simple parses whole numbers as Long, so these casts fit integer fields;
				// each count is added only when present.
				Long number_of_used_apps = (Long) aplOrgStats.get("number_of_used_apps");
				Long number_of_app_instances = (Long) aplOrgStats.get("number_of_app_instances");

				if (number_of_used_apps != null) {
					mdl.add(new MetricData(new MetricKey(false, "applaunchpad", "number_of_used_apps"), System.currentTimeMillis(), number_of_used_apps.doubleValue()));
				}

				if (number_of_app_instances != null) {
					mdl.add(new MetricData(new MetricKey(false, "applaunchpad", "number_of_app_instances"), System.currentTimeMillis(), number_of_app_instances.doubleValue()));
				}
				

				Response app_usage_response = adapter.getvCloudJSONClient().getOpenApiClient().getResource(new URI(String.format(GET_ALP_ORG_APP_USAGE, adapter.getVcloudClient().getEndpoint().getHost(), MiscUtils.parseUUIdFromHref(record.getHref()))));
				String app_usage = (String) app_usage_response.readEntity(String.class);
				Object obj2 = parser.parse(app_usage);
				JSONObject appusage = (JSONObject) obj2;
				JSONArray items = (JSONArray) appusage.get("items");

				if (items != null) {
					// Each item yields one metric keyed by the node "apps" with the app's name,
					// then "number_of_instances". An item lacking the app object or the instance
					// count throws NullPointerException, which abandons the remaining items.
					for (int i = 0; i < items.size(); i++) {
						JSONObject app = (JSONObject) items.get(i);
						Map appMap = (Map) app.get("app");
						Long numberOfIstances = (Long) app.get("number_of_instances");
						NodeList appInstance = new NodeList().add("apps", (String) appMap.get("name"));
						MetricKey number_of_instances = new MetricKey(appInstance).add("number_of_instances");
						mdl.add(new MetricData(number_of_instances, System.currentTimeMillis(), numberOfIstances.doubleValue()));
					}
				}

			} catch (Exception e) {
				logger.error("Failed to collect App LaunchPad Org Stats", e);
			}
		}

		// The host metric is added whether App LaunchPad collection ran, failed or was skipped.
		mdl.add(new MetricData(new MetricKey(true, "others", "vcd"), System.currentTimeMillis(), adapter.getAdapterInfo().vCloudHost));

		logger.info("Number of Metrics found for " + name + " : " + mdl.size());
		return mdl;
	}
}
