/*
 * Collects organization VDC records from the vCloud admin query, page by page, and registers each
 * new one in the shared cache and in the adapter's set of collected org VDC ids. For every record
 * it also adds parent-child links from the owning organization and from the provider VDC into
 * relationshipMap. Before the loop it asks each configured NSX endpoint for its distributed
 * firewall config and turns the section names into VDC URNs. That one list goes to every metric
 * collector created in this pass. Errors are logged, not thrown, so a failed query ends the pass
 * while keeping the entries already made.
 */
package com.galvarex.adapter3.vcloud.collector.resource.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricCollectorTask;
import com.galvarex.adapter3.vcloud.collector.metrics.admin.OrganizationVDCMetricCollector;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceDataCollector;
import com.galvarex.adapter3.vcloud.model.nsx.endpoint.Endpoint;
import com.galvarex.adapter3.vcloud.model.nsx.endpoint.EndpointType;
import com.galvarex.adapter3.vcloud.model.nsx.endpoint.NSXEndPoint;
import com.galvarex.adapter3.vcloud.properties.VCloudProperties;
import com.galvarex.adapter3.vcloud.sdk.QueryRecordType;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.utils.RestTemplateWrapper;
import com.galvarex.adapter3.vcloud.vmentity.OrganizationVDC;
import com.vmware.vcloud.api.rest.client.VcdClient;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminVdcRecordType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.UUID;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.springframework.web.client.ResourceAccessException;

public class OrganizationVDCResourceCollector extends ResourceDataCollector {
	/**
	 * Format template; the only placeholder is filled with the NSX manager host of each endpoint.
	 */
	private static final String NSX_REST_API_DISTRIBITED_FIREWALL_CONFIG = "https://%s/api/4.0/firewall/globalroot-0/config";
	private RestTemplateWrapper rtw;
	/**
	 * Endpoints keyed by UUID; may be null, in which case the firewall lookup is skipped and an
	 * empty list is used.
	 */
	Map<UUID, Endpoint> nsxCredentials;
	
	public OrganizationVDCResourceCollector(VCloudAdapter vcloudAdapter, Map<UUID, Endpoint> nsxCredentials) {
		super(vcloudAdapter);	
		// One wrapper per collector, reused for every NSX request made by this instance.
		rtw = new RestTemplateWrapper(vcloudAdapter.getAdapterLoggerFactory());
		this.nsxCredentials = nsxCredentials;
	}

	@Override
	public void collect() {
		logger.info("starting Organization vdc resource collect at " + System.currentTimeMillis());

		try {
			List<QueryResultAdminVdcRecordType> records = new ArrayList<QueryResultAdminVdcRecordType>();
			// Configured page size, applied only to this admin org VDC query.
			int pageSize = VCloudProperties.getInstance().getClientRequestPageSize();
			
			ListIterator<VcdClient.QueryListPage<QueryResultAdminVdcRecordType>> queryListPageIterator =
						adapter.getVcloudClient().getQuery(QueryRecordType.ADMINORGVDC.value(), QueryResultAdminVdcRecordType.class)
							.setPageSize(pageSize).execute();
			// Drains every page first, so the loop below sees the full record list.
			while (queryListPageIterator.hasNext()) {
				records.addAll(queryListPageIterator.next().getPage());
			}
			
			// Fetched once per collect and shared by all OrganizationVDCMetricCollector instances
			// submitted in this pass.
			List<String> allVDCs =  getOrgVDCIdsWithDistributedFirewallEnabled();

			for (QueryResultAdminVdcRecordType record : records) {
				String uuid = MiscUtils.parseIdFromHref(record.getHref());
				// Registration, id tracking and metric scheduling happen only for uuids not yet
				// cached; the relationship links below are refreshed for every record.
				if (cache.get(uuid) == null) {
					adapter.getCollectedOrgVdcIds().add(uuid);
					String name = record.getName();
					OrganizationVDC orgvdc = new OrganizationVDC(adapter.getVCloudId(), uuid, name);
					cache.put(uuid, orgvdc);
					// No metric task is submitted during the adapter's first collect cycle.
					if (!adapter.isFirstCollectCycle()){
						adapter.getMetricCollectorTasks().add(metricCollectorTaskExecutor.submit(new MetricCollectorTask(new
								OrganizationVDCMetricCollector(adapter, record, orgvdc, allVDCs))));
					}
				}
				String orgUuid = MiscUtils.parseIdFromHref(record.getOrg());
				String pvdcUuid = MiscUtils.parseIdFromHref(record.getProviderVdc());

				// Gives the VDC its own entry, possibly with no children, so it appears as a key
				// even before anything links under it.
				Collection<String> existingChildren = relationshipMap.get(uuid);

				if (existingChildren == null) {
					existingChildren = Collections.synchronizedCollection(new HashSet<String>());
				}

				relationshipMap.put(uuid, existingChildren);

				// The organization gains this VDC as a child; for example, records A and B under
				// org O give O -> {A, B}, and the HashSet ignores the repeat add on later passes.
				existingChildren = relationshipMap.get(orgUuid);

				if (existingChildren == null) {
					existingChildren = Collections.synchronizedCollection(new HashSet<String>());
				}

				existingChildren.add(uuid);

				relationshipMap.put(orgUuid, existingChildren);

				// Same linking for the provider VDC that backs this org VDC.
				existingChildren = relationshipMap.get(pvdcUuid);

				if (existingChildren == null) {
					existingChildren = Collections.synchronizedCollection(new HashSet<String>());
				}

				existingChildren.add(uuid);

				relationshipMap.put(pvdcUuid, existingChildren);

			}

		} catch (Exception e) {
			// Any failure in the query or the loop ends the pass; records handled earlier keep
			// their cache and relationship entries.
			logger.error(e.getMessage(), e);
		}

		logger.info("Completed Organization vdc resource collect at " + System.currentTimeMillis());
	}

