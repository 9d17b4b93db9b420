/*
 * Builds one organization's metric list and stores it in the inherited data map under the entity's
 * UUID, but only when no list is stored there yet. getOrgMetricData starts from the parent's
 * common metrics. Depending on adapter flags, it then adds ALP stats and per-app instance counts,
 * OSE billing and storage usage, or a storage usage value cached in an earlier cycle, and it
 * finishes with the host metric. getOrgLevelDataInstanceCountMetric then appends per-org data
 * instance counts from the map passed to the constructor. Each remote section has its own try
 * block, so a failure is logged and drops only the rest of that section.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.common.OrganizationCommonMetricCollector;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.Organization;
import com.galvarex.alive.common.adapter3.MetricData;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultOrgRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;

import java.net.URI;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Class to collect the metrics of an Organization
 *
 */
public class OrganizationMetricCollector extends OrganizationCommonMetricCollector {
	
	/**
	 * The ALP templates take the host first and the org UUID second. The OSE templates take the
	 * OSE endpoint and the org UUID, followed by a yyyyMM period for billing, or by start and end
	 * times in yyyyMMddHHmm for usage.
	 */
	private static final String GET_ALP_ORG_STATS = "https://%s/api/alp/v1/orgs/%s/stats";
	private static final String GET_ALP_ORG_APP_USAGE = "https://%s/api/alp/v1/orgs/%s/app-usage";
	private static final String GET_OSE_ORG_USAGE_BILLING = "https://%s/api/v1/core/tenants/%s/bill?period=%s";
	private static final String GET_OSE_ORG_USAGE_METRICS = "https://%s/api/v1/core/tenants/%s/platform-usage?operation=SB&start-time=%s&end-time=%s&granularity=hour";
	/**
	 * Outer key is the org id that parseIdFromHref takes from the record href; inner keys are
	 * count names such as NoOfRabbitInstance. A null or empty map makes the data instance step add
	 * nothing.
	 */
	Map<String, Map<String, Integer>> orgDataInstanceCountMap;

	public OrganizationMetricCollector(VCloudAdapter adapter, QueryResultRecordType record, Organization org, Map<String, Map<String, Integer>> orgDataInstanceMap) {
		super(adapter, record, org);
		orgDataInstanceCountMap = orgDataInstanceMap;
	}

	/**
	 * Because of the check before the put, a later call for the same UUID returns without fetching
	 * again, and data instance counts are appended only to a freshly built list.
	 */
	@Override
	public void collect() {
		logger.info("starting org metric collect for " + record.getId() + " at " + System.currentTimeMillis());
		MetricData.MetricDataList metricDataList = data.get(entity.getUuid());
		if (metricDataList == null) {
			metricDataList = getOrgMetricData();
			getOrgLevelDataInstanceCountMetric(metricDataList);
			data.put(entity.getUuid(), metricDataList);
		}
		logger.info("completed org metric collect for " + record.getId() + " at " + System.currentTimeMillis());
	}

