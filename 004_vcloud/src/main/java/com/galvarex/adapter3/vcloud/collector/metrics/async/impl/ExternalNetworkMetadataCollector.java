/*
 * Reads the metadata of an external network described by an OpenAPI record instead of a query
 * record. It builds the network resource address from the client endpoint's host and the UUID
 * taken from the record's id. It then lets MetadataCollector turn the response into metrics.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.async.impl;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.async.MetadataCollector;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.IEntity;
import com.vmware.vcloud.api.rest.schema_v1_5.MetadataType;
import com.vmware.vcloud.rest.openapi.model.ExternalNetwork;

import java.net.URI;
import java.net.URISyntaxException;

public class ExternalNetworkMetadataCollector extends MetadataCollector {
	
	private ExternalNetwork externalNetworkRecord;	

	public ExternalNetworkMetadataCollector(VCloudAdapter adapter, ExternalNetwork record, IEntity entity) {
		// Sending null as QueryResultRecordType
		super(adapter, null, entity);
		this.externalNetworkRecord = record;
	}

	@Override
	protected MetadataType getMetadata() {
		MetadataType metadata = null;
		String uuid = MiscUtils.getUUIDFromId(externalNetworkRecord.getId());
		// Only the endpoint's host is kept, so its scheme and any port are replaced by https and
		// the default port.
		String href = String.format("https://%s/api/network/%s",
				adapter.getVcloudClient().getEndpoint().getHost(), uuid);
		logger.info("External Network Metadata Href" + href);
		try {
			metadata = adapter.getVcloudClient().getResource(new URI(href + "/metadata"), MetadataType.class);
		} catch (URISyntaxException e) {
			logger.error("Failed to get Media Ex Network Metadata", e);
		}
		return metadata;
	}

}
