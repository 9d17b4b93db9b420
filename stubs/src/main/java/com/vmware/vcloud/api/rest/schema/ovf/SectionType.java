/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.schema.ovf;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.vmware.vcloud.api.rest.schema_v1_5.VmSpecSectionType;

/** An ovf section; JSON names its kind in "_type" (the simple class name); other kinds read as a plain SectionType. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "_type", defaultImpl = SectionType.class)
@JsonSubTypes(@JsonSubTypes.Type(VmSpecSectionType.class))
public class SectionType {
}
