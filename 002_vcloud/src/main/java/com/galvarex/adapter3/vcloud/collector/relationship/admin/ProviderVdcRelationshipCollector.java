/*
 * Records the children of one provider VDC, its network pools and its available networks, in the
 * shared relationshipMap. On every cycle after the first it also queues a metric collection task
 * for the same provider VDC. The provider VDC resource is fetched once and shared with the metric
 * collector. Child ids gathered from it are merged into any set already stored under the provider
 * VDC's id.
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
import com.vmware.vcloud.api.rest.schema_v1_5.extension.VMWNetworkPoolType;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class ProviderVdcRelationshipCollector extends RelationshipCollector {
	
	/**
	 * Entity handed unchanged to the metric collector; this class does not otherwise read it.
	 */
	private ProviderVDC pvdcEntity;
	
	public ProviderVdcRelationshipCollector(VCloudAdapter vcloudAdapter, QueryResultVMWProviderVdcRecordType record, ProviderVDC pvdc) {
		super(vcloudAdapter, record);
		pvdcEntity = pvdc;
	}
	
	@Override
	public void collect() {
		logger.info("starting Provider Vdc relationship collect for " + record.getId() + " at " + System.currentTimeMillis());
		
		QueryResultVMWProviderVdcRecordType record = (QueryResultVMWProviderVdcRecordType)this.record;
		
		String uuid = MiscUtils.parseIdFromHref(record.getHref());
		// Stays null if the fetch fails; the metric task is still queued with the null value, and
		// no children are collected.
		ProviderVdcType pv = null;
		try {
			pv = adapter.getVcloudClient().getResource(new URI(record.getHref()), ProviderVdcType.class);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		// The Future returned by the executor is added to the adapter's metric task list; no task
		// is submitted on the first collect cycle.
		if (!adapter.isFirstCollectCycle()) {
			adapter.getMetricCollectorTasks().add(metricCollectorTaskExecutor.submit(new MetricCollectorTask(new ProviderVDCMetricCollector(adapter, record, pvdcEntity, pv))));
		}
		// Children are gathered in a fresh set first and merged into the stored set only at the
		// end.
		Collection<String> pvdcChildren = Collections.synchronizedCollection(new HashSet<String>());

		if (pv != null) {		
			NetworkPoolReferencesType networkPoolReferences = pv.getNetworkPoolReferences();
	
			if (networkPoolReferences != null) {
				for (ReferenceType networkPoolReference : networkPoolReferences.getNetworkPoolReference()) {
					VMWNetworkPoolType networkPool = null;
					// Each pool is fetched on its own; a failed fetch is logged and that pool is
					// skipped while the loop goes on with the rest.
					try {
						networkPool = adapter.getVcloudClient().getResource(networkPoolReference, VMWNetworkPoolType.class);
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
		
					if (networkPool != null) {
						// The id comes from the fetched pool's own href rather than from the
						// reference.
						String networkPoolId = MiscUtils.parseIdFromHref(networkPool.getHref());
						pvdcChildren.add(networkPoolId);
					}
				}
			}
	
			AvailableNetworksType availableNetworkReferences = pv.getAvailableNetworks();
	
			if (availableNetworkReferences != null) {
				List<ReferenceType> networks = availableNetworkReferences.getNetwork();
	
				if (networks != null) {
					for (ReferenceType network : networks) {
						String networkUUID = MiscUtils.parseIdFromHref(network.getHref());
						pvdcChildren.add(networkUUID);
					}
				}
			}
		}
		
		Collection<String> existingPvdcChildren = relationshipMap.get(uuid);
		
		if (existingPvdcChildren == null) {
			existingPvdcChildren = Collections.synchronizedCollection(new HashSet<String>());
		}
		
		// addAll only adds, so ids from earlier cycles stay in the set even if they no longer
		// appear in the provider VDC.
		existingPvdcChildren.addAll(pvdcChildren);
		
		relationshipMap.put(uuid, existingPvdcChildren);
		
		logger.info("Completed Provider Vdc relationship collect for " + record.getId() + " at " + System.currentTimeMillis());
	}
}
