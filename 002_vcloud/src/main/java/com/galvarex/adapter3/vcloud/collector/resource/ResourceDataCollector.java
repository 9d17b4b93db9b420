/*
 * Base for resource collectors: the constructor copies references to the adapter's shared cache,
 * relationship map, three task executors and a logger, so subclasses only implement collect and
 * all write into the same adapter-owned structures.
 */
package com.galvarex.adapter3.vcloud.collector.resource;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.vmentity.IEntity;
import com.galvarex.alive.common.adapter3.Logger;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public abstract class ResourceDataCollector implements IResourceCollector {

	protected VCloudAdapter adapter;
	protected Map<String, IEntity> cache;
	protected Map<String, Collection<String>> relationshipMap;

	protected ExecutorService metricCollectorTaskExecutor;
	protected ExecutorService resourceCollectorTaskExecutor;
	protected ExecutorService relationshipCollectorTaskExecutor;

	protected Logger logger;
	
	public ResourceDataCollector(VCloudAdapter vcloudAdapter) {		
		this.adapter = vcloudAdapter;
		this.cache = adapter.getVcloudCache();
		this.relationshipMap = adapter.getRelationshipMap();

		this.metricCollectorTaskExecutor = adapter.getMetricCollectTaskExecutor();
		this.resourceCollectorTaskExecutor = adapter.getResourceCollectTaskExecutor();
		this.relationshipCollectorTaskExecutor = adapter.getRelationshipCollectTaskExecutor();
		
		// The logger is requested for getClass(), so entries carry the concrete subclass rather
		// than this base class.
		this.logger = vcloudAdapter.getAdapterLoggerFactory().getLogger(getClass());
	}
}
