/*
 * Shared base for collectors that gather metric data for one entity. It holds the adapter, query
 * record and entity given at construction, and exposes the list that subclasses fill while
 * collecting.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.async;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.vmentity.IEntity;
import com.galvarex.alive.common.adapter3.Logger;
import com.galvarex.alive.common.adapter3.MetricData;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;

public abstract class AsyncMetricDataCollector implements IAsyncMetricDataCollector {
	protected MetricData.MetricDataList metricDataList = new MetricData.MetricDataList();
	protected VCloudAdapter adapter;
	protected QueryResultRecordType record;
	protected IEntity entity;
	protected Logger logger;
	
	public AsyncMetricDataCollector(VCloudAdapter adapter, QueryResultRecordType record, IEntity entity){
		this.adapter = adapter;
		this.record = record;
		this.entity = entity;
		// The logger is looked up by the runtime class, so log lines name the concrete subclass
		// rather than this base.
		this.logger = adapter.getAdapterLoggerFactory().getLogger(this.getClass());
	}
	
	@Override
	public MetricData.MetricDataList getMetricDataList() {
		return this.metricDataList;
	}
	
	@Override
	public IEntity getEntity(){
		return this.entity;
	}
}
