/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

import javax.net.ssl.HttpsURLConnection;
import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBElement;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.cxfrestclient.CxfClientSecurityContext;
import com.vmware.vcloud.api.rest.schema_v1_5.VCloudType;
import com.vmware.vcloud.api.rest.version.ApiVersion;

/**
 * {@link VcdClient} over HTTPS (HttpsURLConnection with the security context's socket factory and
 * host name verifier), JSON bodies read and written with Jackson. Requests carry
 * "Accept: application/*+json;version=&lt;version&gt;" and, once logged in,
 * "Authorization: Bearer &lt;access token&gt;".
 */
public class VcdClientImpl implements VcdClient {

    static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private static final int TIMEOUT_MILLIS = 60_000;
    private static final int DEFAULT_PAGE_SIZE = 25;

    private final URI endpoint;
    private volatile String apiVersion;
    private final CxfClientSecurityContext securityContext;
    private final OpenApiClient openApiClient = new OpenApiClient(this);
    private final VcdExtensionObjectFactory extensionObjectFactory = new VcdExtensionObjectFactory();
    private volatile ClientCredentials credentials;
    private volatile String jwt;
    private volatile String sessionId;
    private volatile WireFormat wireFormat = WireFormat.JSON;

    /** Speaks the newest of the given versions that the server offers at &lt;endpoint&gt;/versions. */
    public VcdClientImpl(URI endpoint, List<ApiVersion> versions, CxfClientSecurityContext securityContext) {
        this(endpoint, Collections.max(versions).value(), securityContext);
        VcdResponse answer = send("GET", api("/versions"), null, null, null);
        if (answer.getStatus() == 200) {
            List<String> offered = new ArrayList<>();
            try {
                MAPPER.readTree((String) answer.getEntity()).path("versionInfo").forEach(info -> offered.add(info.path("version").asText()));
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read the versions the server offers", e);
            }
            versions.stream().filter(version -> offered.contains(version.value())).max(Comparator.naturalOrder())
                    .ifPresent(version -> apiVersion = version.value());
        }
    }

    public VcdClientImpl(URI endpoint, String apiVersion, CxfClientSecurityContext securityContext) {
        this.endpoint = endpoint;
        this.apiVersion = apiVersion;
        this.securityContext = securityContext;
    }

    @Override
    public void setCredentials(ClientCredentials credentials) {
        this.credentials = credentials;
    }

    @Override
    public synchronized void login(ClientCredentials credentials) {
        this.credentials = credentials;
        VcdResponse response = send("POST", api("/sessions"), null, null, credentials.getAuthorizationHeader());
        check(response);
        sessionId = response.getHeaderString("x-vcloud-authorization");
        jwt = response.getHeaderString("X-VMWARE-VCLOUD-ACCESS-TOKEN");
    }

    @Override
    public synchronized String getJwtToken() {
        if (jwt == null) {
            if (credentials == null) {
                throw new IllegalStateException("No credentials set for " + endpoint);
            }
            login(credentials);
        }
        return jwt;
    }

    @Override
    public synchronized void loginWithJwt(String jwt, String org) {
        VcdResponse response = send("GET", cloudApi("/1.0.0/sessions/current"), null, null, "Bearer " + jwt);
        JsonNode session = read(response, JsonNode.class);
        this.jwt = jwt;
        this.sessionId = session == null ? null : session.path("id").asText(null);
    }

    @Override
    public void setWireFormat(WireFormat wireFormat) {
        this.wireFormat = wireFormat;
    }

    @Override
    public URI getEndpoint() {
        return endpoint;
    }

    @Override
    public String getClientApiVersion() {
        return apiVersion;
    }

    @Override
    public VCloudType getAdmin() {
        return getResource(api("/admin"), VCloudType.class);
    }

    @Override
    public Response getResource(URI uri) {
        return send("GET", uri, null, null, null);
    }

    @Override
    public <T> T getResource(URI uri, Class<T> type) {
        return read(send("GET", uri, null, null, null), type);
    }

    @Override
    public <T> T postResource(URI uri, String contentType, Object content, Class<T> responseType) {
        Object value = content instanceof JAXBElement ? ((JAXBElement<?>) content).getValue() : content;
        String body;
        try {
            body = MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Cannot write " + value.getClass().getName() + " as JSON", e);
        }
        String type = contentType.replace("+xml", "+" + wireFormat.name().toLowerCase());
        return read(send("POST", uri, type, body, null), responseType);
    }

    @Override
    public VcdExtensionObjectFactory getVCloudExtensionObjectFactory() {
        return extensionObjectFactory;
    }

    @Override
    public OpenApiClient getOpenApiClient() {
        return openApiClient;
    }

