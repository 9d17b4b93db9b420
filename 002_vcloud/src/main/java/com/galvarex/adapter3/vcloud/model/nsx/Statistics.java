package com.galvarex.adapter3.vcloud.model.nsx;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Unknown JSON properties are ignored during deserialization. Both fields stay null until set.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Statistics implements Serializable {

    /**
     * Fixed so that serialized instances stay readable while the class shape is unchanged.
     */
    private static final long serialVersionUID = 1009693548709052895L;

    /**
     * metaDto reference for Statistics
     */
    private StatisticsMetadata metaDto;

    /**
     * dataDto reference for Statistics
     */
    private Map<String, List<Statistic>> dataDto;

    /**
     * Returns metaDto reference for Statistics
     *
     * @return metaDto
     */
    public StatisticsMetadata getMetaDto() {
        return metaDto;
    }

    /**
     * Sets metaDto reference for Statistics
     *
     * @param metaDto
     *            the metaDto to set
     */
    public void setMetaDto(StatisticsMetadata metaDto) {
        this.metaDto = metaDto;
    }

    /**
     * Returns dataDto reference for Statistics
     *
     * @return dataDto
     */
    public Map<String, List<Statistic>> getDataDto() {
        // Returns the stored map itself; changes made through it affect this object.
        return dataDto;
    }

    /**
     * Sets dataDto reference for Statistics
     *
     * @param dataDto
     *            the dataDto to set
     */
    public void setDataDto(Map<String, List<Statistic>> dataDto) {
        this.dataDto = dataDto;
    }
}
