/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.api.rest.client;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;

import javax.ws.rs.HttpMethod;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/**
 * Client of the cloud director's OpenAPI ("/cloudapi"), sharing the session of its {@link VcdClient}.
 * Raw calls return the response whatever its status; typed calls and proxies throw
 * {@link VcdErrorException} for 4xx/5xx answers.
 */
public class OpenApiClient {

    private final VcdClientImpl client;

    OpenApiClient(VcdClientImpl client) {
        this.client = client;
    }

    public VcdClient getVcdClient() {
        return client;
    }

    public String getJwtToken() {
        return client.getJwtToken();
    }

    public Response getResource(URI uri) {
        return client.send("GET", uri, null, null, null);
    }

    /** GET read into the class (array classes too). */
    public <T> T getResource(URI uri, Class<T> type) {
        return VcdClientImpl.read(client.send("GET", uri, null, null, null), type);
    }

    public Response deleteResource(URI uri) {
        return client.send("DELETE", uri, null, null, null);
    }

    /**
     * A proxy of an OpenAPI interface whose methods carry JAX-RS annotations: the HTTP method
     * annotation, class and method {@link Path} (under /cloudapi) with {@link PathParam} parts, and
     * {@link QueryParam}s (left out when null or empty). The JSON answer is read into the method's
     * return type.
     */
    public <T> T createProxy(Class<T> api) {
        return api.cast(Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[] {api}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    default:
                        return api.getSimpleName() + " proxy for " + client.getEndpoint();
                }
            }
            return call(api, method, args);
        }));
    }

    private Object call(Class<?> api, Method method, Object[] args) {
        String path = api.getAnnotation(Path.class).value() + method.getAnnotation(Path.class).value();
        StringBuilder query = new StringBuilder();
        Annotation[][] annotations = method.getParameterAnnotations();
        for (int i = 0; i < annotations.length; i++) {
            for (Annotation annotation : annotations[i]) {
                if (annotation instanceof PathParam) {
                    String segment = VcdClientImpl.encode(String.valueOf(args[i])).replace("+", "%20").replace("%3A", ":");
                    path = path.replace("{" + ((PathParam) annotation).value() + "}", segment);
                } else if (annotation instanceof QueryParam && args[i] != null && !args[i].toString().isEmpty()) {
                    query.append(query.length() == 0 ? '?' : '&').append(((QueryParam) annotation).value())
                            .append('=').append(VcdClientImpl.encode(args[i].toString()));
                }
            }
        }
        String httpMethod = "GET";
        for (Annotation annotation : method.getAnnotations()) {
            HttpMethod designator = annotation.annotationType().getAnnotation(HttpMethod.class);
            if (designator != null) {
                httpMethod = designator.value();
            }
        }
        VcdResponse response = client.send(httpMethod, client.cloudApi(path + query), null, null, null);
        return VcdClientImpl.read(response, method.getGenericReturnType());
    }
}
