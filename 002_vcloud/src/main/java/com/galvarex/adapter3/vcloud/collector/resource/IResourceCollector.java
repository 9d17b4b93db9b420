/*
 * Marks resource collectors; adds nothing to IDataCollector.
 */
package com.galvarex.adapter3.vcloud.collector.resource;

import com.galvarex.adapter3.vcloud.collector.IDataCollector;

public interface IResourceCollector extends IDataCollector {
}