	/**
	 * Builds the list in order: common metrics, ALP, then OSE or the cached usage, then the host.
	 * The record must be an org query record, or the cast below throws before anything is added.
	 */
	public MetricData.MetricDataList getOrgMetricData() {
		MetricData.MetricDataList mdl = super.getCommonMetrics();
		QueryResultOrgRecordType recordResult = (QueryResultOrgRecordType)record;
		
		logger.info("Collecting ORG Metrics.");

		String name = recordResult.getName();
		// Both the adapter info flag and the advanced metrics switch must be on; otherwise no ALP
		// request is made.
		if(adapter.getAdapterInfo().appLaunchPadCollectionEnabled && adapter.isCollectAdvancedMetrics())
		{
			logger.debug("Collecting APP LaunchPad Metrics for organization:"+ record.getId());
			try {
				// The org UUID is parsed from the record href, and the host comes from the vCloud
				// client's endpoint, not from the OSE setting.
				Response response = adapter.getvCloudJSONClient().getOpenApiClient().getResource(new URI(String.format(GET_ALP_ORG_STATS, adapter.getVcloudClient().getEndpoint().getHost(), MiscUtils.parseUUIdFromHref(record.getHref()))));
				String rawAplOrgStats = response.readEntity(String.class);
				JSONParser parser = new JSONParser();
				Object obj = parser.parse(rawAplOrgStats);
				JSONObject aplOrgStats =(JSONObject) obj;
				// json-simple parses whole numbers as Long, hence the casts; a missing key gives
				// null and only that metric is skipped.
				Long number_of_used_apps = (Long)aplOrgStats.get("number_of_used_apps");
				Long number_of_app_instances = (Long)aplOrgStats.get("number_of_app_instances");
				if(number_of_used_apps != null) {
					mdl.add(new MetricData(new MetricKey(false, new String[] {"applaunchpad", "number_of_used_apps"}),
							System.currentTimeMillis(),
							(double)number_of_used_apps));
				}
				if(number_of_app_instances != null) {
					mdl.add(new MetricData(new MetricKey(false, new String[] {"applaunchpad", "number_of_app_instances"}),
							System.currentTimeMillis(),
							(double)number_of_app_instances));
				}
				// This second request shares the first one's try block, so any failure fetching or
				// parsing the stats also skips app usage.
				Response app_usage_response = adapter.getvCloudJSONClient().getOpenApiClient().getResource(new URI(String.format(GET_ALP_ORG_APP_USAGE, adapter.getVcloudClient().getEndpoint().getHost(), MiscUtils.parseUUIdFromHref(record.getHref()))));
				String app_usage =  app_usage_response.readEntity(String.class);
				Object obj2 = parser.parse(app_usage);
				JSONObject appusage = (JSONObject)obj2;
				JSONArray items = ((JSONArray)appusage.get("items"));
				if( items != null) {
					// Each item yields a metric under node apps with the app's name as instance
					// and number_of_instances as leaf. An item without a count throws on unboxing,
					// which ends the loop but keeps metrics already added.
					for(int i=0;i<items.size();i++){
						JSONObject app = (JSONObject)items.get(i);
						Map appMap = (Map)app.get("app");
						Long numberOfIstances = (Long)app.get("number_of_instances");
						MetricKey.NodeList appInstance = new MetricKey.NodeList().add("apps", (String)appMap.get("name"));
						MetricKey number_of_instances = new MetricKey(appInstance).add("number_of_instances");
						mdl.add(new MetricData(number_of_instances,
								System.currentTimeMillis(),
								(double)numberOfIstances));
					}
				}
			}
			catch (Exception ex) {
				logger.error("Failed to collect App LaunchPad Org Stats", ex);
			}
		}

		// Runs only when an OSE endpoint is configured and the adapter says to collect OSE metrics
		// now. With an endpoint but no collection, the else branch replays the cached usage
		// instead.
		if(!adapter.getAdapterInfo().oseApiEndpoint.isEmpty() && adapter.isCollectOSEMetrics()) {
			logger.info("Collecting OSE cloudian Metrics for organization:"+ record.getId());
			try {

				YearMonth thisMonth = YearMonth.now();
				YearMonth lastMonth = thisMonth.minusMonths(1);
				// billing period is last month as yyyyMM
				StringBuilder lastMonthParam = new StringBuilder(lastMonth.toString());
				// YearMonth.toString gives yyyy-MM; removing index 4 drops the hyphen to give
				// yyyyMM, used both as the period query value and as the metric's second node.
				lastMonthParam = lastMonthParam.deleteCharAt(4);

				Response response = adapter.getvCloudJSONClient().getOpenApiClient().getResource(new URI(String.format(GET_OSE_ORG_USAGE_BILLING, adapter.getAdapterInfo().oseApiEndpoint,
								MiscUtils.parseUUIdFromHref(record.getHref()), lastMonthParam.toString())));
				// A non-200 billing reply is only logged; the usage request below still runs.
				if (response.getStatus() == 200) {
					String cloudianBill = response.readEntity(String.class);
					mdl.add(new MetricData(new MetricKey(true, new String[] {"cloudian", lastMonthParam.toString()}),
								System.currentTimeMillis(),
								cloudianBill));
				} else {
					logger.info("No cloudian Bill for Org " + record.getHref() + " Status "+ response.getStatus());
				}

				// The start and end times are the same current UTC minute, so both URL slots get
				// one identical string.
				ZonedDateTime currentDate = ZonedDateTime.now(ZoneOffset.UTC);
				DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmm");

				String getOrgUsageURL = String.format(GET_OSE_ORG_USAGE_METRICS, adapter.getAdapterInfo().oseApiEndpoint,
						MiscUtils.parseUUIdFromHref(record.getHref()), currentDate.format(formatter), currentDate.format(formatter));
				logger.debug("calling " + getOrgUsageURL);
				Response getOrgUsageResponse = adapter.getvCloudJSONClient().getOpenApiClient().getResource(new URI(getOrgUsageURL));
				if (getOrgUsageResponse.getStatus() == 200) {
					String getOrgUsageResponseString = getOrgUsageResponse.readEntity(String.class);
					logger.debug("getOrgUsageMetricOutput = " + getOrgUsageResponseString);
					JSONParser parser = new JSONParser();
					Object obj = parser.parse(getOrgUsageResponseString);
					JSONObject cloudianUsageJsonResponse = (JSONObject) obj;
					JSONArray items = (JSONArray) cloudianUsageJsonResponse.get("items");
					if (items != null) {
						// Only the first item is read. An empty array throws here and lands in the
						// catch, so no usage metric is added and the cache keeps its old value.
						JSONObject item = (JSONObject)items.get(0);
						String averageValue = (String)item.get("averageValue");
						if (averageValue != null) {
							Double averageUsage = Double.valueOf(averageValue);
							// Divides by 1048576, e.g. an averageValue of "2097152" becomes 2.0; a
							// non-numeric string throws in valueOf first.
							averageUsage = averageUsage/(1024*1024);
							// Caching by entity UUID lets later cycles that skip OSE collection
							// still report this value through the else branch below.
							adapter.getCachedCloudianUsage().put(entity.getUuid(), averageUsage);
							mdl.add(new MetricData(new MetricKey(false, new String[] {"others", "cloudian_usage"}), System.currentTimeMillis(), averageUsage));
							logger.debug("added metric Cloudian averageUsage = " + averageUsage);
							mdl.add(new MetricData(new MetricKey(true, new String[] {"others", "is_cloudian_org"}), System.currentTimeMillis(), "true"));
						}
					}
				} else {
					logger.info("No cloudian storage usage for Org " + record.getId() + "Status "+ getOrgUsageResponse.getStatus());
				}
				
			} catch (Exception ex) {
				logger.error("Failed to collect OSE cloudian metrics " + ex);
			}
		} else if (!adapter.getAdapterInfo().oseApiEndpoint.isEmpty() && !adapter.isFirstCollectCycle()) {
			Double cachedCloudianUsage = adapter.getCachedCloudianUsage().get(entity.getUuid());
			if (cachedCloudianUsage != null) {
				mdl.add(new MetricData(new MetricKey(false, new String[] {"others", "cloudian_usage"}), System.currentTimeMillis(), cachedCloudianUsage));
				logger.debug("Added metric Cloudian cachedCloudianUsage = " + cachedCloudianUsage);
			}
		}

		// Added after both optional sections, whatever they collected.
		mdl.add(new MetricData(new MetricKey(true, new String[] {"others", "vcd"}), System.currentTimeMillis(), adapter.getAdapterInfo().vCloudHost));
		logger.info("Number of Metrics found for " + name + " : " + mdl.size());
		return mdl;
	}
	
