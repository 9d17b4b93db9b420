package com.galvarex.adapter3.vcloud.collector.relationship;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceDataCollector;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;

/**
 * Abstract class to define a collector for relationship data
 */
public abstract class RelationshipCollector extends ResourceDataCollector {
	/**
	 * Query record of the object being collected. Each subclass casts it to its own record type in
	 * collect(), so callers must pass the matching subtype.
	 */
	protected QueryResultRecordType record;

	/**
	 * Constructor for the collector
	 * 
	 * @param adapter The adapter instance that will be used for global data
	 * @param record The query record of the object being collected
	 */
	public RelationshipCollector(VCloudAdapter adapter, QueryResultRecordType record) {
		super(adapter);
		this.record = record;
	}

	/**
	 * The method that will implement the collection logic. 
	 */
	@Override
	public abstract void collect();
}
