/*
 * Stand-in for the host platform (not served): the host runner. It reads a run file, starts the cloud-director
 * stand-in server and the host REST client's registry, loads the real VCloudAdapter and drives it as the platform
 * does, printing what the adapter hands back. It adds no logic of the adapter's own.
 */
package com.galvarex.alive.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.alive.common.adapter3.CollectResult;
import com.galvarex.alive.common.adapter3.DiscoveryResult;
import com.galvarex.alive.common.adapter3.MetricData;
import com.galvarex.alive.common.adapter3.Relationships;
import com.galvarex.alive.common.adapter3.ResourceKey;
import com.galvarex.alive.common.adapter3.TestParam;
import com.galvarex.alive.common.adapter3.config.AdapterConfig;
import com.galvarex.alive.common.adapter3.config.AdapterCredentialConfig;
import com.galvarex.alive.common.adapter3.config.CredentialConfig;
import com.galvarex.alive.common.adapter3.config.ResourceConfig;
import com.galvarex.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.galvarex.alive.common.adapter3.describe.AdapterDescribe;
import com.galvarex.alive.common.adapter3.describe.ResourceKindDescribe;
import com.galvarex.alive.common.vcd.VcdCommunicationRequest;
import com.galvarex.alive.common.vcd.VcdProxyRegistrationConfiguration;
import com.galvarex.alive.common.vcd.VcdProxyRegistrationConfiguration.ExternalEndpoint;
import com.galvarex.alive.common.vcd.VcdRegistrationRequest;
import com.galvarex.alive.common.vcd.VcdSessionValidationRequest;
import com.vmware.ops.api.client.HostRegistry;
import com.vmware.vcloud.standin.VcdStandInServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;

public final class HostRunner implements AutoCloseable {

    private final JsonNode run;
    private final VcdStandInServer server;
    private final VCloudAdapter adapter;
    private final AdapterConfig config;

    /**
     * Starts the stand-in server and the host registry of a run file and creates the adapter with its configuration.
     * Run file: adapterInstance (name, id, identifiers, credentialKind, credentials), hostApiUser, hostRegistry (the
     * registry, or the path of its file), vcdServer (inventory path, port, hostNames), plugin (optional). Paths are
     * relative to the run file. Setting: vcloud.adapter.home (the adapter home with conf/; default the working directory).
     */
    public HostRunner(Path runFile) throws Exception {
        Path base = runFile.toAbsolutePath().getParent();
        run = new ObjectMapper().readTree(runFile.toFile());
        JsonNode vcd = run.path("vcdServer");
        List<String> hostNames = new ArrayList<>();
        vcd.path("hostNames").forEach(name -> hostNames.add(name.asText()));
        Path trustStore = Files.createTempFile("vcd-standin-trust", ".p12");
        System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
        server = new VcdStandInServer(base.resolve(vcd.path("inventory").asText()), vcd.path("port").asInt(443),
                hostNames.toArray(new String[0]));
        server.start();
        server.writeTrustStore(trustStore, null);
        JsonNode registry = run.path("hostRegistry");
        HostRegistry.load(registry.isTextual() ? new ObjectMapper().readTree(base.resolve(registry.asText()).toFile()) : registry);

        JsonNode instance = run.path("adapterInstance");
        ResourceKey key = new ResourceKey(instance.path("name").asText(), "VCloudAdapter Instance", "vCloud");
        for (Iterator<Map.Entry<String, JsonNode>> it = instance.path("identifiers").fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> identifier = it.next();
            boolean unique = identifier.getKey().equals("vCloudHost") || identifier.getKey().equals("ORGANIZATION");
            key.addIdentifier(new ResourceIdentifierConfig(identifier.getKey(), identifier.getValue().asText(), unique));
        }
        Map<String, String> fields = new LinkedHashMap<>();
        instance.path("credentials").fields().forEachRemaining(field -> fields.put(field.getKey(), field.getValue().asText()));
        ResourceConfig instanceResource = new ResourceConfig(instance.path("id").asInt(1), key,
                new CredentialConfig(instance.path("credentialKind").asText(), fields));
        JsonNode hostUser = run.path("hostApiUser");
        config = new AdapterConfig(instanceResource,
                new AdapterCredentialConfig(hostUser.path("username").asText(), hostUser.path("password").asText()));
        adapter = new VCloudAdapter(instance.path("name").asText(), instance.path("id").asInt(1));
    }

    public VCloudAdapter getAdapter() {
        return adapter;
    }

    public AdapterConfig getConfig() {
        return config;
    }

