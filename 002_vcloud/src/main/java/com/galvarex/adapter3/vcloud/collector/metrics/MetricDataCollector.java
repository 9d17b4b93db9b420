/*
 * Base for metric collectors that read values from vCloud API objects by reflection and turn them
 * into timestamped MetricData samples. The constructor takes the shared resource-to-metric map,
 * both task executors and a logger from the adapter, and subclasses implement collect. The value
 * helpers either call a no-arg getter by name through invoke, or read a named entry from the
 * object's getOtherAttributes map. They convert the result into a string sample, a numeric sample
 * or a 1.0/0.0 flag. The getter-based helpers log a missing or unreadable value and return null.
 */
package com.galvarex.adapter3.vcloud.collector.metrics;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.vmentity.VCloudEntity;
import com.galvarex.alive.common.adapter3.Logger;
import com.galvarex.alive.common.adapter3.MetricData;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.xml.namespace.QName;

/**
 * Subclasses implement collect; the fields below give them the adapter's shared state.
 */
public abstract class MetricDataCollector implements IMetricCollector {

	protected VCloudAdapter adapter;
	protected VCloudEntity entity;
	protected Logger logger;
	protected QueryResultRecordType record;
	/**
	 * The map the adapter hands out from getResourceToMetricMap, which MetricDataProcessor also
	 * reads.
	 */
	protected Map<String, MetricData.MetricDataList> data;
	protected ExecutorService metricCollectorTaskExecutor;
	protected ExecutorService resourceCollectorTaskExecutor;
	
	public VCloudEntity getEntity() {
		return entity;
	}

	public MetricDataCollector(VCloudAdapter adapter, QueryResultRecordType record, VCloudEntity entity) {
		this.adapter = adapter;
		this.entity = entity;
		this.record = record;
		this.data = adapter.getResourceToMetricMap();
		this.metricCollectorTaskExecutor = this.adapter.getMetricCollectTaskExecutor();
		this.resourceCollectorTaskExecutor = this.adapter.getResourceCollectTaskExecutor();
		this.logger = adapter.getAdapterLoggerFactory().getLogger(this.getClass());
	}

	/**
	 * Calls the getter named methodName on o and keeps its toString, either as a string sample or
	 * parsed as a double; for example, a getter returning Integer 42 gives 42.0. A null result, or
	 * any failure including a string that doesn't parse as a number, is logged and gives null.
	 */
	protected MetricData getMetricData(Object o, String methodName, MetricKey metricKey, boolean isString) {
		try {
			Object obj = invoke(o, methodName);
			
			if (obj != null) {
				String stringValue = obj.toString();
				if(isString) {
					return new MetricData(metricKey, System.currentTimeMillis(), stringValue);
				}
				return new MetricData(metricKey, System.currentTimeMillis(), Double.valueOf(stringValue).doubleValue());
			} else {
				logger.info("Value null for obj " + methodName);
			}
		} catch (Exception e) {
			logger.error("Failed to invoke method " + methodName, e);
		}

		return null;
	}
	
	/**
	 * The getter must return a Boolean: TRUE gives 1.0 and FALSE gives 0.0. Any other type fails
	 * the cast, which is logged and gives null.
	 */
	protected MetricData getBooleanMetricData(Object o, String methodName, MetricKey metricKey) {
		try {
			Object obj = invoke(o, methodName);
						
			if (obj != null) {
				return new MetricData(metricKey, System.currentTimeMillis(), (Boolean.TRUE.equals((Boolean) obj)  ? 1.0 : 0.0));
			} else {
				logger.warn("Value null for obj " + methodName);
			}
		} catch (Exception e) {
			logger.error("Failed to invoke method " + methodName, e);
		}

		return null;
	}
	
	/**
	 * Reads attributeName from the object's extra attribute map and parses it with
	 * Boolean.parseBoolean. So "true" in any letter case gives 1.0, and anything else, such as
	 * "yes", gives 0.0.
	 */
	protected MetricData getBooleanMetricDataFromAttribute(Object o, String attributeName, MetricKey metricKey) {
		Map<QName, String> otherAttributes = getOtherAttributes(o);
		// QName.valueOf accepts a plain local name or the "{namespace}local" form, so
		// attributeName must match the stored key in that form.
		String stringValue = otherAttributes.get(QName.valueOf(attributeName));
		if (stringValue != null) {
			if (stringValue != null) {
				try {
					boolean value = Boolean.parseBoolean(stringValue);
					return new MetricData(metricKey, System.currentTimeMillis(), value ? 1.0 : 0.0);
				} catch (Exception e) {
					logger.error("Failed to parse value " +  stringValue);
					return null;
				}
			}
		} else {
			logger.warn("value not found for attribute " +  attributeName);
		}
		return null;
	}

	/**
	 * Calls getOtherAttributes by reflection, the JAXB pattern for attributes not bound to fields.
	 * The result is cast to the map type without a runtime check.
	 */
	protected Map<QName, String> getOtherAttributes(Object o) {
		try {
			Object obj = invoke(o, "getOtherAttributes");

			if (obj != null) {
				return ((Map<QName, String>) obj);
			} else {
				logger.warn("attributes not found for obj ");
			}
		} catch (Exception e) {
			logger.error("Failed to invoke method " , e);
		}
		return null;
	}

	/**
	 * Same attribute lookup as the boolean variant, but keeps the raw string or parses it as a
	 * double.
	 */
	protected MetricData getMetricDataFromAttributes(Object o, String attributeName, MetricKey metricKey, boolean isString) {
		Map<QName, String> otherAttributes = getOtherAttributes(o);
		String stringValue = otherAttributes.get(QName.valueOf(attributeName));
		if (stringValue != null) {
			if(isString) {
				return new MetricData(metricKey, System.currentTimeMillis(), stringValue);
			}
			// A non-numeric string makes Double.valueOf throw NumberFormatException, which this
			// method does not catch.
			return new MetricData(metricKey, System.currentTimeMillis(), Double.valueOf(stringValue).doubleValue());
		} else {
			logger.warn("value not found for attribute " +  attributeName);
		}
		return null;
	}
	
	/**
	 * Numeric form: the same as the four-argument overload with isString false.
	 */
	protected MetricData getMetricDataFromAttributes(Object o, String attributeName, MetricKey metricKey) {
	return 	getMetricDataFromAttributes(o, attributeName, metricKey, false);
	}

	/**
	 * Looks up a public no-argument method by name, including inherited public ones, and calls it.
	 * A missing method or a failing call is logged and returns null, so callers can't tell it
	 * apart from a getter that returned null.
	 */
	protected Object invoke(Object o, String methodName) {
		try {
			Method method = o.getClass().getMethod(methodName);

			return  method.invoke(o);
		} catch (Exception e) {
			logger.error("Failed to invoke method " + methodName , e);
		}
		return null;
	}
}
