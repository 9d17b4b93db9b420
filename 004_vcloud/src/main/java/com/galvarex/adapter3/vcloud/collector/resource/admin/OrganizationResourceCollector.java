/*
 * Builds Organization entities from the vCloud organization query. After the first collect cycle,
 * it also schedules a metric collector for each organization it has not seen before. Before the
 * query runs, and only when Tanzu data-service metrics are enabled, it pages through the cloud API
 * data-service instance entities. It totals ready instances and CPU limits per organization id and
 * solution type into one map, which every submitted metric collector receives. The organization
 * query can be narrowed to named organizations through the adapter's filter settings. Each new
 * organization is added to the adapter's collected ids, the shared cache and the relationship map,
 * where it starts with an empty child set that the organization VDC collector later fills.
 */
package com.galvarex.adapter3.vcloud.collector.resource.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricCollectorTask;
import com.galvarex.adapter3.vcloud.collector.metrics.admin.OrganizationMetricCollector;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceDataCollector;
import com.galvarex.adapter3.vcloud.sdk.QueryRecordType;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.Organization;
import com.vmware.vcloud.api.rest.client.VcdClient;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultOrgRecordType;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Class to collect Organization resources and their resource attributes
 */
public class OrganizationResourceCollector extends ResourceDataCollector {
	/**
	 * Template filled in order with the vCloud endpoint host, the page number and the page size by
	 * getDataInstancesMetricsAtOrgLevel.
	 */
	private static final String GET_CLOUDAPI_ORG_DSINSTANCE_METRICS = "https://%s/cloudapi/1.0.0/entities/types/vmware/dsInstance/0.1.0?page=%s&pagSize=%s";

	public OrganizationResourceCollector(VCloudAdapter vcloudAdapter) {
		super(vcloudAdapter);
	}

	@Override
	public void collect() {
		
		try {
			
			logger.info("starting Organization resource collect at " + System.currentTimeMillis());
			
		List<QueryResultOrgRecordType> records = new ArrayList<>();
		
		
		// Keyed by the organization id taken from each entity's org field, with each value mapping
		// counter names such as NoOfRabbitInstance to totals. It stays empty when the feature is
		// off or the fetch fails, and is handed as is to the metric collectors.
		Map<String, Map<String,Integer>> orgDataInstanceMap = new HashMap<>();
		// An error while reading the adapter settings or fetching data instances is logged here,
		// and organization collection still goes on.
		try {
			if (adapter.getAdapterInfo().tanzuDSMetricsCollectionEnabled) {
				getDataInstancesMetricsAtOrgLevel(orgDataInstanceMap);
			}
		}catch (Exception e1) {
			logger.error("failing while fetching tanzu datainstancs :"+e1.getMessage(), e1);
		}
		
		// All result pages are drained into records before any entity is built, so the loop below
		// sees the complete filtered result.
		ListIterator<VcdClient.QueryListPage<QueryResultOrgRecordType>> queryListPageIterator = adapter.getVcloudClient().getQuery(QueryRecordType.ORGANIZATION.value(), QueryResultOrgRecordType.class).setFilter(getFilter()).execute();

		while (queryListPageIterator.hasNext()) {
			records.addAll(queryListPageIterator.next().getPage());
		}

		for (QueryResultOrgRecordType record : records) {

			String uuid = MiscUtils.parseIdFromHref(record.getHref());

			// An id already in the cache is skipped entirely. No collected-id entry, metric task
			// or relationship entry is added for it here.
			if (cache.get(uuid) == null) {

				adapter.getCollectedOrgIds().add(uuid);
				String name = record.getName();
				Organization org = new Organization(adapter.getVCloudId(), uuid, name);

				cache.put(uuid, org);

				// No metric task is submitted during the first collect cycle. The futures of later
				// tasks are kept in the adapter's task list.
				if (!adapter.isFirstCollectCycle()) {
					adapter.getMetricCollectorTasks().add(metricCollectorTaskExecutor.submit(new MetricCollectorTask(
							new OrganizationMetricCollector(
							adapter,
							record,
							org,
							orgDataInstanceMap
							))));
				}
				// An existing child set is kept, and an empty synchronized set is inserted only
				// when none exists, so children added by other collectors are not lost.
				Collection<String> existingChildren = relationshipMap.get(uuid);
				if (existingChildren == null) {
					existingChildren = Collections.synchronizedCollection(new HashSet<String>());
				}
				relationshipMap.put(uuid, existingChildren);

			}
		}
		}catch(Exception e1) {
			logger.error(e1.getMessage(),e1);
		}
		logger.info("Completed Organization resource collect at " + System.currentTimeMillis());
	}

