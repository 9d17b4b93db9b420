/*
 * Builds the metric list for one vApp query record and stores it in the shared `data` map under
 * the entity's UUID. `collect` computes the list only when that UUID has no entry yet, so a later
 * call against the same map reuses the earlier list. The list starts from the inherited common
 * metrics and adds memory, VM count and storage allocation from typed record fields. CPU count and
 * CPU allocation come from the record's untyped extra attributes.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.VCloudConstants;
import com.galvarex.adapter3.vcloud.collector.metrics.common.VAppCommonMetricCollector;
import com.galvarex.adapter3.vcloud.vmentity.VApp;
import com.galvarex.alive.common.adapter3.MetricData;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminVAppRecordType;

import java.util.Map;

import javax.xml.namespace.QName;

public class VAppMetricCollector extends VAppCommonMetricCollector {

	public VAppMetricCollector(VCloudAdapter vcloudAdapter, QueryResultAdminVAppRecordType record, VApp entity) {
		super(vcloudAdapter, record, entity);
	}

	@Override
	public void collect() {
		logger.info("starting VApp metric collect for " + record.getId() + " at " +
				System.currentTimeMillis());
		
		// The map lookup is the guard against collecting the same vApp twice. The UUID used here
		// must match the key used in `put` below.
		MetricData.MetricDataList metricDataList = data.get(entity.getUuid());
		if(metricDataList==null) {
			metricDataList = getVAppMetricData();
			data.put(entity.getUuid(),metricDataList);
		}
		
		logger.info("completed VApp metric collect for " + record.getId() + " at " +
				System.currentTimeMillis());
	}

	private MetricData.MetricDataList getVAppMetricData() {
		QueryResultAdminVAppRecordType record = (QueryResultAdminVAppRecordType) this.record;
		long currentTime = System.currentTimeMillis();
		// Later metrics are appended to the list returned by the common collector. If a later step
		// throws, whatever was already added is still returned.
		MetricData.MetricDataList mdl = super.getCommonMetrics();
		try {
			Integer memoryAllocation = record.getMemoryAllocationMB();
			Long storage = record.getStorageKB();
			Integer numberOfVMs = record.getNumberOfVMs();
			// Each allocation metric is added only when the record carries that field. Memory and
			// VM count are sent as int and storage in KB as long, so a null field simply leaves
			// that metric out.
			if(memoryAllocation!=null){
				mdl.add(new MetricData(VCloudConstants.METRIC_MEMORY_ALLOCATION, currentTime, (int) memoryAllocation));
				logger.debug("memoryAllocation : " +memoryAllocation);
			}
			if(numberOfVMs!=null){
				mdl.add(new MetricData(VCloudConstants.METRIC_OTHERS_NUMBER_OF_VMS, currentTime, (int)numberOfVMs));
				logger.debug("numberOfVMs : " +numberOfVMs);
			}
			if(storage!=null){
				mdl.add(new MetricData(VCloudConstants.METRIC_STORAGE_ALLOCATION, currentTime, (long)storage));
				logger.debug("storage : " +storage);
			}
			
			double numberOfCPUs = 0d;
			Map<QName, String> otherAttributes = record.getOtherAttributes();
			// CPU values come from the record's extra attributes and may be missing or unparsable
			try{
			 // `QName.valueOf` with a plain name gives a QName with no namespace. A missing key
			 // passes null to `parseDouble`, which throws, so the metric is skipped. For example,
			 // "2" gives 2.0.
			 numberOfCPUs = Double.parseDouble(otherAttributes.get(QName.valueOf("numberOfCpus")));
			 // The add runs only after a successful parse, so an unparsable value adds no CPU
			 // metric.
			 mdl.add(new MetricData(VCloudConstants.METRIC_OTHERS_NUMBER_OF_CPUS , currentTime, numberOfCPUs));
			 logger.debug("numberOfCPUs : " +numberOfCPUs);
			}catch(Exception e){
				numberOfCPUs = 0;
			}
			
			 double cpuAllocation=0d;
			try{
			 // Uses the same pattern as the CPU count: a value of "1500" adds 1500.0, and a
			 // missing or non-numeric value adds nothing.
			 cpuAllocation= Double.parseDouble(otherAttributes.get(QName.valueOf("cpuAllocationInMhz")));
			 mdl.add(new MetricData(VCloudConstants.METRIC_CPU_ALLOCATION, currentTime, cpuAllocation));
			 logger.debug("cpuAllocation : " +cpuAllocation);
			}catch(Exception e){
				cpuAllocation=0;
			}
		} catch (Exception e) {
			// Failures are logged only at debug level, and the partly filled list is still
			// returned to `collect`.
			logger.debug("Not able to get vApp Metric for " + record.getId(), e);
		}

		return mdl;
	}

}
