/*
 * Creates a resource collector task around the given relationship collector, passing it to the
 * parent task unchanged.
 */
package com.galvarex.adapter3.vcloud.collector.relationship;

import com.galvarex.adapter3.vcloud.collector.resource.IResourceCollector;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceCollectorTask;

public class RelationshipCollectorTask extends ResourceCollectorTask {

	public RelationshipCollectorTask(IResourceCollector collector) {
		super(collector);
	}
}