	/**
	 * Returns null when no org filter is configured, including the case where a pvdc filter is set
	 * without one. Otherwise it splits the list on semicolons and turns each name into a
	 * name==<name> condition, joined with commas. For example, "a;b" gives "name==a,name==b" or
	 * the reverse order, because HashMap iteration decides the order. A repeated name appears
	 * once, since names are map keys.
	 */
	private String getFilter() {
		String pvdcFilterList = adapter.getAdapterInfo().pvdcFilterList;
		String orgFilterList = adapter.getAdapterInfo().orgFilterList;
		

		// default collection is across all Orgs, if pvdc filtering is set, then org filtering is needed
		if (pvdcFilterList != null && !pvdcFilterList.isEmpty()) { 
			if (orgFilterList == null || orgFilterList.isEmpty())
				return null;
		}

		if (orgFilterList != null && !orgFilterList.isEmpty()) {
			String[] orgArray = orgFilterList.split(";");
			Map<String,String> filters = new HashMap<>();

			// Filter on Org names
			for(String orgName : orgArray) {
				filters.put(orgName, "name");
			}
			StringBuilder filterStrBuilder = new StringBuilder();
			for (Map.Entry<String,String> entry : filters.entrySet()) {
				if (filterStrBuilder.length() > 0) {
					filterStrBuilder.append(",");
				}
				filterStrBuilder.append(String.format("%s==%s", entry.getValue(),entry.getKey()));
			}
			return filterStrBuilder.toString();
		} else {

			return null;

		}
	}

	

