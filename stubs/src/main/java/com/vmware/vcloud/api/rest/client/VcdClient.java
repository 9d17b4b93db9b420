/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.client;

import java.net.URI;
import java.util.List;
import java.util.ListIterator;

import javax.ws.rs.core.Response;

import com.vmware.vcloud.api.rest.schema_v1_5.VCloudType;

/**
 * Client of a cloud director's REST API (the "/api" endpoint). Calls answered with an HTTP error
 * status throw {@link VcdErrorException}; a server that cannot be reached gives an
 * {@link java.io.UncheckedIOException}.
 */
public interface VcdClient {

    /** Keeps the credentials that {@link #getJwtToken()} logs in with. */
    void setCredentials(ClientCredentials credentials);

    /** Logs in (POST &lt;endpoint&gt;/sessions) and keeps the session id and access token. */
    void login(ClientCredentials credentials);

    /** The access token of the session; logs in with the kept credentials first if there is none. */
    String getJwtToken();

    /** Uses the given access token from now on (checked against the server's current session). */
    void loginWithJwt(String jwt, String org);

    void setWireFormat(WireFormat wireFormat);

    URI getEndpoint();

    /** The API version the client speaks, e.g. "38.1". */
    String getClientApiVersion();

    /** GET &lt;endpoint&gt;/admin. */
    VCloudType getAdmin();

    /** GET of the URI; the response whatever its status. */
    Response getResource(URI uri);

    /** GET of the URI, read into the given class. */
    <T> T getResource(URI uri, Class<T> type);

    /** POST of the content (a bean or a JAXBElement wrapping one), the answer read into the given class. */
    <T> T postResource(URI uri, String contentType, Object content, Class<T> responseType);

    VcdExtensionObjectFactory getVCloudExtensionObjectFactory();

    OpenApiClient getOpenApiClient();

    /** A query of the query service for records of the given type (QueryRecordType value). */
    <T> Query<T> getQuery(String queryType, Class<T> recordClass);

    /** Body format of requests and answers. */
    enum WireFormat {
        JSON
    }

    /** A query being built; {@link #execute()} runs it. */
    interface Query<T> {

        Query<T> setPageSize(int pageSize);

        /** Filter in the query service's grammar, e.g. "name==Org-01;isEnabled==true". */
        Query<T> setFilter(String filter);

        /** Adds the term "attribute==value" (AND-ed with any other filter). */
        Query<T> setEqualityFilter(String attribute, String value);

        /** Runs the query; one element per page, all pages fetched. */
        ListIterator<QueryListPage<T>> execute();
    }

    /** One page of query results. */
    class QueryListPage<T> {

        private final List<T> page;

        public QueryListPage(List<T> page) {
            this.page = page;
        }

        public List<T> getPage() {
            return page;
        }
    }
}
