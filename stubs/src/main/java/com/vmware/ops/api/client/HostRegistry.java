/* Stand-in for the host platform's REST client (not served): the host's own in-process registry that the client
   answers from (no HTTP): resources other adapters reported, with properties, latest stats and
   relationships; credential instances; the cluster id; the API users and their live tokens. */
package com.vmware.ops.api.client;

import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.ops.api.model.auth.AuthToken;
import com.vmware.ops.api.model.auth.UsernamePassword;
import com.vmware.ops.api.model.common.NameValuePair;
import com.vmware.ops.api.model.common.PageInfo;
import com.vmware.ops.api.model.credential.CredentialInstance;
import com.vmware.ops.api.model.resource.ResourceDataCollectionStatus;
import com.vmware.ops.api.model.resource.ResourceDto;
import com.vmware.ops.api.model.resource.ResourceIdentifier;
import com.vmware.ops.api.model.resource.ResourceKey;
import com.vmware.ops.api.model.resource.ResourceState;
import com.vmware.ops.api.model.resource.ResourceStatusState;

/**
 * Filled by {@link #load(JsonNode)} from the "hostRegistry" node of the run file; see the notes for
 * the JSON form. The data is read-only once loaded; tokens come and go.
 */
public final class HostRegistry {

    /** How long an issued token stays valid. */
    public static final long TOKEN_LIFETIME_MS = 6 * 3600_000L;

    /** A registered resource with what the host knows about it. */
    public static final class Resource {
        public final ResourceDto dto;
        /** The adapter instance reporting the resource (its own id when not given). */
        public final UUID adapterInstanceId;
        public final int internalId;
        public final List<NameValuePair> properties;
        /** Stat key to values, latest first. */
        public final Map<String, double[]> stats;
        public final List<UUID> children;

        Resource(ResourceDto dto, UUID adapterInstanceId, int internalId, List<NameValuePair> properties,
                Map<String, double[]> stats, List<UUID> children) {
            this.dto = dto;
            this.adapterInstanceId = adapterInstanceId;
            this.internalId = internalId;
            this.properties = properties;
            this.stats = stats;
            this.children = children;
        }
    }

    private static volatile String clusterId;
    private static volatile Map<String, String> users = Map.of();
    private static volatile Map<UUID, Resource> resources = Map.of();
    private static volatile Map<UUID, CredentialInstance> credentials = Map.of();
    private static final Map<String, Long> tokens = new ConcurrentHashMap<>();

    private HostRegistry() {
    }

    /** Replaces the registry's content (and ends all tokens). */
    public static synchronized void load(JsonNode node) {
        Map<String, String> newUsers = new LinkedHashMap<>();
        for (JsonNode u : node.path("users")) {
            newUsers.put(text(u, "username"), text(u, "password"));
        }
        Map<UUID, CredentialInstance> newCredentials = new LinkedHashMap<>();
        for (JsonNode c : node.path("credentials")) {
            UUID id = UUID.fromString(text(c, "id"));
            newCredentials.put(id, new CredentialInstance(pairs(c.path("fields"))));
        }
        int nextInternalId = 1;
        for (JsonNode r : node.path("resources")) {
            nextInternalId = Math.max(nextInternalId, r.path("internalId").asInt(0) + 1);
        }
        Map<UUID, Resource> newResources = new LinkedHashMap<>();
        for (JsonNode r : node.path("resources")) {
            UUID id = UUID.fromString(text(r, "id"));
            UUID adapterInstanceId = r.hasNonNull("adapterInstanceId")
                    ? UUID.fromString(r.get("adapterInstanceId").asText()) : id;
            List<ResourceIdentifier> identifiers = new ArrayList<>();
            for (JsonNode i : r.path("identifiers")) {
                identifiers.add(new ResourceIdentifier(text(i, "key"), i.path("value").asText(""),
                        i.path("unique").asBoolean(true)));
            }
            List<ResourceStatusState> states = new ArrayList<>();
            for (JsonNode s : r.path("statusStates")) {
                states.add(new ResourceStatusState(
                        s.hasNonNull("adapterInstanceId") ? UUID.fromString(s.get("adapterInstanceId").asText())
                                : adapterInstanceId,
                        s.hasNonNull("state") ? new ResourceState(s.get("state").asText()) : null,
                        s.hasNonNull("status") ? new ResourceDataCollectionStatus(s.get("status").asText()) : null));
            }
            ResourceKey key = new ResourceKey(text(r, "name"), text(r, "adapterKind"), text(r, "resourceKind"),
                    identifiers);
            UUID credentialId = r.hasNonNull("credentialInstanceId")
                    ? UUID.fromString(r.get("credentialInstanceId").asText()) : null;
            Map<String, double[]> stats = new LinkedHashMap<>();
            r.path("stats").fields().forEachRemaining(e -> stats.put(e.getKey(), values(e.getValue())));
            List<UUID> children = new ArrayList<>();
            for (JsonNode c : r.path("children")) {
                children.add(UUID.fromString(c.asText()));
            }
            int internalId = r.has("internalId") ? r.get("internalId").asInt() : nextInternalId++;
            newResources.put(id, new Resource(new ResourceDto(id, key, credentialId, states), adapterInstanceId,
                    internalId, pairs(r.path("properties")), stats, children));
        }
        clusterId = node.hasNonNull("clusterId") ? node.get("clusterId").asText() : null;
        users = newUsers;
        credentials = newCredentials;
        resources = newResources;
        tokens.clear();
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node.get(field);
        if (value == null || value.isNull()) {
            throw new IllegalArgumentException("host registry: '" + field + "' missing in " + node);
        }
        return value.asText();
    }

