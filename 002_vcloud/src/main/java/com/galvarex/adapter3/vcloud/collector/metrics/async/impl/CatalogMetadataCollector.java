/*
 * Supplies catalog metadata to MetadataCollector by fetching the record's href plus "/metadata"
 * from the vCloud client as a MetadataType.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.async.impl;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.async.MetadataCollector;
import com.galvarex.adapter3.vcloud.vmentity.IEntity;
import com.vmware.vcloud.api.rest.schema_v1_5.MetadataType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;

import java.net.URI;
import java.net.URISyntaxException;

public class CatalogMetadataCollector extends MetadataCollector{

	public CatalogMetadataCollector(VCloudAdapter adapter, QueryResultRecordType record, IEntity entity){
		super(adapter, record, entity);
	}

	@Override
	protected MetadataType getMetadata() {
		MetadataType metadata = null;
		try {
			// A URISyntaxException yields null, which collect() reports as missing metadata. Any
			// other exception reaches collect()'s own catch and is logged there.
			metadata = adapter.getVcloudClient().getResource(new URI(record.getHref()+"/metadata"), MetadataType.class);
		} catch (URISyntaxException e) {
			logger.error("Failed to get Catalog Object Metadata", e);
		}
		return metadata;
	}

}
