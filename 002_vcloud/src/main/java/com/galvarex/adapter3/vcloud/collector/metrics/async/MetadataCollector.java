/*
 * Turns the metadata of one cloud object into metric data. call() runs collect(), which fetches
 * metadata through the subclass's getMetadata() and appends one entry per metadata key to the
 * inherited list. It then returns the collector, so a Future's result carries the data; each
 * subclass supplies only the fetch.
 */
package com.galvarex.adapter3.vcloud.collector.metrics.async;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.vmentity.IEntity;
import com.galvarex.alive.common.adapter3.MetricData;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.vcloud.api.rest.schema_v1_5.MetadataBooleanValue;
import com.vmware.vcloud.api.rest.schema_v1_5.MetadataDateTimeValue;
import com.vmware.vcloud.api.rest.schema_v1_5.MetadataEntryType;
import com.vmware.vcloud.api.rest.schema_v1_5.MetadataNumberValue;
import com.vmware.vcloud.api.rest.schema_v1_5.MetadataStringValue;
import com.vmware.vcloud.api.rest.schema_v1_5.MetadataType;
import com.vmware.vcloud.api.rest.schema_v1_5.MetadataTypedValue;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

public abstract class MetadataCollector extends AsyncMetricDataCollector implements IAsyncMetricDataCollector {
	public MetadataCollector(VCloudAdapter adapter, QueryResultRecordType record, IEntity entity){
		super(adapter, record, entity);
	}
	
	/**
	 * Overrides collect() from IMetricCollector. Every exception, including one thrown by
	 * getMetadata(), is caught and logged, so call() never sees it and entries appended before the
	 * failure stay. Each run appends again, so collecting twice on one instance duplicates
	 * entries.
	 */
	@Override
	public void collect() {
		try{
			MetadataType meta = getMetadata();
			if(meta!=null){
				// One timestamp is taken before the loop, so all entries from this run share it.
				long currentTime = System.currentTimeMillis();
				List<MetadataEntryType> men = meta.getMetadataEntry();
				String visibility = "";
				// An entry whose typed value is null or of a type not tested below is skipped
				// without a log line.
				for(MetadataEntryType eachEntry:men){
						MetricKey mk = new MetricKey(true,"metadata").add(eachEntry.getKey());
						MetadataTypedValue typedValue = eachEntry.getTypedValue();
						if(typedValue instanceof MetadataStringValue){
							metricDataList.add(new MetricData(mk,currentTime,((MetadataStringValue)typedValue).getValue()));
							logger.debug("Key-Value Pair for Virtual Machine : [" + eachEntry.getKey() + "," + ((MetadataStringValue)typedValue).getValue() + "]");
						}
						else if(typedValue instanceof MetadataBooleanValue){
							// Booleans are stored as the strings "True" or "False".
							String boolValue = "False";
							if(((MetadataBooleanValue)typedValue).isValue()==true){
								boolValue = "True";
							}
							metricDataList.add(new MetricData(mk,currentTime,boolValue));
							logger.debug("Key-Value Pair for Virtual Machine : [" + eachEntry.getKey() + "," + boolValue + "]");
						}
						else if(typedValue instanceof MetadataNumberValue){
							// Numbers are passed as a long; the other three types are passed as
							// strings.
							metricDataList.add(new MetricData(mk,currentTime,((MetadataNumberValue)typedValue).getValue()));
							logger.debug("Key-Value Pair for Virtual Machine : [" + eachEntry.getKey() + "," + Long.toString(((MetadataNumberValue)typedValue).getValue()) + "]");

						}
						
						else if(typedValue instanceof MetadataDateTimeValue)
						{
							XMLGregorianCalendar xmlGregorianCalendar = ((MetadataDateTimeValue)typedValue).getValue();
							Calendar calendar = xmlGregorianCalendar.toGregorianCalendar();
							SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm");
							// The formatter uses the value's own time zone. A value at 14:30 with
							// offset +02:00 prints 14:30 instead of being shifted to the JVM
							// default zone.
							formatter.setTimeZone(calendar.getTimeZone());
							String dateString = formatter.format(calendar.getTime());
							metricDataList.add(new MetricData(mk,currentTime,dateString));
							logger.debug("Key-Value Pair for Virtual Machine : [" + eachEntry.getKey() + "," + dateString + "]");
						
						}
				}
			} else {
				logger.info("metadata null for " + record.getId()); 
			}
		}catch(Exception e){
			logger.error("Failed to collect Metadata", e);
		}
	}
	
	/**
	 * Returns the metadata to convert, or null when there is none; null only produces an info log
	 * line.
	 */
	protected abstract MetadataType getMetadata();
	
	@Override
	public IAsyncMetricDataCollector call() throws Exception {
		collect();
		return this;
	}
	
}
