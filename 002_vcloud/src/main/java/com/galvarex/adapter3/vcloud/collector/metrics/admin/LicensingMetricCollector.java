/*
 * Fetches the license settings resource from the vCloud admin API over HTTPS and turns its expiry
 * flag and optional usage figures into licensing metrics for one entity. Unlike the record-based
 * collectors it has no query record; collect computes the list once per entity UUID in the shared
 * map. Failures are caught at two levels, so a partial or empty list is still returned and stored.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.VCloudConstants;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricDataCollector;
import com.galvarex.adapter3.vcloud.vmentity.VCloudEntity;
import com.galvarex.alive.common.adapter3.MetricData;
import com.vmware.vcloud.api.rest.schema_v1_5.extension.LicenseMetricsInfoType;
import com.vmware.vcloud.api.rest.schema_v1_5.extension.LicenseType;

import java.net.URI;

public class LicensingMetricCollector extends MetricDataCollector {
	
	/**
	 * Passes null as the record, and nothing in this class reads the inherited record field.
	 */
	public LicensingMetricCollector(VCloudAdapter vcloudAdapter, VCloudEntity entity) {
		super(vcloudAdapter, null, entity);
	}
	
	@Override
	public void collect() {
		logger.info("Starting Licensing metric collect at " + System.currentTimeMillis());
		
		MetricData.MetricDataList metricDataList = data.get(entity.getUuid());
		if (metricDataList == null) {
			metricDataList = getLicensingMetricData();
			data.put(entity.getUuid(), metricDataList);
		}

		logger.info("completed Licensing metric collect at " + System.currentTimeMillis());
	}

	
	private MetricData.MetricDataList getLicensingMetricData() {
		logger.info("Collecting Licensing Metrics ... ");

		MetricData.MetricDataList metricDataList = new MetricData.MetricDataList();

		try {
			long currentTime = System.currentTimeMillis();
			// The host comes from the adapter info; a malformed host makes the URI constructor
			// throw, caught below, leaving an empty list.
			String endpoint = "https://" + adapter.getAdapterInfo().vCloudHost + "/api/admin/extension/settings/license";
			LicenseType lt = adapter.getVcloudClient().getResource(new URI(endpoint), LicenseType.class);
			if(lt != null){
				//// for IsValid 
				int isValid = -1;
				// Expired maps to 0 and not expired to 1; both branches assign, so the -1 start
				// value is never sent.
				boolean licenseTypeValue = lt.isExpired();
				if(licenseTypeValue){
					isValid=0;
				} else {
					isValid=1;
				}
				metricDataList.add(new MetricData(VCloudConstants.METRIC_LICENSING_ISVALID, currentTime, isValid));
				logger.debug("Is License is valid for vCLoud Licensing : " + isValid);
			}
			
			////for AvailablePhysicalMemory, RunningVMs, VCPU, VRAM, PhysicalMemoryUsed ,PhysicalSocketCount
			try{
				// Has its own catch, so a failure in the usage figures keeps the validity metric
				// already added.
				LicenseMetricsInfoType lmt =lt.getLicenseMetricsInfo();
				if(lmt != null){
					// Each figure is added only when present, so the list holds anywhere from zero
					// to six of them; the casts unbox the wrapper values.
					Long availablePhysicalMemory =lmt.getAvailablePhysicalMemory();
					if(availablePhysicalMemory != null){
						metricDataList.add(new MetricData(VCloudConstants.METRIC_LICENSING_AVAILABLE_PHYSICAL_MEMORY, currentTime, (long)availablePhysicalMemory));
						logger.debug("availablePhysicalMemory for Licensing : " + availablePhysicalMemory);	
					}
					Long runningvms =lmt.getRunningVMs();
					if(runningvms != null){
						metricDataList.add(new MetricData(VCloudConstants.METRIC_LICENSING_RUNNINGVMS, currentTime, (long)runningvms));
						logger.debug("Running VMs for Licensing : " + runningvms);	
					}
					Long vCPus =lmt.getVCPU();
					if(vCPus != null){
						metricDataList.add(new MetricData(VCloudConstants.METRIC_LICENSING_VCPUS, currentTime, (long)vCPus));
						logger.debug("vCPUs for Licensing : " + vCPus);	
					}
					Long vRAMs =lmt.getVRAM();
					if(vRAMs != null){
						metricDataList.add(new MetricData(VCloudConstants.METRIC_LICENSING_VRAMS, currentTime, (long)vRAMs));
						logger.debug("vRAMs for Licensing : " + vRAMs);	
					}
					Long PhysicalMemoryUsed = lmt.getPhysicalMemoryUsed(); 
					if(PhysicalMemoryUsed != null){
						metricDataList.add(new MetricData(VCloudConstants.METRIC_LICENSING_PHYSICAL_MEMORY_USED, currentTime, (long)PhysicalMemoryUsed));
						logger.debug("PhysicalMemoryUsed for Licensing : " + PhysicalMemoryUsed);	
					}
					Integer  physicalSocket = lmt.getPhysicalSocketCount();
					if(physicalSocket != null){
						metricDataList.add(new MetricData(VCloudConstants.METRIC_LICENSING_PHYSICAL_SOCKET, currentTime, (int)physicalSocket));
						logger.debug("PhysicalSocket for Licensing : " + physicalSocket);	
					}		
				}
			} catch(Exception e){ 
				logger.error("Failed to get License Metric Info", e);
			}
		} catch(Exception e){
			logger.error("Failed to get License Settings", e);
		}

		// The count includes the validity metric, so with every field present it is 7.
		logger.info("Number of Metrics found for Licensing :" + metricDataList.size());

		return metricDataList;
	}

}