	/**
	 * Walks every NSX endpoint, fetches its global firewall config and gathers the VDC URNs parsed
	 * from it into one list. The list is never null.
	 */
	private List<String> getOrgVDCIdsWithDistributedFirewallEnabled() {
		List<String> allVDCs = new ArrayList<String>();
		try {
			if (nsxCredentials != null) {
				Iterator<UUID> itr = nsxCredentials.keySet().iterator();
				while (itr.hasNext()) {
				UUID uuid = itr.next();
				Endpoint endPoint = nsxCredentials.get(uuid);
				// Entries of any other endpoint type or class are passed over.
				if (EndpointType.NSX.equals(endPoint.getType()) && endPoint instanceof NSXEndPoint) {
					NSXEndPoint nsx = (NSXEndPoint) endPoint;
					String nsxHost = nsx.getNsxManagerHost();
					String nsxUsername = nsx.getNsxUsername();
					String nsxPassword = nsx.getNsxPassword();
					// The credentials are passed with each request; a null response becomes a null
					// result from the parser.
					List<String> vdcs = parseGlobalConfigJson(
						rtw.getJSON(String.format(NSX_REST_API_DISTRIBITED_FIREWALL_CONFIG, nsxHost), nsxUsername, nsxPassword));
					if (vdcs != null) {
						allVDCs.addAll(vdcs);
					}
				}
			}
		   }
		} catch (Exception ex) {
			// An exception from one endpoint stops the loop, but the ids gathered so far are still
			// returned.
			logger.error("Failed to get NSX Firewall config : " + ex.getMessage(), ex);
		}
		
		return allVDCs;
	}
	
	/**
	 * Expects an object whose "layer3Sections" member holds a nested "layer3Sections" array. Each
	 * section's name becomes a VDC URN. Returns null only for null input; parse or cast failures
	 * are logged and the list built so far is returned.
	 */
	private List<String> parseGlobalConfigJson(String globalConfigJson) {
		if (globalConfigJson == null)
			return null;
		
		List<String> vdcs = new ArrayList<String>();
		JSONParser parser = new JSONParser();
	    try {
	    	JSONObject obj = (JSONObject) parser.parse(globalConfigJson);
	        Object layer3Sections = obj.get("layer3Sections");
	        if (layer3Sections != null) {
	        	Object layer3SectionsArray = (((JSONObject) layer3Sections).get("layer3Sections"));
	        	if (layer3SectionsArray != null) {
	        		JSONArray firewalls = (JSONArray) (layer3SectionsArray);
	        		for (Object object : firewalls) {
	        			JSONObject firewall = (JSONObject) object;
	        			Object name = firewall.get("name");
	        			if (name != null) {
							// For example, a section named "abc" yields "urn:vcloud:vdc:abc";
							// sections without a name are skipped.
							vdcs.add("urn:vcloud:vdc:" + name);
						}
	        		} 
	        	 }
	        }
	    }  catch(ParseException e) {
	       logger.error("Failed to parse json", e);
	    }  
	    catch(ResourceAccessException ex) {
	           logger.error("Failed to fetch json " + ex);
	    }
	    catch(Exception ep) {
	           logger.error("Error in parseGlobalConfigJson : " + ep.getMessage());
	    }
	    logger.debug("Org VDC Ids with Distributed Firewall Enabled " + vdcs);
	    return vdcs;
	}

}
