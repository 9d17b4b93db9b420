/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.schema_v1_5;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/** A metadata value; JSON names its kind in "_type" (the simple class name). */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "_type")
@JsonSubTypes({@JsonSubTypes.Type(MetadataStringValue.class), @JsonSubTypes.Type(MetadataNumberValue.class),
        @JsonSubTypes.Type(MetadataBooleanValue.class), @JsonSubTypes.Type(MetadataDateTimeValue.class)})
public abstract class MetadataTypedValue {
}