    @Override
    public <T> Query<T> getQuery(String queryType, Class<T> recordClass) {
        return new QueryImpl<>(queryType, recordClass);
    }

    /** A path under the endpoint, e.g. "/sessions" -> https://host/api/sessions. */
    URI api(String path) {
        String base = endpoint.toString();
        return URI.create((base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + path);
    }

    /** A path under the server's cloudapi root, e.g. "/1.0.0/sessions/current". */
    URI cloudApi(String path) {
        return URI.create(endpoint.getScheme() + "://" + endpoint.getRawAuthority() + "/cloudapi" + path);
    }

    /**
     * Sends one request and returns the answer whatever its status.
     *
     * @param authorization Authorization header to use instead of the session's (login), or null
     */
    VcdResponse send(String method, URI uri, String contentType, String body, String authorization) {
        try {
            HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
            if (connection instanceof HttpsURLConnection && securityContext != null) {
                HttpsURLConnection https = (HttpsURLConnection) connection;
                if (securityContext.getSslSocketFactory() != null) {
                    https.setSSLSocketFactory(securityContext.getSslSocketFactory());
                }
                https.setHostnameVerifier(securityContext.getHostnameVerifier());
            }
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("Accept",
                    "application/*+" + wireFormat.name().toLowerCase() + ";version=" + apiVersion);
            if (authorization != null) {
                connection.setRequestProperty("Authorization", authorization);
            } else if (jwt != null) {
                connection.setRequestProperty("Authorization", "Bearer " + jwt);
            } else if (sessionId != null) {
                connection.setRequestProperty("x-vcloud-authorization", sessionId);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = "";
            if (in != null) {
                try (InputStream stream = in) {
                    text = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            return new VcdResponse(status, connection.getResponseMessage(), connection.getHeaderFields(), text);
        } catch (IOException e) {
            throw new UncheckedIOException(method + " " + uri + " failed: " + e, e);
        }
    }

    /** Throws {@link VcdErrorException} for a 4xx/5xx answer, with the server's message. */
    static void check(VcdResponse response) {
        if (response.getStatus() < 400) {
            return;
        }
        String body = (String) response.getEntity();
        String message = null;
        try {
            message = MAPPER.readTree(body).path("message").asText(null);
        } catch (IOException e) {
            // not JSON: the body itself is the message
        }
        if (message == null) {
            message = body.isEmpty() ? response.getStatusInfo().getReasonPhrase() : body;
        }
        throw new VcdErrorException(response.getStatus(), message);
    }

    /** The body of a successful answer read into the type (null for an empty body). */
    static <T> T read(VcdResponse response, Type type) {
        check(response);
        return parse((String) response.getEntity(), type);
    }

    static <T> T parse(String body, Type type) {
        if (body == null || body.isBlank()) {
            return null;
        }
        try {
            return MAPPER.readValue(body, MAPPER.constructType(type));
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException("Cannot read " + type.getTypeName() + " from JSON", e);
        }
    }

    static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** Query-service query: GET &lt;endpoint&gt;/query?type=..&format=records&page=..&pageSize=..[&filter=..]. */
    private final class QueryImpl<T> implements Query<T> {

        private final String queryType;
        private final Class<T> recordClass;
        private int pageSize = DEFAULT_PAGE_SIZE;
        private String filter;

        QueryImpl(String queryType, Class<T> recordClass) {
            this.queryType = queryType;
            this.recordClass = recordClass;
        }

        @Override
        public Query<T> setPageSize(int pageSize) {
            this.pageSize = pageSize;
            return this;
        }

        @Override
        public Query<T> setFilter(String filter) {
            this.filter = filter;
            return this;
        }

        @Override
        public Query<T> setEqualityFilter(String attribute, String value) {
            String term = attribute + "==" + value;
            filter = filter == null || filter.isEmpty() ? term : "(" + filter + ");" + term;
            return this;
        }

        @Override
        public ListIterator<QueryListPage<T>> execute() {
            List<QueryListPage<T>> pages = new ArrayList<>();
            for (int page = 1;; page++) {
                String query = "/query?type=" + encode(queryType) + "&format=records&page=" + page
                        + "&pageSize=" + pageSize + (filter == null || filter.isEmpty() ? "" : "&filter=" + encode(filter));
                JsonNode answer = read(send("GET", api(query), null, null, null), JsonNode.class);
                List<T> records = new ArrayList<>();
                for (JsonNode record : answer.path("record")) {
                    records.add(MAPPER.convertValue(record, recordClass));
                }
                pages.add(new QueryListPage<>(records));
                long served = (long) page * answer.path("pageSize").asInt(pageSize);
                if (records.isEmpty() || served >= answer.path("total").asLong()) {
                    return pages.listIterator();
                }
            }
        }
    }
}