    /** Logs in to the cloud director as a UI user would and returns the session id (x-vcloud-authorization). */
    public String loginSession(String user, String org, String password) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://localhost:" + server.getPort() + "/api/sessions").openConnection();
        connection.setSSLSocketFactory(adapter.getSocketFactory());
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (user + "@" + org + ":" + password).getBytes(StandardCharsets.UTF_8)));
        connection.getResponseCode();
        return connection.getHeaderField("x-vcloud-authorization");
    }

    /** The register request of the run file's "plugin" node: the plugin zip (its files zipped) and the proxy configuration. */
    public VcdRegistrationRequest registrationRequest(boolean force) throws Exception {
        JsonNode plugin = run.path("plugin");
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (Iterator<Map.Entry<String, JsonNode>> it = plugin.path("files").fields(); it.hasNext();) {
                Map.Entry<String, JsonNode> file = it.next();
                out.putNextEntry(new ZipEntry(file.getKey()));
                out.write(file.getValue().toString().getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        List<ExternalEndpoint> endpoints = new ArrayList<>();
        for (JsonNode endpoint : plugin.path("externalEndpoints")) {
            List<String> apiFilters = new ArrayList<>();
            endpoint.path("apiFilters").forEach(filter -> apiFilters.add(filter.asText()));
            endpoints.add(new ExternalEndpoint(endpoint.path("name").asText(), endpoint.path("vendor").asText(),
                    endpoint.path("version").asText(), endpoint.path("rootUrl").asText(), endpoint.path("description").asText(),
                    endpoint.path("urlScope").asText(), apiFilters));
        }
        return new VcdRegistrationRequest(plugin.path("vcdUser").asText(), plugin.path("vcdPassword").asText(), zip.toByteArray(),
                force, new VcdProxyRegistrationConfiguration(endpoints));
    }

    /** Drives the adapter through every call of a host, printing what it hands back. */
    public void runAll(PrintStream out) throws Exception {
        AdapterDescribe describe = adapter.hostDescribe();
        out.println("== describe: " + (describe == null ? "none" : describe.getAdapterKindKey()));
        if (describe != null) {
            for (ResourceKindDescribe kind : describe.getResourceKinds()) {
                out.println("  kind " + kind.getKey() + " (" + kind.getIdentifiers().size() + " identifiers, "
                        + kind.getAttributes().size() + " attributes)");
            }
            describe.getCredentialKinds().forEach(kind -> out.println("  credential kind " + kind.key()));
        }
        out.println("== configure: " + adapter.hostConfigure(config));
        TestParam testParam = new TestParam(config);
        boolean tested = adapter.onTest(testParam);
        out.println("== test: " + (tested ? "OK" : "FAILED: " + testParam.getLocalizedMsg()));
        if (tested) {
            DiscoveryResult discovered = adapter.hostDiscover();
            out.println("== discover: " + (discovered == null ? "nothing" : discovered.getResources().size() + " resources"));
            if (discovered != null) {
                discovered.getResources().forEach(resource -> out.println("  " + resource.getResourceKey()));
                printRelationships(out, discovered.getRelationships());
            }
            printCycle(out, 1, adapter.hostCollect(new ArrayList<>(), new ArrayList<>()));
            printCycle(out, 2, adapter.hostCollect());
            // the host's next cycle comes after its interval; here, once the metadata begun in cycle 2 is fetched
            while (adapter.getAsyncMetricProcessor().isCollecting()) {
                Thread.sleep(10);
            }
            printCycle(out, 3, adapter.hostCollect());
            if (run.has("plugin")) {
                out.println("== register plugin: " + adapter.handleVcdCommunication(registrationRequest(false)));
                out.println("== register plugin again, without force: " + adapter.handleVcdCommunication(registrationRequest(false)));
                JsonNode session = run.path("plugin").path("sessionUser");
                String sessionId = loginSession(session.path("name").asText(), session.path("org").asText(), session.path("password").asText());
                out.println("== validate session: " + adapter.handleVcdCommunication(new VcdSessionValidationRequest(sessionId)));
                JsonNode plugin = run.path("plugin");
                out.println("== unregister plugin: " + adapter.handleVcdCommunication(new VcdCommunicationRequest(
                        VcdCommunicationRequest.RequestType.UNREGISTER, plugin.path("vcdUser").asText(), plugin.path("vcdPassword").asText())));
            }
        }
        adapter.onStopCollection();
        adapter.onDiscard();
        out.println("== stopped");
    }

    private static void printCycle(PrintStream out, int cycle, CollectResult result) {
        out.println("== collect cycle " + cycle + ": " + result.getResourceData().size() + " resources with data, "
                + result.getNewResources().size() + " new resources");
        result.getNewResources().forEach(key -> out.println("  new " + key));
        for (Map.Entry<ResourceConfig, MetricData.MetricDataList> data : result.getResourceData().entrySet()) {
            out.println("  " + data.getKey().getResourceKey());
            for (MetricData metric : data.getValue()) {
                out.println("    " + (metric.getMetricKey().isProperty() ? "property " : "metric ") + metric.getMetricKey() + " = "
                        + (metric.getStringValue() != null ? metric.getStringValue() : metric.getValue()));
            }
        }
        printRelationships(out, result.getRelationships());
        result.getEvents().forEach((resource, events) -> events.forEach(event ->
                out.println("  event on " + resource.getResourceKey() + ": " + event.getNotificationMessage())));
        result.getAdapterStatus().getResourceStatuses().forEach((id, status) -> out.println("  status of " + id + ": " + status));
        result.getStateChanges().forEach((resource, state) -> out.println("  state of " + resource.getResourceKey() + ": " + state));
        result.getResourceKinds().forEach(kind -> out.println("  added resource kind " + kind.describe().getKey()));
    }

    private static void printRelationships(PrintStream out, List<Relationships> relationships) {
        for (Relationships rels : relationships) {
            for (Relationships.RelationshipItem item : rels.getRelationshipItems()) {
                out.println("  relationship " + item.getParent() + (item.isReplace() ? " = " : " + ") + item.getChildren()
                        + (item.getRemovedChildren().isEmpty() ? "" : " - " + item.getRemovedChildren()));
            }
        }
    }

    @Override
    public void close() {
        server.stop();
    }

    /** Usage: HostRunner run-file.json */
    public static void main(String[] args) throws Exception {
        try (HostRunner runner = new HostRunner(Paths.get(args[0]))) {
            runner.runAll(System.out);
        }
        System.exit(0);
    }
}
