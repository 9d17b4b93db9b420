/*
 * Finds the Container UI Plugin among UI plugins listed by the vCloud OpenAPI client. For each
 * matching plugin id not yet cached it caches a CSE entity, stores the first such id on the
 * adapter as the CSE id, adds the id under the vCloud instance in the relationship map, and
 * submits a CSEClusterResourceCollector task. The CSE id is set before that task is submitted, so
 * the cluster collector can link clusters to it.
 */
package com.galvarex.adapter3.vcloud.collector.resource.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceCollectorTask;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceDataCollector;
import com.galvarex.adapter3.vcloud.model.cse.CSE;
import com.vmware.vcloud.rest.openapi.api.UiPluginsApi;
import com.vmware.vcloud.rest.openapi.model.UiPluginMetadataResponse;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class CSEResourceCollector extends ResourceDataCollector {

	private static final String CSE_PLUGIN_NAME = "Container UI Plugin";
	private static final String CSE_KUBERNETES_CLUSTER = "Kubernetes Clusters";

	public CSEResourceCollector(VCloudAdapter vcloudAdapter) {
		super(vcloudAdapter);
	}

	@Override
	public void collect() {
		logger.debug("starting CSE kubernetes plugin collect at " + System.currentTimeMillis());

		try {

			UiPluginsApi openAPI = adapter.getVcloudClient().getOpenApiClient().createProxy(UiPluginsApi.class);

			List<UiPluginMetadataResponse> result = openAPI
					.getUiPlugins();

			for (UiPluginMetadataResponse uiPluginMetadataResponse : result) {

				String link = uiPluginMetadataResponse.getLink();
				String name = uiPluginMetadataResponse.getPluginName();
				boolean enabled = uiPluginMetadataResponse.getEnabled();
				String id = uiPluginMetadataResponse.getId();

				// The name check ignores case; a plugin already in the cache is skipped, which
				// also stops a second cluster task for it.
				if (cache.get(id) == null && name.equalsIgnoreCase(CSE_PLUGIN_NAME)) {

					CSE cse = new CSE(adapter.getVCloudId(), id, CSE_KUBERNETES_CLUSTER, link, enabled);

					cache.put(id, cse);
					
					// Only the first matching id is kept; later matches are cached and linked but
					// do not replace it.
					if(adapter.getCSEID() == null) {
						adapter.setCSEID(id);						
					}

					Collection<String> existingChildren = relationshipMap.get(adapter.getVCloudId());

					if (existingChildren == null) {
						existingChildren = Collections.synchronizedCollection(new HashSet<String>());
					}

					existingChildren.add(id);
					// Update relationship map
					relationshipMap.put(adapter.getVCloudId(), existingChildren);

					// The Future goes into the adapter's resource task list, so the cluster
					// collection started here can be tracked with the other resource tasks.
					adapter.getResourceCollectorTasks().add(adapter.getResourceCollectTaskExecutor()
							.submit(new ResourceCollectorTask(new CSEClusterResourceCollector(adapter))));
				}
			}

		} catch (Exception e) {
			// Any failure, including the OpenAPI call, is logged and the method completes
			// normally.
			logger.error(e.getMessage(), e);
		}

		logger.debug("completed CSE kubernetes plugin resource collect at " + System.currentTimeMillis());
	}
}
