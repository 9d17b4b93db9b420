/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.schema_v1_5;

import javax.xml.datatype.XMLGregorianCalendar;

public class MetadataDateTimeValue extends MetadataTypedValue {
    private XMLGregorianCalendar value;

    public XMLGregorianCalendar getValue() { return value; }
}
