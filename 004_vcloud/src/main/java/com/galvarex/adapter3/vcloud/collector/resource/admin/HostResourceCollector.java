/*
 * Collects vCloud Director host records and links each one to a HostSystem resource that vROps
 * already knows. collect reads every page of the HOST query into a list and then calls getHosts.
 * getHosts queries vROps for VMWARE HostSystem resources under the adapter's vCenter adapter
 * instances and records each one by name in the adapter's host-name map. Each uncached host whose
 * vc href names a vimServer and whose name appears in that map becomes a HostVMEntity built from
 * the vROps resource key. That entity is cached under the id parsed from the host's href and gets
 * a relationship collector task.
 */
package com.galvarex.adapter3.vcloud.collector.resource.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.relationship.admin.HostRelationshipCollector;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceCollectorTask;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceDataCollector;
import com.galvarex.adapter3.vcloud.sdk.QueryRecordType;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.utils.VRopsSuiteApiUtil;
import com.galvarex.adapter3.vcloud.vmentity.HostVMEntity;
import com.galvarex.adapter3.vcloud.vmentity.IEntity;
import com.galvarex.alive.common.adapter3.ResourceKey;
import com.vmware.ops.api.client.Client;
import com.vmware.ops.api.model.resource.ResourceDto;
import com.vmware.vcloud.api.rest.client.VcdClient;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultHostRecordType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public class HostResourceCollector extends ResourceDataCollector {
	
	public HostResourceCollector(VCloudAdapter vcloudAdapter) {
        super(vcloudAdapter);
    }

	@Override
	public void collect() {
		logger.info("starting Host resource collect at " + System.currentTimeMillis());
		try {
			List<QueryResultHostRecordType> records = new ArrayList<QueryResultHostRecordType>();
			// The query returns a page iterator; draining it here holds all host records in memory
			// before any matching starts.
			ListIterator<VcdClient.QueryListPage<QueryResultHostRecordType>> queryListPageIterator = adapter.getVcloudClient().getQuery(QueryRecordType.HOST.value(), QueryResultHostRecordType.class).execute();
	        while (queryListPageIterator.hasNext()) {
	        	records.addAll(queryListPageIterator.next().getPage());
	        }
	        
	        List<String> vcdHostRecordNames = new ArrayList<String>();
	        for(QueryResultHostRecordType record : records) {
	        	vcdHostRecordNames.add(record.getName());
	        }
	        logger.info("total hosts in VCD : " + vcdHostRecordNames.size());
	        // getHosts must run before the loop below because it fills
	        // adapter.getHostNameToResourceKey(), which decides which records become entities; the
	        // set it returns only feeds the count logged next.
	        Set<ResourceKey> hosts = getHosts(vcdHostRecordNames);
	        logger.info("total hosts in vrops : " + hosts.size());

			for (QueryResultHostRecordType record : records) {
				// The cache is keyed by the id that MiscUtils.parseIdFromHref derives from the
				// href, so a host that is already cached is skipped and gets no new relationship
				// task.
				String uuid = MiscUtils.parseIdFromHref(record.getHref());
				if (cache.get(uuid) == null) {
					String name = record.getName();
		            String vc = record.getVc();
		            IEntity vcObject = null;
		            String vcObjectId = null;
		            // Hosts whose vc reference is null or does not contain vimServer are never
		            // cached.
		            if (vc != null && vc.contains("vimServer")) {
		                // strip the last 'vc' part from the href to fetch the vc id
			            vcObjectId = "urn:vcloud:vimserver:" + vc.substring(vc.lastIndexOf("/") + 1);
		                // Every cache key is compared with the built id, ignoring case; if several
		                // keys match, the last one seen is kept.
		                for (String key : cache.keySet()) {
		                    if (vcObjectId.toLowerCase().equalsIgnoreCase(key)) {
		                       vcObject = cache.get(key);
		                    }
		                }
		                // Matching is by exact host name, so a host whose vCD name differs from
		                // its vROps resource name is skipped.
		                if ((adapter.getHostNameToResourceKey().containsKey(name))) {
							ResourceKey hostResKey = adapter.getHostNameToResourceKey().get(name);
							// Any exception here, including a failed cast, leaves the remaining
							// records unprocessed, because the catch sits outside the loop.
							HostVMEntity hostVMEntity = (HostVMEntity) MiscUtils.createVMEntity(hostResKey, "Host");
		                    cache.put(uuid, hostVMEntity);
		                    adapter.getRelationshipCollectorTasks().add(relationshipCollectorTaskExecutor
		                            .submit(new ResourceCollectorTask(new HostRelationshipCollector(adapter, record, hostVMEntity))));
		                }
		            }
				}
			}
		} catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
		logger.info("Completed Host resource collect at " + System.currentTimeMillis());

	}
	
	/**
	 * Returns the resource keys of the VMWARE HostSystem resources in vROps, limited to the
	 * adapter instance UUIDs derived from the values of the adapter's vCloud VC-to-VCAI map. On
	 * any failure it logs the error and returns whatever keys were added before it.
	 */
	private Set<ResourceKey> getHosts(List<String> resourceNames) {
		Set<ResourceKey> hosts = new HashSet<ResourceKey>();
		try {
			String[] adapterKinds = new String[] { "VMWARE" };
			String[] resourceKinds = new String[] { "HostSystem" };
			List<UUID> vCentersInstancesUUID = MiscUtils.vCentersInstancesUUIDs(adapter.getvCloudVCToVCAI().values());
			UUID[] vCentersInstancesUUIDs = vCentersInstancesUUID
					.toArray(new UUID[vCentersInstancesUUID.size()]);
			Client client = adapter.getVRopsClient();
			List<ResourceDto> resourceDtos = VRopsSuiteApiUtil.queryAllResources(client, adapterKinds, resourceKinds,
					null, vCentersInstancesUUIDs);
			hosts.addAll(resourceDtos.stream()
					.map(r -> MiscUtils.getResourceKey(r.getResourceKey())).collect(Collectors.toSet()));
			// Each resource is put under its name, so when two resources share a name the later
			// one overwrites the earlier; entries left from previous runs stay in the map.
			for (ResourceDto resourceDto : resourceDtos) {
                adapter.getHostNameToResourceKey().put(resourceDto.getResourceKey().getName(), MiscUtils.getResourceKey(resourceDto.getResourceKey()));
            }
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return hosts;
	}
}
