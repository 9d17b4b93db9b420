/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.schema_v1_5;

public class QueryResultAdminEventRecordType extends QueryResultEventRecordType {
}
