/*
 * Builds the list of metrics shared by every virtual machine collector from a vCloud query record,
 * which the parent class reads by reflective `invoke` and `getMetricData` calls. For entities
 * whose resource key has adapter kind "vCloud" it adds CPU count, memory, status and three 0/1
 * power-state flags. When advanced collection is enabled, it re-fetches the VM and adds
 * per-storage-profile provisioned size and actual usage. It then adds string metrics for vApp,
 * storage profile, sizing policy name, vDC name, org name (unless a tenant credential is used),
 * vCD host, the VM names and a name-with-UUID label. Subclasses call `getCommonMetrics` and may
 * add more.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.common;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.VCloudConstants;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.IEntity;
import com.galvarex.alive.common.adapter3.MetricData;
import com.galvarex.alive.common.adapter3.MetricData.MetricDataList;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.adapter3.MetricKey.NodeList;
import com.galvarex.alive.common.adapter3.ResourceKey;
import com.vmware.vcloud.api.rest.schema.ovf.SectionType;
import com.vmware.vcloud.api.rest.schema_v1_5.DiskSectionType;
import com.vmware.vcloud.api.rest.schema_v1_5.DiskSettingsType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.ReferenceType;
import com.vmware.vcloud.api.rest.schema_v1_5.VmSpecSectionType;
import com.vmware.vcloud.api.rest.schema_v1_5.VmType;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.bind.JAXBElement;

public abstract class VirtualMachineCommonMetricCollector extends CommonMetricCollector{

	/**
	 * Its resource key chooses the adapter-kind branch and is the lookup key for this VM's actual
	 * disk usage per datastore.
	 */
	protected IEntity entity;
	/**
	 * May be null from the constructor, as the tenant subclass passes null. The advanced path
	 * overwrites it with a freshly fetched VM before reading disk sections.
	 */
	protected VmType vm;
	public VirtualMachineCommonMetricCollector(VCloudAdapter adapter, QueryResultRecordType record, IEntity entity, VmType vm) {
		// The record passed here is the one later read through `invoke`/`getMetricData`; the third
		// parent argument is deliberately null.
		super(adapter, record, null);
		this.entity = entity;
		this.vm = vm;
	}

	@Override
	protected MetricDataList getCommonMetrics() {
		MetricDataList mdl = new MetricDataList();
		long currentTime = System.currentTimeMillis();
		// Only this branch emits the CPU, memory, status and power-state metrics.
		if("vCloud".equals(entity.getResourceKey().getAdapterKind())) {
			addIfNotNull(mdl, super.getMetricData(record, "getNumberOfCpus", VCloudConstants.METRIC_OTHERS_NO_OF_CPUS, false));
			MetricData memoryMb = super.getMetricData(record, "getMemoryMB", VCloudConstants.METRIC_OTHERS_MEMORY_MB, false);
			if (memoryMb != null) {
				mdl.add(memoryMb);
			}

			MetricData status = super.getMetricData(record, "getStatus", VCloudConstants.METRIC_OTHERS_STATUS, true);
			if (status != null) {
				mdl.add(status);
			}
			// Status is read again to set the flags, e.g. "SUSPENDED" gives poweredOn 0,
			// poweredOff 0, suspended 1. A null or any other status gives all three 0.
			Object statusString = super.invoke(record, "getStatus");
			boolean isPoweredOn = false;
			boolean isPoweredOff = false;
			boolean isSuspended = false;
			if(statusString != null) {
				switch (statusString.toString()) {
				case "POWERED_ON":
					isPoweredOn = true;
					break;
				case "POWERED_OFF":
					isPoweredOff = true;
					break;
				case "SUSPENDED":
					isSuspended = true;
					break;
				default:
					break;
				}
			}

			// All three flags are always emitted in this branch and share one timestamp.
			mdl.add(new MetricData(VCloudConstants.METRIC_OTHERS_POWEREDON, currentTime, isPoweredOn? 1.0 : 0.0));
			mdl.add(new MetricData(VCloudConstants.METRIC_OTHERS_POWEREDOFF, currentTime, isPoweredOff? 1.0 : 0.0));
			mdl.add(new MetricData(VCloudConstants.METRIC_OTHERS_SUSPENDED, currentTime, isSuspended? 1.0 : 0.0));
		}
		
		
		// Both the adapter switch and the adapter-info switch must be on.
		if (adapter.isCollectAdvancedMetrics() && adapter.getAdapterInfo().advancedMetricsCollectionEnabled) {
		
			try {	
				logger.info("Collecting Storage profile metric for at : " + System.currentTimeMillis());
				// Any failure here or below (bad URI, request error, map lookup) is caught at the
				// end of this block and only logged. The metrics already in the list are kept and
				// only storage-profile metrics are lost.
				vm = (VmType) adapter.getVcloudClient().getResource(new URI(record.getHref()), VmType.class);
				Map<String, Long> stroageprofiletoSizeMap = getStorageProfilesUsedSizeMap(vm);
				Map<String, Double> stroageprofiletoActualUsageMap = getStorageProfilesActualUsageSizeMap(entity);
				logger.debug("VM stroageprofiletoSizeMap : " + stroageprofiletoSizeMap);
				// If no disks carry storage profiles, the map is empty and no usage or
				// actual-usage metrics are emitted.
				if(!stroageprofiletoSizeMap.isEmpty()) {
					logger.debug("Storage profiles : " + stroageprofiletoSizeMap.keySet());
					logger.debug("usage : " + stroageprofiletoSizeMap.values());
					for(String storageprofile : stroageprofiletoSizeMap.keySet()) {
						NodeList storageProfileInstance = null;
						// Only the instance label is rewritten to "* (Any)". The raw "*" key is
						// still used to read both maps below.
						if(storageprofile.equalsIgnoreCase("*")) {
							storageProfileInstance  = (new NodeList()).add("storage_profiles", "* (Any)");
						}else {
							storageProfileInstance  = (new NodeList()).add("storage_profiles", storageprofile);
						}
						MetricKey usage = new MetricKey(storageProfileInstance).add("usage");

							mdl.add(new MetricData(usage, currentTime, stroageprofiletoSizeMap.get(storageprofile)));
							
							// Actual usage is emitted only for profiles found in both maps, i.e.
							// profiles whose datastore tags matched this VM's usage entries.
							if(stroageprofiletoActualUsageMap.get(storageprofile) != null) {
								MetricKey actualUsage = new MetricKey(storageProfileInstance).add("actualusage");
								mdl.add(new MetricData(actualUsage, currentTime, stroageprofiletoActualUsageMap.get(storageprofile)));
								logger.debug("Added actual usage metric for "+ vm.getName());
							}
					}
					logger.info("Completed Collecting Storage profile metric for at : " + System.currentTimeMillis());
				}	
			}catch (Exception e) {
				logger.error(e.getMessage());
			}	
		}
		
		// From here on, metrics are collected whatever the adapter kind or advanced setting.
		MetricData vapp= super.getMetricData(record, "getContainerName", new MetricKey(true, "others", "vapp"), true);
		if(vapp != null) {
			mdl.add(vapp);
		}
		MetricData storageProfileName= super.getMetricData(record, "getStorageProfileName", new MetricKey(true, "others", "storageProfileName"), true);
		if(storageProfileName != null) {
			// Shows the wildcard profile the same way as the storage_profiles instances above.
			if(storageProfileName.getStringValue().equalsIgnoreCase("*")) {
				storageProfileName.setStringValue("* (Any)");
			}
			mdl.add(storageProfileName);
		}
		// The raw id is prefixed to form a URN, e.g. "abc" becomes
		// "urn:vcloud:vdcComputePolicy:abc". The metric is emitted only when the adapter's map
		// knows that URN, and its value becomes the policy name.
		MetricData sizingPolicy= super.getMetricData(record, "getVmSizingPolicyId", new MetricKey(true, "others", "sizingPolicy"), true);
		if(sizingPolicy!=null) {
			String uuid =  "urn:vcloud:vdcComputePolicy:" + sizingPolicy.getStringValue();
			if(adapter.getSizingPolicyIdToNameMap().containsKey(uuid)) {
				sizingPolicy.setStringValue(adapter.getSizingPolicyIdToNameMap().get(uuid));
				mdl.add(sizingPolicy);
			}
		}
		

		// The vDC href is reduced to an id and resolved through the adapter cache. If the id is
		// missing from the cache, no vdc metric is added.
		Object vdcIdObj = super.invoke(record, "getVdc" );
		if(vdcIdObj!= null) {
			String vdcId = MiscUtils.parseIdFromHref(vdcIdObj.toString());
			IEntity vdc = adapter.getVcloudCache().get(vdcId );
			if(vdc != null) {
				mdl.add(new MetricData(new MetricKey(true, "others", "vdc"), System.currentTimeMillis(), vdc.getResourceKey().getResourceName())) ;
			}
		}

		//no org is available when using a Tenant credential
		if(!adapter.getAdapterInfo().isTenantCredential) {
			Object orgIdObj = super.invoke(record, "getOrg" );
			if(orgIdObj != null) {
				String orgId = MiscUtils.parseIdFromHref(orgIdObj.toString());
				IEntity org = adapter.getVcloudCache().get(orgId );
				if(org != null) {
					mdl.add(new MetricData(new MetricKey(true, "others", "org"), System.currentTimeMillis(), org.getResourceKey().getResourceName())) ;
				}
			}
		}
		
		// Always emitted, with the configured vCD host as its value.
		mdl.add(new MetricData(new MetricKey(true, "others", "vcd"), System.currentTimeMillis(), adapter.getAdapterInfo().vCloudHost)) ;
		Object vmName = super.invoke(record, "getName" );
		if(vmName != null) {
			mdl.add(new MetricData(new MetricKey(true, "others", "vcd vm name"), System.currentTimeMillis(), vmName.toString())) ;
		}
		Object vmNameInVC = super.invoke(record, "getVmNameInVc" );
		if(vmNameInVC != null) {
			mdl.add(new MetricData(new MetricKey(true, "others", "vcdVmNameInVC"), System.currentTimeMillis(), vmNameInVC.toString())) ;
		}
		// The label combines the name read above with the UUID part of the parsed id, as "<name>
		// (<uuid>)".
		Object vmHref = super.invoke(record, "getHref");
		String identifier = MiscUtils.parseIdFromHref((String)vmHref);
		if(identifier != null) {
			mdl.add(new MetricData(new MetricKey(true, "others", "vcdVmNameWithIdentifier"), System.currentTimeMillis(), vmName+" ("+MiscUtils.extractUUIDFromIdentifier(identifier)+")")) ;
		}
		

		
		return mdl;
	}

	/**
	 * Uses the last VmSpecSection among the VM's sections and sums each disk's sizeMb per storage
	 * profile name. E.g. disks of 1024 and 2048 on "Gold" and 512 on "*" give Gold=3072 and *=512.
	 * No spec or disk section yields an empty map.
	 */
	private Map<String, Long> getStorageProfilesUsedSizeMap(VmType vm) {
		HashMap<String, Long> storageProfileToSizeMap = new HashMap<>();
		List<JAXBElement<? extends SectionType>> vmSpecSectionType = vm.getSection();
		VmSpecSectionType specSectionType = null;
		for(JAXBElement<? extends SectionType> jaxbElement : vmSpecSectionType) {
			if(jaxbElement.getValue() instanceof VmSpecSectionType) {
				specSectionType = (VmSpecSectionType) jaxbElement.getValue();
			}
		}

		if(specSectionType!= null) {
			DiskSectionType diskSectionType = specSectionType.getDiskSection();
			if(diskSectionType != null) {
				List<DiskSettingsType> settings = diskSectionType.getDiskSettings();
				for(DiskSettingsType diskSettingsType : settings) {
					ReferenceType storageSectionType = diskSettingsType.getStorageProfile();
					// The first disk of a profile seeds its entry and later disks add to it.
					if(!storageProfileToSizeMap.containsKey(storageSectionType.getName())) {
						storageProfileToSizeMap.put(storageSectionType.getName(), diskSettingsType.getSizeMb());
					}else {
						Long size = storageProfileToSizeMap.get(storageSectionType.getName()) + diskSettingsType.getSizeMb();
						storageProfileToSizeMap.put(storageSectionType.getName(), size);
					}
				}
			}
		}

		return storageProfileToSizeMap;
	}

	/**
	 * Joins two adapter maps: for each datastore UUID that has a tag (storage profile name) and
	 * appears in this VM's usage map, it adds that usage under the tag. E.g. datastores A=10.5 and
	 * B=4.5, both tagged Gold, give Gold=15.0.
	 */
	private Map<String, Double> getStorageProfilesActualUsageSizeMap(IEntity entity) {
		Map<ResourceKey, Map<String, Double>> vmtoDiskUsedSpace = adapter.getVMUUIDDiskUsedSpace();
		// Null when the adapter holds no usage for this VM. The null check in the loop then leaves
		// the result empty.
		Map<String, Double> dataStoreToActualUsage = vmtoDiskUsedSpace.get(entity.getResourceKey());
		Map<UUID, String> dataStoreToTags = adapter.getDataStoreTags();
		Map<String, Double> storageProfileToUsage = new HashMap<String, Double>();
		for(UUID uuid : dataStoreToTags.keySet()) {
			if(dataStoreToActualUsage != null && dataStoreToActualUsage.containsKey(uuid.toString())) {
				logger.debug("Matched Storage profile = " + dataStoreToTags.get(uuid) + "to UUID = " + uuid + "and usage = " + dataStoreToActualUsage.get(uuid.toString()));
				if(!storageProfileToUsage.containsKey(dataStoreToTags.get(uuid))) {
					storageProfileToUsage.put(dataStoreToTags.get(uuid), dataStoreToActualUsage.get(uuid.toString()));
				}else {
					Double size = storageProfileToUsage.get(dataStoreToTags.get(uuid)) + dataStoreToActualUsage.get(uuid.toString());
					storageProfileToUsage.put(dataStoreToTags.get(uuid), size);
				}
			}
		}
		return storageProfileToUsage;
	}

}
