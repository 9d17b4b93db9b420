/*
 * Pages through the admin catalog query, keeps only catalogs whose org id is in the adapter's
 * collected org set, and for each catalog not yet cached stores a Catalog entity, queues a metric
 * task after the first collect cycle, and adds the catalog id under its org in the relationship
 * map. All pages are gathered into one list before any record is processed, so a failure while
 * paging stops before any catalog is handled.
 */
package com.galvarex.adapter3.vcloud.collector.resource.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricCollectorTask;
import com.galvarex.adapter3.vcloud.collector.metrics.admin.CatalogMetricCollector;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceDataCollector;
import com.galvarex.adapter3.vcloud.sdk.QueryRecordType;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.Catalog;
import com.vmware.vcloud.api.rest.client.VcdClient;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminCatalogRecordType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

//Resource collector for Catalog
public class CatalogResourceCollector extends ResourceDataCollector {

	public CatalogResourceCollector(VCloudAdapter vcloudAdapter) {
		super(vcloudAdapter);
	}

	@Override
	public void collect() {
		logger.info("starting Catalog resource collect at " + System.currentTimeMillis());

		try {
			// The org filter set is read from the adapter once per run.
			Set<String> collectedOrgIds = adapter.getCollectedOrgIds();
			List<QueryResultAdminCatalogRecordType> records = new ArrayList<QueryResultAdminCatalogRecordType>();
			// Get the result as a list iterator
			ListIterator<VcdClient.QueryListPage<QueryResultAdminCatalogRecordType>> queryListPageIterator = adapter
					.getVcloudClient().getQuery(QueryRecordType.ADMINCATALOG.value(), QueryResultAdminCatalogRecordType.class).execute();

			// Iterate result and append the content of every page to collect all Catalogs
			while (queryListPageIterator.hasNext()) {
				// Each page's records are appended in order, so records holds every catalog the
				// query returns.
				records.addAll(queryListPageIterator.next().getPage());
			}

			for (QueryResultAdminCatalogRecordType adminCatalogRecordType : records) {

				String orgUuid = MiscUtils.parseIdFromHref(adminCatalogRecordType.getOrg());
				// The org id is parsed the same way as the catalog id and must match an entry of
				// the set exactly.
				if (!collectedOrgIds.contains(orgUuid)) {
					// Ignore any Catalogs from an org we shouldn't be collecting metrics from
					continue;
				}

				String uuid = MiscUtils.parseIdFromHref(adminCatalogRecordType.getHref());
				// Only uncached catalogs are handled, so a catalog already known adds no metric
				// task and no new relationship.
				if (cache.get(uuid) == null) {

					Catalog catalog = new Catalog(adapter.getVCloudId(), uuid, adminCatalogRecordType.getName());
					cache.put(uuid, catalog);

					//Get metrics for Catalog
					if (!adapter.isFirstCollectCycle()) {
						// The metric collector receives both the query record and the new Catalog
						// entity.
						adapter.getMetricCollectorTasks().add(metricCollectorTaskExecutor
								.submit(new MetricCollectorTask(new CatalogMetricCollector(adapter, adminCatalogRecordType, catalog))));
					}
					
					// Add children of org to map
					Collection<String> existingChildren = relationshipMap.get(orgUuid);

					// The org's child set is created if absent and stored back by the put below.
					if (existingChildren == null) {
						existingChildren = Collections.synchronizedCollection(new HashSet<String>());
					}

					existingChildren.add(uuid);
					// Update relationship map
					relationshipMap.put(orgUuid, existingChildren);
				}
			}
		} catch (Exception e) {
			// One failure ends the whole run; catalogs handled before it stay cached and linked.
			logger.error("Failed to collect Catalogs", e);
		}
		logger.info("Complete VApp Template resource collect at " + System.currentTimeMillis());
	}
}
