/*
 * Supplies an organization's metadata to MetadataCollector by fetching the record's href plus
 * "/metadata" from the vCloud client.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.async.impl;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.async.MetadataCollector;
import com.galvarex.adapter3.vcloud.vmentity.IEntity;
import com.vmware.vcloud.api.rest.schema_v1_5.MetadataType;
import com.vmware.vcloud.api.rest.schema_v1_5.OrgType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;

import java.net.URI;
import java.net.URISyntaxException;

public class OrganizationMetadataCollector extends MetadataCollector {
	private OrgType org;
	
	public OrganizationMetadataCollector(VCloudAdapter adapter, QueryResultRecordType record, IEntity entity, OrgType org){
		super(adapter, record, entity);
		this.org=org;
	}
	
	@Override
	protected MetadataType getMetadata() {
		MetadataType metadata = null;
		try {
			metadata = adapter.getVcloudClient().getResource(new URI(record.getHref()+"/metadata"), MetadataType.class);
			// This line is reached only when getResource returns without throwing.
			logger.debug("Collected Organization metadata " + metadata);
		} catch (URISyntaxException e) {
			// A malformed URI leaves metadata null, which collect() reports as missing. Other
			// exceptions skip both log lines here and are logged by collect() as a failure.
			logger.error("Failed to get Organization Metadata", e);
		}
		return metadata;
	}
}
