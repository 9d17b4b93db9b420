/*
 * Collects status, network type and, for non-isolated networks, used and total IP address counts
 * for one org VDC network. The network resource is fetched by its href through the REST client,
 * allocated addresses are counted page by page through the OpenAPI proxy, and the total is summed
 * from the configured IP ranges. The list is built only when the inherited data map has no entry
 * for the entity's UUID.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.VCloudConstants;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricDataCollector;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.vmentity.VCloudEntity;
import com.galvarex.alive.common.adapter3.MetricData;
import com.galvarex.alive.common.adapter3.MetricData.MetricDataList;
import com.vmware.vcloud.api.rest.schema_v1_5.IpRangeType;
import com.vmware.vcloud.api.rest.schema_v1_5.IpRangesType;
import com.vmware.vcloud.api.rest.schema_v1_5.IpScopeType;
import com.vmware.vcloud.api.rest.schema_v1_5.OrgVdcNetworkType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultOrgVdcNetworkRecordType;
import com.vmware.vcloud.rest.openapi.api.OrgVdcNetworkApi;
import com.vmware.vcloud.rest.openapi.model.AllocatedIpAddresses;

import java.net.URI;
import java.util.List;

public class OrgVdcNetworkMetricCollector extends MetricDataCollector {

	private static long ipToInt(String addr) {
		String[] addrArray = addr.split("\\.");

		long num = 0;
		for (int i = 0; i < addrArray.length; i++) {
			int power = 3 - i;

			num += ((Integer.parseInt(addrArray[i]) % 256 * Math.pow(256, power)));
		}
		return num;
	}

	public OrgVdcNetworkMetricCollector(VCloudAdapter vcloudAdapter, QueryResultOrgVdcNetworkRecordType record, VCloudEntity entity) {
		super(vcloudAdapter, record, entity);
	}

	@Override
	public void collect() {
		logger.info("starting org vdc network metric collect for " + record.getId() + " at " + System.currentTimeMillis());

		MetricDataList metricDataList = data.get(entity.getUuid());
		if (metricDataList == null) {
			metricDataList = getOrgVDCNetworkMetricData();
			data.put(entity.getUuid(), metricDataList);
		}

		logger.info("completed org vdc network metric collect for " + record.getId() + " at " + System.currentTimeMillis());
	}

	private MetricDataList getOrgVDCNetworkMetricData() {

		QueryResultOrgVdcNetworkRecordType record = (QueryResultOrgVdcNetworkRecordType) this.record;

		logger.info("Collecting Org VDC Network Metrics for " + record.getName());

		String name 				= record.getName();
		MetricDataList metricDataList 		= new MetricDataList();
		long currentTime 			= System.currentTimeMillis();

		try {

				double total 		= 0;
				OrgVdcNetworkType ovnResource = adapter.getVcloudClient().getResource(new URI(record.getHref()), OrgVdcNetworkType.class);
				int status 	= ovnResource.getStatus();
				// Status is added first, so it stays in the list even if a later step fails.
				metricDataList.add(new MetricData(VCloudConstants.METRIC_OTHERS_STATUS, currentTime, status));
				logger.debug("status : " + status);

				String type  		= ovnResource.getConfiguration().getFenceMode();
				OrgVdcNetworkApi api = adapter.getVcloudClient().getOpenApiClient().createProxy(OrgVdcNetworkApi.class);
				int page = 1;
				// Allocated addresses are read in pages of 128 starting at page 1, and a full page
				// means another may follow, e.g. 300 addresses arrive as 128, 128 and 44. A null
				// later page ends the loop; a null first page throws NullPointerException, which
				// the outer catch logs at debug level.
				AllocatedIpAddresses allocatedIpAddresses = api.getAllocatedIpAddresses(page, 128, MiscUtils.parseIdFromHref(record.getHref()), null, null, null);
				double used 		= allocatedIpAddresses.getValues().size();
				while (allocatedIpAddresses.getValues().size() == 128) {
					allocatedIpAddresses = api.getAllocatedIpAddresses(++page, 128, MiscUtils.parseIdFromHref(record.getHref()), null, null, null);
					if (allocatedIpAddresses == null || allocatedIpAddresses.getValues() == null) {
						break;
					}
					used += allocatedIpAddresses.getValues().size();
				}
				// Known fence modes become display names and shift the used count by one: bridged
				// adds 1, natRouted subtracts 1, isolated leaves it. Any other mode keeps its raw
				// string, and a null mode throws NullPointerException before the type metric is
				// added.
				switch (type) {
					case "bridged" : type = "Direct"; used += 1; break;
					case "isolated" : type = "Isolated"; break;
					case "natRouted" : type = "Routed" ;used -= 1; break;
				}

				metricDataList.add(new MetricData(VCloudConstants.METRIC_OTHERS_TYPE, currentTime, type));
				logger.debug("type : " + type);

				// Total can only be calculated if the type of network is not "Isolated"
				if (! type.equalsIgnoreCase("Isolated")) {
					// Used and total are added only after every range is summed; a failure while
					// summing drops both metrics but keeps status and type.
					try {
						if (ovnResource.getConfiguration()!=null && ovnResource.getConfiguration().getIpScopes()!=null)
						{
							List<IpScopeType> x = ovnResource.getConfiguration().getIpScopes().getIpScope();
							if (x != null ) {
								for (IpScopeType ip : x) {
									IpRangesType y = ip.getIpRanges();
									if (y != null)
									{
											for (IpRangeType ipRange : y.getIpRange()) {

												long intStart = ipToInt(ipRange.getStartAddress());
												long intEnt = ipToInt(ipRange.getEndAddress());

												total += ((intEnt - intStart) + 1);
											}
									}
								}
							}
						}
						// add metrics
						metricDataList.add(new MetricData(VCloudConstants.METRIC_NETWORK_NUMBER_OF_IP_USED, currentTime, used));
						logger.debug("used : " + used);

						metricDataList.add(new MetricData(VCloudConstants.METRIC_NETWORK_NUMBER_OF_IP_TOTAL, currentTime, total));
						logger.debug("total : " + total);

					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
				}
				
		} catch (NullPointerException e) {
			// A NullPointerException anywhere above is logged only at debug level, unlike other
			// failures, and the metrics added so far are still returned.
			logger.debug("No Ip Addresses", e);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		logger.info("Number of Metrics found for " + name + " : " + metricDataList.size());

		return metricDataList;
	}
}
