/*
 * Builds the set of child IDs for one provider VDC. It fetches the full provider VDC resource by
 * the record's href, collects the IDs of its network pools and available networks, and merges them
 * into the shared relationship map under the provider VDC's own ID. Outside the first collect
 * cycle it also submits a metric collection for the same record to the metric executor and keeps
 * the returned future in the adapter's metric task list. If the fetch fails, the error is logged
 * and no new children are added for this provider VDC in this call.
 */
package com.galvarex.adapter3.vcloud.collector.relationship.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricCollectorTask;
import com.galvarex.adapter3.vcloud.collector.metrics.admin.ProviderVDCMetricCollector;
import com.galvarex.adapter3.vcloud.collector.relationship.RelationshipCollector;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.ProviderVDC;
import com.vmware.vcloud.api.rest.schema_v1_5.AvailableNetworksType;
import com.vmware.vcloud.api.rest.schema_v1_5.NetworkPoolReferencesType;
import com.vmware.vcloud.api.rest.schema_v1_5.ProviderVdcType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultVMWProviderVdcRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.ReferenceType;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class ProviderVdcRelationshipCollector extends RelationshipCollector {

	/**
	 * Not read by the relationship logic; it is only passed on to the metric collector.
	 */
	private ProviderVDC pvdcEntity;
	
	/**
	 * ProviderVdcRelationshipCollector
	 * 
	 * @param vcloudAdapter
	 * @param queryResultVMWProviderVdcRecordType
	 * @param pvdcEntity
	 */
	public ProviderVdcRelationshipCollector(VCloudAdapter vcloudAdapter,
			QueryResultVMWProviderVdcRecordType queryResultVMWProviderVdcRecordType,
			ProviderVDC pvdcEntity) {
		super(vcloudAdapter, queryResultVMWProviderVdcRecordType);
		this.pvdcEntity = pvdcEntity;
	}

	@Override
	public void collect() {
		logger.info("starting Provider Vdc relationship collect for "+ record.getId() + " at " + System.currentTimeMillis());

		QueryResultVMWProviderVdcRecordType queryResultVMWProviderVdcRecordType = (QueryResultVMWProviderVdcRecordType) record;
		// The relationship map key is the ID parsed from the href, not record.getId(), so the
		// children line up with entities keyed the same way.
		String uuid = MiscUtils.parseIdFromHref(queryResultVMWProviderVdcRecordType.getHref());
		
		// During the first cycle no metric task is queued, and only relationships are gathered.
		if(!adapter.isFirstCollectCycle()) {
			// Run the metric collector
			adapter.getMetricCollectorTasks().add(metricCollectorTaskExecutor.submit(new MetricCollectorTask(new ProviderVDCMetricCollector(adapter, queryResultVMWProviderVdcRecordType, pvdcEntity))));
		}
		
		// A set, so a network pool and a network with the same parsed ID are stored once.
		Collection<String> pvdcChildren = Collections.synchronizedCollection(new HashSet<String>());
		ProviderVdcType pv = null;
		// Any exception, whether from building the URI or from the request, is logged and leaves
		// pv null, so the merge below still runs with an empty child set.
		try {
			pv = adapter.getVcloudClient().getResource(new URI(queryResultVMWProviderVdcRecordType.getHref()), ProviderVdcType.class);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		if(pv!=null){
			NetworkPoolReferencesType networkPoolReferences = pv.getNetworkPoolReferences();
			if(networkPoolReferences !=null){
				for(ReferenceType networkPoolReference : networkPoolReferences.getNetworkPoolReference()){
					// Null entries in the pool reference list are skipped rather than parsed.
					if (networkPoolReference != null) {
						String href = MiscUtils.parseIdFromHref(networkPoolReference.getHref());
						pvdcChildren.add(href);
					}
				}
			}
			
			AvailableNetworksType availableNetworkReferences = pv.getAvailableNetworks();
			if(availableNetworkReferences!=null){
				List<ReferenceType> networks = availableNetworkReferences.getNetwork();
				if(networks!=null){
					for(ReferenceType network : networks){
						String href = MiscUtils.parseIdFromHref(network.getHref());
						pvdcChildren.add(href);
					}
				}
			}
			
		}
		// The new children are merged into any set already stored under this ID, so earlier
		// entries are kept. The put stores a new synchronized set when no entry existed yet.
		Collection<String> alreayaddedcolletioncheck = relationshipMap.get(uuid);
		if (alreayaddedcolletioncheck == null) {
			alreayaddedcolletioncheck = Collections.synchronizedCollection(new HashSet<String>());
		}
		alreayaddedcolletioncheck.addAll(pvdcChildren);
		relationshipMap.put(uuid, alreayaddedcolletioncheck);
		
		logger.info("Completed Provider Vdc relationship collect for "+ record.getId() + " at " + System.currentTimeMillis());
	}

}
