/*
 * Supplies an edge gateway's metadata to MetadataCollector.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.async.impl;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.async.MetadataCollector;
import com.galvarex.adapter3.vcloud.vmentity.IEntity;
import com.vmware.vcloud.api.rest.schema_v1_5.GatewayType;
import com.vmware.vcloud.api.rest.schema_v1_5.MetadataType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;

public class EdgeGatewayMetadataCollector extends MetadataCollector {
	private GatewayType edgeGateway;
	
	public EdgeGatewayMetadataCollector(VCloudAdapter adapter, QueryResultRecordType record, IEntity entity, GatewayType edgeGateway){
		super(adapter, record, entity);
		this.edgeGateway = edgeGateway;
	}

	@Override
	protected MetadataType getMetadata() {
		// Reads the metadata already attached to the query record instead of requesting it, so no
		// network call is made. When the record carries none, null is returned and collect() logs
		// it as missing.
		return record.getMetadata();
	}

}
