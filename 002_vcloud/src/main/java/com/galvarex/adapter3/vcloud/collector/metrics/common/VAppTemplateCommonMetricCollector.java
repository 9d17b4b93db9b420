/*
 * Builds the "General" metric list for a vApp template from its query record. It covers numeric
 * and boolean attributes, string properties read through named getters, the owning organization's
 * name taken from the adapter's entity cache, and the vCloud host from the adapter info.
 * Subclasses supply the rest of the collector behaviour inherited from CommonMetricCollector.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.common;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.IEntity;
import com.galvarex.adapter3.vcloud.vmentity.VCloudEntity;
import com.galvarex.alive.common.adapter3.MetricData;
import com.galvarex.alive.common.adapter3.MetricData.MetricDataList;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;

public abstract class VAppTemplateCommonMetricCollector extends CommonMetricCollector
{ 
	/**
	 * Passes the adapter, query record and entity straight to the superclass, which holds them for
	 * getCommonMetrics.
	 */
	public VAppTemplateCommonMetricCollector(VCloudAdapter adapter, QueryResultRecordType record, VCloudEntity entity){
		super(adapter, record, entity);                                                                   
	}	

	@Override
	protected MetricDataList getCommonMetrics()
	{
		// The local alias and the inherited record field are the same reference, so the calls
		// below use them interchangeably.
		QueryResultRecordType queryRecord = record;
		MetricDataList metricDataList = new MetricDataList();
		// A null record yields an empty list rather than null, so callers can always iterate the
		// result.
		if(queryRecord != null){
			//attributes
			// number of vms
			addIfNotNull(metricDataList, super.getMetricDataFromAttributes(record, "numberOfVMs", new MetricKey(false, "General", "numberOfVMs"), false));
			// Number of Shadow VMs
			addIfNotNull(metricDataList, super.getMetricDataFromAttributes(record, "numberOfShadowVMs", new MetricKey(false, "General", "numberOfShadowVMs"), false));
			// Storage in Kilobytes
			addIfNotNull(metricDataList, super.getMetricDataFromAttributes(record, "storageKB", new MetricKey(false, "General", "storageKB"), false));
			// Is in catalog
			addIfNotNull(metricDataList, super.getBooleanMetricDataFromAttribute(record, "isInCatalog", new MetricKey(false, "General", "isInCatalog")));
			
			//methods
			
			addIfNotNull(metricDataList, super.getMetricData(queryRecord, "getCatalogName", new MetricKey(true, "General", "catalog"), true));					// catalogName
			addIfNotNull(metricDataList, super.getMetricData(queryRecord, "getOwnerName",new MetricKey(true, "General", "Owner"), true));
			addIfNotNull(metricDataList, super.getMetricData(record, "getStorageProfileName",new MetricKey(true, "General", "storageProfileName"), true));
			addIfNotNull(metricDataList, super.getMetricData(queryRecord, "getVdcName",new MetricKey(true, "General", "vdc"), true));					// VdcName				
			
			{
				// org
				Object orgIdObj = super.invoke(record, "getOrg");        
				// The org metric is emitted only when the record has an org reference and its ID
				// resolves to a cached entity; otherwise it is silently skipped.
				if(orgIdObj != null){
					// The reference's string form is reduced to the ID used as the cache key.
					String orgId = MiscUtils.parseIdFromHref(orgIdObj.toString());
					IEntity org = adapter.getVcloudCache().get(orgId);
					if(org != null){
						// The metric value is the cached org's resource name, not its ID.
						metricDataList.add(new MetricData(new MetricKey(true, "General", "org"), System.currentTimeMillis(), org.getResourceKey().getResourceName()));
					}
				}
			}
			
			//add vCloud resource name as metric
			metricDataList.add(new MetricData(new MetricKey(true, "General", "vcd"), System.currentTimeMillis(), adapter.getAdapterInfo().vCloudHost));
		}
		return metricDataList;
	}
}
