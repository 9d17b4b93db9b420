/*
 * Contract for a collector that runs as a Callable whose result is the collector itself; once it
 * completes, callers read the filled metric list and the entity from that result.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.async;

import com.galvarex.adapter3.vcloud.collector.metrics.IMetricCollector;
import com.galvarex.adapter3.vcloud.vmentity.IEntity;
import com.galvarex.alive.common.adapter3.MetricData;

import java.util.concurrent.Callable;

public interface IAsyncMetricDataCollector extends IMetricCollector, Callable<IAsyncMetricDataCollector>{
	MetricData.MetricDataList getMetricDataList();

	IEntity getEntity();
	
}
