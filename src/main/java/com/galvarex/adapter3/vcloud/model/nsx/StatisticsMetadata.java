/*
 * Holds the sampling interval, in seconds, that Jackson reads from an NSX statistics answer;
 * unknown fields are ignored, and interval stays null when the field is absent.
 */
package com.galvarex.adapter3.vcloud.model.nsx;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Metadata of an NSX statistics answer: the sampling interval (seconds).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StatisticsMetadata implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer interval;

    public Integer getInterval() {
        return interval;
    }

    public void setInterval(Integer interval) {
        this.interval = interval;
    }
}
