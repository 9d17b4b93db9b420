/*
 * Turns a vCenter query record into status metrics and caches the list in the shared `data` map
 * under the entity's UUID, computing it only when no entry exists. Boolean record fields become 1
 * or 0, while status and listener state are sent as strings. A task-status metric is added only
 * for entities whose resource key has adapter kind "vCloud". Any exception is logged, and the list
 * is returned with whatever it holds.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.VCloudConstants;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricDataCollector;
import com.galvarex.adapter3.vcloud.vmentity.VCenter;
import com.galvarex.alive.common.adapter3.MetricData;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultVirtualCenterRecordType;

import java.util.Map;

import javax.xml.namespace.QName;

public class VCenterMetricCollector extends MetricDataCollector {

	public VCenterMetricCollector(VCloudAdapter vcloudAdapter, QueryResultVirtualCenterRecordType record, VCenter entity) {
		super(vcloudAdapter, record, entity);
	}
	
	@Override
	public void collect() {
		logger.info("starting VCenter metric collect for " + record.getId() + " at " + System.currentTimeMillis());
		MetricData.MetricDataList metricDataList = data.get(entity.getUuid());
		if(metricDataList==null) {
			metricDataList = getVcenterMetricData();
			data.put(entity.getUuid(), metricDataList);
		}
		logger.info("completed VCenter metric collect for " + record.getId() + " at " + System.currentTimeMillis());
	}

	private MetricData.MetricDataList getVcenterMetricData() {
		QueryResultVirtualCenterRecordType recordResult = (QueryResultVirtualCenterRecordType) record;
		logger.info("Collecting VCenter Metrics for "+recordResult.getName());
		String name = recordResult.getName();
		// The method builds a fresh list, unlike the vApp collectors, so no common metrics are
		// included.
		MetricData.MetricDataList metricDataList = new MetricData.MetricDataList();
		try {
			long currentTime = System.currentTimeMillis();
			// All five values are read before anything is added to the list. If reading any of
			// them throws, for example when unboxing a null Boolean, the catch leaves the list
			// empty.
			int isEnabled = recordResult.isIsEnabled().booleanValue()?1:0;
			String statusString = recordResult.getStatus();
			int isBusy = recordResult.isIsBusy().booleanValue()?1:0;
			int isSupported = recordResult.isIsSupported().booleanValue()?1:0;
			String listenerState = recordResult.getListenerState();

			metricDataList.add(new MetricData(VCloudConstants.METRIC_OTHERS_STATUS, currentTime, statusString));
			logger.debug("status : " +statusString);
			metricDataList.add(new MetricData(VCloudConstants.METRIC_OTHERS_IS_ENABLED, currentTime, isEnabled));
			logger.debug("isEnabled : " +isEnabled);
			metricDataList.add(new MetricData(VCloudConstants.METRIC_OTHERS_BUSY, currentTime, isBusy));
			logger.debug("isBusy : " +isBusy);
			metricDataList.add(new MetricData(VCloudConstants.METRIC_OTHERS_SUPPORTED, currentTime, isSupported));
			logger.debug("isSupported : " +isSupported);
			metricDataList.add(new MetricData(VCloudConstants.METRIC_OTHERS_LISTENER_STATE, currentTime, listenerState));
			logger.debug("listenerState : " +listenerState);
			
			
			// The task-status metric is limited to the "vCloud" adapter kind, so other kinds get
			// just the five status metrics.
			if ("vCloud".equals(entity.getResourceKey().getAdapterKind())) {
				Map<QName, String> otherAttributes = recordResult.getOtherAttributes();
				if (otherAttributes != null) {
					{
						// `getOrDefault` reports "success" when the attribute is absent. A key
						// with no namespace is matched through `QName.valueOf`.
						String taskStatus = otherAttributes.getOrDefault(QName.valueOf("taskStatus"), "success");
						metricDataList.add(new MetricData(VCloudConstants.METRIC_OTHERS_TASK_STATUS, currentTime, taskStatus));
						logger.debug("taskStatus : " +taskStatus);
					}
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		// The logged count is 5 or 6 after a successful run, and 0 if the reads above failed.
		logger.info("Number of Metrics found for "+name+" : "+metricDataList.size());
		return metricDataList;
	}
}