	/**
	 * Fills orgDataInstanceMap from the cloud API data-service instance entities, starting at page
	 * 1 with 64 entities per page. Paging stops after the page whose number equals the reported
	 * pageCount, or after the first page when pageCount is 0. With a pageCount of 3, it reads
	 * pages 1, 2 and 3. Any exception ends paging and is logged, and the totals from pages already
	 * read stay in the map.
	 */
	private void getDataInstancesMetricsAtOrgLevel(Map<String, Map<String,Integer>> orgDataInstanceMap) {
		boolean last = false;
		try {
			int pagenum = 1;
			int currentPage = 1;  
			long pageSize = 64;
			
			long startTime = System.currentTimeMillis();
			JSONParser parser= new JSONParser();
			while (true) {
				Response response = adapter.getvCloudJSONClient().getOpenApiClient().getResource(new URI(String.format(GET_CLOUDAPI_ORG_DSINSTANCE_METRICS, adapter.getVcloudClient().getEndpoint().getHost(), currentPage, pageSize)));
				
				 
				String rawResponse = response.readEntity(String.class);
				
				 JSONObject  dsInstanceMetrics = (JSONObject) parser.parse(rawResponse); 
				
				if(dsInstanceMetrics != null) {
					int pagecount = ((Long) dsInstanceMetrics.get("pageCount")).intValue();
					if( pagecount == 0 || pagecount == pagenum) {
						last = true;
					}
					JSONArray values = (JSONArray) dsInstanceMetrics.get("values");
					logger.debug("values :"+values.size());
					for(int i = 0; i < values.size(); i++) {
						JSONObject valuesData = (JSONObject) values.get(i);
						logger.debug("Entity Id :"+valuesData.get("id"));
						logger.debug("Entity entityType :"+valuesData.get("entityType"));
						logger.debug("Entity Name :"+valuesData.get("name"));
						JSONObject entityData = (JSONObject) valuesData.get("entity");
						logger.debug("Entity kind :"+entityData.get("kind"));
						JSONObject entitySpecData = (JSONObject) entityData.get("spec");
						String solutionType = (String) entitySpecData.get("solutionType");
						logger.debug("Entity solutionType :"+solutionType);
						JSONObject entitySpecResourceData = (JSONObject) entitySpecData.get("resource");
						JSONObject entitySpecResourceSpecData = (JSONObject) entitySpecResourceData.get("spec");
						JSONObject entitySpecResourceSpecResourcesData = (JSONObject) entitySpecResourceSpecData.get("resources");
						JSONObject entitySpecResourceSpecResourcesLimitsData = (JSONObject) entitySpecResourceSpecResourcesData.get("limits");
						// the JSON parser returns whole numbers as Long
						Object cpuValue = entitySpecResourceSpecResourcesLimitsData.get("cpu");
						// A missing cpu limit counts as 0 cores, and a present numeric value is
						// truncated to an int.
						Integer entitySpecResourceSpecCpu = cpuValue == null ? 0 : ((Number) cpuValue).intValue();
						logger.debug("Entity cpu :"+entitySpecResourceSpecCpu);
						
						JSONObject entityStatusData = (JSONObject) entityData.get("status");
						JSONArray entityStatusConditionsData = (JSONArray) entityStatusData.get("conditions");
						logger.debug("entityStatusConditionsData Size :" +entityStatusConditionsData.size());
						boolean isTypeReadyStatusTrue = false;
						for(int j = 0; j < entityStatusConditionsData.size(); j++) {
							JSONObject entityStatusConditionsValuesData = (JSONObject) entityStatusConditionsData.get(j);
							String statusType = (String) entityStatusConditionsValuesData.get("type");
							String statusStatus = (String) entityStatusConditionsValuesData.get("status");
							logger.debug("Entity Status Conditions type :"+j+" : "+statusType +" Entity status Conditions status:"+statusStatus);
							// An entity counts only if one of its conditions has type Ready and
							// status True, compared case-insensitively. The scan stops at the
							// first such condition.
							if("Ready".equalsIgnoreCase(statusType) && "True".equalsIgnoreCase(statusStatus)) {
								isTypeReadyStatusTrue = true;
								break;
							}
						}
						
						JSONObject entityOrgData = (JSONObject) valuesData.get("org");
						String orgId = (String) entityOrgData.get("id");
						logger.debug("Entity Org Name :"+entityOrgData.get("name"));
						logger.debug("Entity Org id :"+orgId);
						if(isTypeReadyStatusTrue) {
							// Reuses the organization's existing counters, so totals build up
							// across entities and pages.
							Map<String,Integer> orgInstances = orgDataInstanceMap.get(orgId);
							if( orgInstances == null) {
							orgInstances = new HashMap<>();
							}
							// RabbitMQ, MySQL and Postgres each add one to their own instance
							// counter and add the entity's cpu limit to their core counter. For
							// example, two ready MySQL entities with cpu 2 and 4 give
							// NoOfMySQLInstance 2 and NofMYSQLCore 6. Any other solution type
							// changes no counter, but the organization entry is still stored,
							// possibly as an empty map.
							switch(solutionType) {
							case "RabbitMQ":
								int  numOfRabbitInstance = orgInstances.getOrDefault("NoOfRabbitInstance",0);
								 numOfRabbitInstance++;
								 int numOfCoreForRabbit = orgInstances.getOrDefault("NofRabbitCore",0);
								numOfCoreForRabbit = numOfCoreForRabbit + entitySpecResourceSpecCpu;
								orgInstances.put("NoOfRabbitInstance", numOfRabbitInstance);
								orgInstances.put("NofRabbitCore",numOfCoreForRabbit);
								logger.debug("Adding Rabbit MQ Data Instance count data for Org id :"+orgId
										+" No Instance "+numOfRabbitInstance
										+" Num of Core :"+numOfCoreForRabbit);
								break;
							case "MySQL":
								int  numOfMySQLInstance = orgInstances.getOrDefault("NoOfMySQLInstance",0);
								numOfMySQLInstance++;
								  int numOfCoreForMySQL = orgInstances.getOrDefault("NofMYSQLCore",0);
								numOfCoreForMySQL = numOfCoreForMySQL + entitySpecResourceSpecCpu;
								orgInstances.put("NoOfMySQLInstance", numOfMySQLInstance);
								orgInstances.put("NofMYSQLCore",numOfCoreForMySQL);
								break;
							case "Postgres":
								int  numOfGrplumInstance = orgInstances.getOrDefault("NoOfGrPlumInstance",0);
								numOfGrplumInstance++;
								 int  numOfCoreForGrplum = orgInstances.getOrDefault("NoOfGrPlumCore",0);
								numOfCoreForGrplum = numOfCoreForGrplum + entitySpecResourceSpecCpu;
								orgInstances.put("NoOfGrPlumInstance", numOfGrplumInstance);
								orgInstances.put("NoOfGrPlumCore",numOfCoreForGrplum);
								break;
								}
							logger.debug("Adding Data Instance count data for Org id :"+orgId);
							orgDataInstanceMap.put(orgId,orgInstances);
						}
						
					}
					
				}
				// currentPage selects the next request and pagenum is compared with pageCount.
				// Both advance together, so they always hold the same value.
				++currentPage;
				++pagenum;
				if(last) {
					break;
				}
			}

		} catch (Exception e) {
			logger.error("Failed to get Data Instances data at Org level ", e);
			last = true;
		}
	}
	
}