	// code to get data instance count per org
   	private void getOrgLevelDataInstanceCountMetric(MetricData.MetricDataList metricDataList) {
   		// Looks up the inner map with parseIdFromHref, unlike the UUID parse used for the URLs.
   		// Nothing is added when either map is null or empty.
   		if(orgDataInstanceCountMap != null && !orgDataInstanceCountMap.isEmpty()) {
   			Map<String, Integer> orgDataInstancesCount = orgDataInstanceCountMap.get(MiscUtils.parseIdFromHref(record.getHref()));
   			if(orgDataInstancesCount != null && !orgDataInstancesCount.isEmpty()) {
   				// Six metrics are added, each read by its own inner key as spelled here; a key
   				// missing from the inner map passes null as the value.
   				metricDataList.add(new MetricData(new MetricKey(false, new String[] { "dataInstances", "noOfRabbitInstances" }),
						System.currentTimeMillis(), orgDataInstancesCount.get("NoOfRabbitInstance")));
   				metricDataList.add(new MetricData(new MetricKey(false, new String[] { "dataInstances", "noOfRabbitCores" }),
						System.currentTimeMillis(), orgDataInstancesCount.get("NofRabbitCore")));
   				metricDataList.add(new MetricData(new MetricKey(false, new String[] { "dataInstances", "noOfMYSQLInstances" }),
						System.currentTimeMillis(), orgDataInstancesCount.get("NoOfMySQLInstance")));
   				metricDataList.add(new MetricData(new MetricKey(false, new String[] { "dataInstances", "noOfMySQLCores" }),
						System.currentTimeMillis(), orgDataInstancesCount.get("NofMYSQLCore")));
   				metricDataList.add(new MetricData(new MetricKey(false, new String[] { "dataInstances", "noOfGrPlumInstances" }),
						System.currentTimeMillis(), orgDataInstancesCount.get("NoOfGrPlumInstance")));
   				metricDataList.add(new MetricData(new MetricKey(false, new String[] { "dataInstances", "noOfGrPlumCores" }),
						System.currentTimeMillis(), orgDataInstancesCount.get("NoOfGrPlumCore")));

   			}
   		}
   	}

}
