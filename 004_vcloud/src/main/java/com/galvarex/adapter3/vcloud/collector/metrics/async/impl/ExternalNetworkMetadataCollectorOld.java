/*
 * Reads external network metadata from the address given by the query record's href, for
 * MetadataCollector to convert into metrics.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.async.impl;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.async.MetadataCollector;
import com.galvarex.adapter3.vcloud.vmentity.IEntity;
import com.vmware.vcloud.api.rest.schema_v1_5.ExternalNetworkType;
import com.vmware.vcloud.api.rest.schema_v1_5.MetadataType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;

import java.net.URI;
import java.net.URISyntaxException;

public class ExternalNetworkMetadataCollectorOld extends MetadataCollector {
	
	private ExternalNetworkType externalNetwork;

	public ExternalNetworkMetadataCollectorOld(VCloudAdapter adapter, QueryResultRecordType record, IEntity entity, ExternalNetworkType externalNetwork) {
		super(adapter, record, entity);
		this.externalNetwork = externalNetwork;
	}

	@Override
	protected MetadataType getMetadata() {
		MetadataType metadata = null;

		try {
			// The record must be non-null here, since its href is the base address that
			// "/metadata" is appended to.
			metadata = adapter.getVcloudClient().getResource(new URI(record.getHref() + "/metadata"), MetadataType.class);
		} catch (URISyntaxException e) {
			// A malformed address is logged and yields null, which collect() reports as missing
			// metadata.
			logger.error("Failed to get Media Ex Network Metadata", e);
		}

		return metadata;
	}

}
