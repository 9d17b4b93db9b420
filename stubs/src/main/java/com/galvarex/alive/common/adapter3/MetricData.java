/* Stand-in for the host platform's adapter SDK (not served): written from the adapter's calls. */
package com.galvarex.alive.common.adapter3;

import java.util.ArrayList;

/** One sample of a metric (numeric value) or property (string or numeric value). */
public class MetricData {

    /** A list of samples. */
    public static class MetricDataList extends ArrayList<MetricData> {
    }

    private final MetricKey metricKey;
    private final long timestamp;
    private Double value;
    private String stringValue;

    public MetricData(MetricKey metricKey, long timestamp, double value) {
        this.metricKey = metricKey;
        this.timestamp = timestamp;
        this.value = value;
    }

    public MetricData(MetricKey metricKey, long timestamp, String stringValue) {
        this.metricKey = metricKey;
        this.timestamp = timestamp;
        this.stringValue = stringValue;
    }

    public MetricKey getMetricKey() {
        return metricKey;
    }

    /** The numeric value, null for string data. */
    public Double getValue() {
        return value;
    }

    /** The string value, null for numeric data. */
    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
        this.value = null;
    }

    @Override
    public String toString() {
        return metricKey + "=" + (value != null ? value : stringValue) + " @" + timestamp;
    }
}
