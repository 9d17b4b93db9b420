/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.client;

import java.lang.annotation.Annotation;
import java.net.URI;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.Link;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

/**
 * A finished HTTP exchange: status, headers and the whole body as text. The entity reads as String
 * or, for other types, as JSON into that type. Media type, cookies, links, dates and tags are not
 * supported (javax.ws.rs value types need a JAX-RS runtime, which is not on the class path).
 */
public class VcdResponse extends Response {

    private final int status;
    private final String reasonPhrase;
    /**
     * Keys are stored in lower case in a case-sensitive map, so
     * getStringHeaders().get("Content-Type") gives null in this stub, whereas JAX-RS matches
     * header names regardless of case.
     */
    private final MultivaluedHashMap<String, String> headers = new MultivaluedHashMap<>();
    private final String body;

    /** Header names are kept in lower case. */
    public VcdResponse(int status, String reasonPhrase, Map<String, List<String>> headers, String body) {
        this.status = status;
        this.reasonPhrase = reasonPhrase == null ? "" : reasonPhrase;
        headers.forEach((name, values) -> {
            if (name != null) {
                this.headers.addAll(name.toLowerCase(Locale.ROOT), values);
            }
        });
        this.body = body;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public StatusType getStatusInfo() {
        return new StatusType() {
            @Override
            public int getStatusCode() {
                return status;
            }

            @Override
            public Status.Family getFamily() {
                return Status.Family.familyOf(status);
            }

            @Override
            public String getReasonPhrase() {
                return reasonPhrase;
            }
        };
    }

    @Override
    public Object getEntity() {
        return body;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T readEntity(Class<T> type) {
        return type == String.class ? (T) body : VcdClientImpl.parse(body, type);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T readEntity(GenericType<T> type) {
        return type.getRawType() == String.class ? (T) body : VcdClientImpl.parse(body, type.getType());
    }

    /**
     * This stub ignores the annotations, while JAX-RS uses them to choose the message body reader.
     */
    @Override
    public <T> T readEntity(Class<T> type, Annotation[] annotations) {
        return readEntity(type);
    }

    @Override
    public <T> T readEntity(GenericType<T> type, Annotation[] annotations) {
        return readEntity(type);
    }

    @Override
    public boolean hasEntity() {
        return !body.isEmpty();
    }

    @Override
    public boolean bufferEntity() {
        return true;
    }

    /**
     * Does nothing in this stub, so the entity stays readable afterwards; in JAX-RS, close
     * releases the response and a later readEntity throws IllegalStateException.
     */
    @Override
    public void close() {
    }

    @Override
    public MediaType getMediaType() {
        throw new UnsupportedOperationException("no JAX-RS runtime: use getHeaderString(\"Content-Type\")");
    }

    @Override
    public Locale getLanguage() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getLength() {
        String value = getHeaderString("content-length");
        return value == null ? -1 : Integer.parseInt(value.trim());
    }

    @Override
    public Set<String> getAllowedMethods() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, NewCookie> getCookies() {
        throw new UnsupportedOperationException();
    }

    @Override
    public EntityTag getEntityTag() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Date getDate() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Date getLastModified() {
        throw new UnsupportedOperationException();
    }

    @Override
    public URI getLocation() {
        String value = getHeaderString("location");
        return value == null ? null : URI.create(value);
    }

    @Override
    public Set<Link> getLinks() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasLink(String relation) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Link getLink(String relation) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Link.Builder getLinkBuilder(String relation) {
        throw new UnsupportedOperationException();
    }

    @Override
    public MultivaluedMap<String, Object> getMetadata() {
        return new MultivaluedHashMap<String, Object>(headers);
    }

    @Override
    public MultivaluedMap<String, String> getStringHeaders() {
        return headers;
    }

    @Override
    public String getHeaderString(String name) {
        List<String> values = headers.get(name.toLowerCase(Locale.ROOT));
        return values == null ? null : String.join(",", values);
    }
}
