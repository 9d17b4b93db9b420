/*
 * Links each vCenter registered in vCloud to the matching vCenter adapter instance already
 * discovered in vROps. getVCenters pages through vROps "VMwareAdapter Instance" resources and keys
 * each ResourceKey by the IP address resolved from its VCURL identifier. collect queries vCloud
 * virtual center records and resolves each record's URL host the same way to find the matching
 * key. For each uncached record it stores the vCloud-id to vCenter-uuid mapping on the adapter and
 * caches a VCenter entity. It queues a metric task except on the first cycle, and queues a
 * relationship task on every cycle.
 */
package com.galvarex.adapter3.vcloud.collector.resource.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricCollectorTask;
import com.galvarex.adapter3.vcloud.collector.metrics.admin.VCenterMetricCollector;
import com.galvarex.adapter3.vcloud.collector.relationship.admin.VCenterRelationshipCollector;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceCollectorTask;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceDataCollector;
import com.galvarex.adapter3.vcloud.sdk.QueryRecordType;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.VCenter;
import com.vmware.ops.api.client.Client;
import com.vmware.ops.api.client.controllers.ResourcesClient;
import com.vmware.ops.api.model.common.PageInfo;
import com.vmware.ops.api.model.resource.ResourceDto;
import com.vmware.ops.api.model.resource.ResourceIdentifier;
import com.vmware.ops.api.model.resource.ResourceKey;
import com.vmware.ops.api.model.resource.ResourceQuery;
import com.vmware.vcloud.api.rest.client.VcdClient;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultVirtualCenterRecordType;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Collector of VCenter resource in vROPS.
 */
public class VCenterResourceCollector extends ResourceDataCollector {
   
   public VCenterResourceCollector(VCloudAdapter vcloudAdapter) {
      super(vcloudAdapter);
   }
   
   @Override
   public void collect() {
      logger.info("starting VCenter resource collect at " + System.currentTimeMillis());
      // Retrieving vcenters to which VCD is configured which are already discovered in vROPS.
      Map<String, ResourceKey> vcenters = getVCenters();
      logger.debug("total vcenters in vrops : " + vcenters.size());
      try {         
         
         List<QueryResultVirtualCenterRecordType> records = new ArrayList<>();
         ListIterator<VcdClient.QueryListPage<QueryResultVirtualCenterRecordType>> queryListPageIterator = 
            adapter.getVcloudClient().getQuery(QueryRecordType.VIRTUALCENTER.value(), QueryResultVirtualCenterRecordType.class).execute();
         while (queryListPageIterator.hasNext()) {
           records.addAll(queryListPageIterator.next().getPage());
         }
         for (QueryResultVirtualCenterRecordType record : records) {
            String uuid = MiscUtils.parseIdFromHref(record.getHref());
            if (cache.get(uuid) == null) {
               String url = record.getUrl();
               // Both sides are reduced to an IP address so that a vCloud URL naming the host by
               // DNS name can still match a vROps VCURL given as an address, or the other way
               // round.
               String host = extractHostFromURL(url);
               String vcUUID = record.getUuid();
               // VirtualMachineResourceCollector reads this map to find a VM's vCenter uuid and
               // skips VMs whose vCenter id has no entry here.
               adapter.getVcIdTovcUUIDMap().put(uuid, vcUUID);
               String name = record.getName();
               // vcenters.get(host) is null when no vROps adapter instance resolved to the same
               // address.
               VCenter vc = new VCenter(adapter.getVCloudId(), uuid, 
                       name, MiscUtils.getResourceKey(vcenters.get(host)));
               cache.put(uuid, vc);
               if (!adapter.isFirstCollectCycle()) {
                  adapter.getMetricCollectorTasks().add(metricCollectorTaskExecutor
                        .submit(new MetricCollectorTask(new VCenterMetricCollector(adapter, record, vc))));
               }
               // The relationship task is submitted on every cycle, including the first, unlike
               // the metric task above.
               adapter.getRelationshipCollectorTasks().add(relationshipCollectorTaskExecutor.submit(
                     new ResourceCollectorTask(new VCenterRelationshipCollector(adapter, record))));
            }
         }
      } catch (Exception ex) {
         logger.error(ex.getMessage(), ex);
      }
      logger.info("Completed VCenter resource collect at " + System.currentTimeMillis());
   }

   /**
    * Returns the resolved IP of the URL's host. If the URL is malformed, it returns the whole URL
    * string, which then matches no key built from VCURL values.
    */
   private String extractHostFromURL(String url) {
      try {
         URL urlAdress = new URL(url);
         return getIpAddressFromHost(urlAdress.getHost());
      } catch (MalformedURLException ex) {
          logger.error(ex.getMessage(), ex);
      }
      return url;
   }
   
   /**
    * Pages of 1000 are requested until a page comes back short. For example, 2500 resources give
    * pages 0, 1 and 2 with 1000, 1000 and 500 entries. Exactly 1000 resources cause one more
    * request, which returns an empty page.
    */
   private Map<String, ResourceKey> getVCenters() {
      Map<String, ResourceKey> vcenters = new HashMap<>();
      try {
         Client client = MiscUtils.createVRopsClient(adapter);
         ResourcesClient resourceClient = client.resourcesClient();
         int page = 0;
         PageInfo pageInfo = new PageInfo();
         pageInfo.setPage(page);
         pageInfo.setPageSize(1000);
         ResourceQuery resourceQuery = new ResourceQuery();
         resourceQuery.setAdapterKind(new String[] {"VMWARE"});
         resourceQuery.setResourceKind(new String[] {"VMwareAdapter Instance"});
         
         ResourceDto.ResourceDtoList pagedResources;
         do {
            pagedResources = resourceClient.lookupResources(resourceQuery, pageInfo);
            List<ResourceDto> resources = pagedResources.getResourceList();
            resources.stream().forEach(resourceDto -> {
               // A resource with no VCURL identifier makes get() throw, which ends paging; the map
               // keeps what was added so far. Two instances resolving to the same address leave
               // the later one in the map.
               vcenters.put(extractVCenterHostFromResourceKey(resourceDto.getResourceKey()), resourceDto.getResourceKey());
            });
            page++;  
            pageInfo.setPage(page);
         } while(pagedResources.getResourceList().size() == pagedResources.getPageInfo().getPageSize());
         
         // Releases the vROps session token once paging has finished.
         client.userAndAuthManagementClient().releaseToken();
      } catch (Exception ex) {
         logger.error(ex.getMessage(), ex);
      }

      return vcenters;
   }
   
   private String extractVCenterHostFromResourceKey(ResourceKey resourceKey) {
      String vcenterHost = resourceKey.getResourceIdentifiers().stream()
              .filter(ri -> ri.getName().equals("VCURL")).findAny().get().getValue();
      
      return getIpAddressFromHost(vcenterHost);
   }

   /**
    * Returns the textual IP for the name. On an unknown host, it returns the input unchanged so it
    * can still match an identical string.
    */
   private String getIpAddressFromHost(String host) {
      try {
         InetAddress address = InetAddress.getByName(host);
         return address.getHostAddress();
      } catch (UnknownHostException e) {
         logger.error(e.getMessage(), e);
      }
      return host;
   }
}
