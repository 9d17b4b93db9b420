/*
 * Marker type for collectors that gather metrics; adds nothing to collect.
 */
package com.galvarex.adapter3.vcloud.collector.metrics;

import com.galvarex.adapter3.vcloud.collector.IDataCollector;

public interface IMetricCollector extends IDataCollector {
	
}