    private static List<NameValuePair> pairs(JsonNode object) {
        List<NameValuePair> pairs = new ArrayList<>();
        object.fields().forEachRemaining(e -> pairs.add(new NameValuePair(e.getKey(), e.getValue().asText())));
        return List.copyOf(pairs);
    }

    private static double[] values(JsonNode value) {
        if (!value.isArray()) {
            return new double[] { value.asDouble() };
        }
        double[] data = new double[value.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = value.get(i).asDouble();
        }
        return data;
    }

    /** Checks the user and issues a new token. */
    public static AuthToken acquireToken(UsernamePassword credentials) {
        String password = credentials == null ? null : users.get(credentials.getUsername());
        if (password == null || !password.equals(credentials.getPassword())) {
            throw new SecurityException("401 Unauthorized: wrong user name or password for the host API");
        }
        String token = UUID.randomUUID().toString();
        long validity = System.currentTimeMillis() + TOKEN_LIFETIME_MS;
        tokens.put(token, validity);
        return new AuthToken(token, validity);
    }

    /** Whether the token was issued, not released, and not expired. */
    public static boolean isLive(String token) {
        Long validity = token == null ? null : tokens.get(token);
        return validity != null && validity > System.currentTimeMillis();
    }

    public static void releaseToken(String token) {
        tokens.remove(token);
    }

    public static String getClusterId() {
        if (clusterId == null) {
            throw new IllegalStateException("host registry has no cluster id");
        }
        return clusterId;
    }

    /** All resources, in registry order. */
    public static List<Resource> resources() {
        return new ArrayList<>(resources.values());
    }

    /** The resource with this id, or null. */
    public static Resource find(UUID id) {
        return id == null ? null : resources.get(id);
    }

    public static CredentialInstance getCredential(UUID id) {
        CredentialInstance credential = id == null ? null : credentials.get(id);
        if (credential == null) {
            throw new IllegalArgumentException("404 Not Found: credential instance " + id);
        }
        return credential;
    }

    /** The children of the resource, their children, and so on. */
    public static Set<UUID> descendants(UUID id) {
        Set<UUID> found = new HashSet<>();
        Deque<UUID> todo = new ArrayDeque<>(List.of(id));
        while (!todo.isEmpty()) {
            Resource r = find(todo.pop());
            if (r != null) {
                for (UUID child : r.children) {
                    if (found.add(child)) {
                        todo.push(child);
                    }
                }
            }
        }
        return found;
    }

    /** The page of {@code all} that {@code pageInfo} asks for (first page of the default size if null). */
    public static <T> List<T> page(List<T> all, PageInfo pageInfo) {
        PageInfo asked = pageInfo == null ? new PageInfo() : pageInfo;
        long from = (long) asked.getPage() * asked.getPageSize();
        if (asked.getPageSize() <= 0 || from >= all.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(all.subList((int) from, (int) Math.min(all.size(), from + asked.getPageSize())));
    }

    /** The paging to report back with a page. */
    public static PageInfo echo(PageInfo pageInfo) {
        PageInfo answer = new PageInfo();
        if (pageInfo != null) {
            answer.setPage(pageInfo.getPage());
            answer.setPageSize(pageInfo.getPageSize());
        }
        return answer;
    }
}
