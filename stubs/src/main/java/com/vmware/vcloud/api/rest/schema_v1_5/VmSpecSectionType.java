/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.schema_v1_5;

import com.vmware.vcloud.api.rest.schema.ovf.SectionType;

public class VmSpecSectionType extends SectionType {
    private DiskSectionType diskSection;

    public DiskSectionType getDiskSection() { return diskSection; }
}
