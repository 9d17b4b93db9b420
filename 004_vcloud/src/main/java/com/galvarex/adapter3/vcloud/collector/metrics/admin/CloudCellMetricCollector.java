/*
 * Collects metrics for one cloud cell and stores them in the shared data map under the entity
 * UUID, building a list only when none is stored there yet. A status metric is taken straight from
 * the cell query record. When the adapter-info flag and the adapter's advanced-metrics switch are
 * both on, the collector also fetches Prometheus text from the cell's metrics endpoint and appends
 * one transfer-share free-percent value per gauge it finds. Failures in either step are logged,
 * and the list keeps whatever was added before the failure.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.VCloudConstants;
import com.galvarex.adapter3.vcloud.collector.metrics.MetricDataCollector;
import com.galvarex.adapter3.vcloud.utils.RestTemplateWrapper;
import com.galvarex.adapter3.vcloud.vmentity.VCloudEntity;
import com.galvarex.alive.common.adapter3.MetricData;
import com.galvarex.alive.common.adapter3.MetricData.MetricDataList;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultCellRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import org.hawkular.agent.prometheus.PrometheusMetricsProcessor;
import org.hawkular.agent.prometheus.text.TextPrometheusMetricsProcessor;
import org.hawkular.agent.prometheus.types.Gauge;
import org.hawkular.agent.prometheus.types.Metric;
import org.hawkular.agent.prometheus.types.MetricFamily;
import org.hawkular.agent.prometheus.walkers.CollectorPrometheusMetricsWalker;

public class CloudCellMetricCollector extends MetricDataCollector{
	
	private RestTemplateWrapper rtw;
	private QueryResultCellRecordType queryResultCellRecord;
	/**
	 * The %s is filled with the cell's primary IP, and the filter narrows the response to the
	 * disk_free_percent metric for the transfer directory.
	 */
	private static final String CELL_TRANSFER_SHARE_DISK_FREE_PERCENT = "https://%s/metrics?filter=name==disk_free_percent;dirname==transfer";
	
	public CloudCellMetricCollector(VCloudAdapter vcloudAdapter, QueryResultRecordType record, VCloudEntity entity) {
		super(vcloudAdapter, record, entity);
		rtw = new RestTemplateWrapper(vcloudAdapter.getAdapterLoggerFactory());
		// The cast runs at construction, so a record of another type fails here with
		// ClassCastException; the typed copy is kept for the primary IP lookup.
		this.queryResultCellRecord = (QueryResultCellRecordType) record;
	}

	@Override
	public void collect(){
		logger.info("starting Cloud Cell metric collect for " + entity.getUuid() + " at " + System.currentTimeMillis());
		// A list already stored for this UUID is left as it is, so a repeated collect against the
		// same map fetches nothing.
		MetricDataList metricDataList = data.get(entity.getUuid());
		if (null == metricDataList){
			metricDataList = getCloudCellMetricData();
			// The transfer-share step appends to the list it is given and returns that same list.
			if(adapter.getAdapterInfo().advancedMetricsCollectionEnabled && adapter.isCollectAdvancedMetrics()) {
				metricDataList = getCloudCellTransferShareMetric(metricDataList);
			}
			data.put(entity.getUuid(), metricDataList);
		}
		logger.info("completed Cloud Cell metric collect for " + entity.getUuid() + " at " + System.currentTimeMillis());
		
	}
	
	private MetricDataList getCloudCellMetricData(){
		QueryResultCellRecordType record = (QueryResultCellRecordType)this.record;
		MetricDataList metricDataList = new MetricDataList();
		try{
			long currentTime = System.currentTimeMillis();
			// The active flag is stored unchanged as the status value; if reading it throws, the
			// catch below returns an empty list.
			int status = record.getIsActive();
			metricDataList.add(new MetricData(VCloudConstants.METRIC_OTHERS_STATUS, currentTime, status));
			logger.debug("status : " + status );
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		logger.info("Number of Metrics found for " + entity.getName() + " : " + metricDataList.size());
		return metricDataList;
	}
	
	private MetricDataList getCloudCellTransferShareMetric(MetricDataList metricDataList) {
		try{
			String getTransferShareResponse = rtw.getTextResponse(String.format(CELL_TRANSFER_SHARE_DISK_FREE_PERCENT, this.queryResultCellRecord.getPrimaryIp()), adapter.getVcloudClient().getJwtToken());
			logger.debug("transfer share api response : " + getTransferShareResponse);
			// A null response adds nothing, and the list comes back unchanged.
			if(getTransferShareResponse != null) {
				// getBytes here uses the platform default charset.
				InputStream inputStream =  new ByteArrayInputStream(getTransferShareResponse.getBytes());
				CollectorPrometheusMetricsWalker walker = new CollectorPrometheusMetricsWalker();
				PrometheusMetricsProcessor<MetricFamily> processor = (PrometheusMetricsProcessor<MetricFamily>) new TextPrometheusMetricsProcessor(inputStream, walker);
				// walk parses the whole text and hands each family to the walker, which keeps them
				// for getAllMetricFamilies.
				processor.walk();
				List<MetricFamily> metricList = walker.getAllMetricFamilies();
				for(MetricFamily metricFamily : metricList) {
					logger.debug("metricFamily name : " + metricFamily.getName());
					for(Metric metric : metricFamily.getMetrics()) {
						// Every metric is cast to Gauge. A metric of another kind throws, is
						// logged by the catch below and stops further values from being added, but
						// values already added stay in the list.
						Gauge gauge = (Gauge) metric;
						metricDataList.add(new MetricData(VCloudConstants.METRIC_TRANSFER_SHARE_FREE_PERCENT, System.currentTimeMillis(), gauge.getValue()));
						logger.debug("disk free percent : " + gauge.getValue());
					}
				}
				
			}
		}catch(Exception e) {
			logger.error("Error while processing transfer share metrics for cell " + entity.getUuid(), e);
		}
		
		return metricDataList;
		
	}

}
