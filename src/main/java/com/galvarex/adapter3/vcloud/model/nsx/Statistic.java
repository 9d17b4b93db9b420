package com.galvarex.adapter3.vcloud.model.nsx;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * One sample of an NSX edge interface statistic: traffic in and out (kbps) at a time (epoch seconds).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Statistic implements Serializable {

    private static final long serialVersionUID = 1L;

    private Double in;
    private Double out;
    private long timestamp;

    public Double getIn() {
        return in;
    }

    public void setIn(Double in) {
        this.in = in;
    }

    public Double getOut() {
        return out;
    }

    public void setOut(Double out) {
        this.out = out;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
