/*
 * Sends the cloud director's plugin requests to a configured adapter through
 * handleVcdCommunication. Each result is checked both in the response and in what the server lists
 * afterwards. configured starts a provider run, configures it and runs the connection test before
 * any request. list reads a cloudapi collection back through the adapter's own VcdClient.
 * Registration is tried first, again with false and again with true, and session validation and
 * unregistering follow on the same adapter.
 */
package com.galvarex.adapter3.vcloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.galvarex.alive.common.adapter3.TestParam;
import com.galvarex.alive.common.vcd.VcdCommunicationRequest;
import com.galvarex.alive.common.vcd.VcdCommunicationResponse;
import com.galvarex.alive.common.vcd.VcdExceptionTypes;
import com.galvarex.alive.common.vcd.VcdSessionValidationRequest;
import com.galvarex.alive.common.vcd.VcdSessionValidationResponse;
import com.galvarex.alive.host.HostRunner;
import com.vmware.vcloud.api.rest.client.VcdClient;

import java.net.URI;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

/** The cloud director's UI-plugin requests: register, validate session, unregister. */
class PluginRegistrationTest {

    @Test
    void registerValidateAndUnregister() throws Exception {
        try (HostRunner runner = configured(inventory -> { })) {
            VCloudAdapter adapter = runner.getAdapter();
            // A first registration leaves exactly one external endpoint and one API filter on the
            // server.
            VcdCommunicationResponse registered = adapter.handleVcdCommunication(runner.registrationRequest(false));
            assertTrue(registered.isSuccess(), registered.toString());
            assertEquals(1, list(adapter, "/cloudapi/1.0.0/externalEndpoints").size());
            assertEquals(1, list(adapter, "/cloudapi/1.0.0/apiFilters").size());

            // Repeating it with false is refused as PLUGIN_ALREADY_REGISTERED, while the same
            // request with true succeeds.
            VcdCommunicationResponse again = adapter.handleVcdCommunication(runner.registrationRequest(false));
            assertEquals(VcdExceptionTypes.PLUGIN_ALREADY_REGISTERED, again.getExceptionType());
            assertTrue(adapter.handleVcdCommunication(runner.registrationRequest(true)).isSuccess());

            // The session from a tenant login resolves to its user, while an unknown session id
            // gives an unsuccessful response.
            VcdSessionValidationResponse session = (VcdSessionValidationResponse) adapter.handleVcdCommunication(
                    new VcdSessionValidationRequest(runner.loginSession("orgadmin", "Org-01", "Tenant-Pw-1!")));
            assertEquals("orgadmin", session.getVcdUserSessionDetails().getUser().getName());
            assertFalse(adapter.handleVcdCommunication(new VcdSessionValidationRequest("no-such-session")).isSuccess());

            VcdCommunicationRequest unregister = new VcdCommunicationRequest(VcdCommunicationRequest.RequestType.UNREGISTER, "vcdadmin", "Vcd-Admin-1!");
            // Unregistering succeeds once, and the same request a second time is not successful.
            assertTrue(adapter.handleVcdCommunication(unregister).isSuccess());
            assertFalse(adapter.handleVcdCommunication(unregister).isSuccess());
        }
    }

    @Test
    void proxyRegistrationNeedsApiVersion38_1() throws Exception {
        // Replaces the inventory's /api/versions document with one that lists only version 37.0.
        // Registration still succeeds, but no external endpoint is created.
        try (HostRunner runner = configured(inventory -> ((ObjectNode) inventory.get("documents")).set("/api/versions",
                Runs.MAPPER.createObjectNode().set("versionInfo", Runs.MAPPER.createArrayNode().add(
                        Runs.MAPPER.createObjectNode().put("version", "37.0")))))) {
            VCloudAdapter adapter = runner.getAdapter();
            assertTrue(adapter.handleVcdCommunication(runner.registrationRequest(false)).isSuccess());
            assertEquals(0, list(adapter, "/cloudapi/1.0.0/externalEndpoints").size());
        }
    }

    private static HostRunner configured(Consumer<ObjectNode> inventoryChange) throws Exception {
        HostRunner runner = Runs.start("provider-run.json", Map.of(), inventoryChange);
        runner.getAdapter().hostConfigure(runner.getConfig());
        // onTest runs after hostConfigure, and its boolean is not checked.
        runner.getAdapter().onTest(new TestParam(runner.getConfig()));
        return runner;
    }

    private static com.fasterxml.jackson.databind.JsonNode list(VCloudAdapter adapter, String path) throws Exception {
        VcdClient client = adapter.getVcloudClient();
        // Reads the list body as a string through the adapter's open API client and returns its
        // values array. Jackson's path gives an empty node rather than null when values is absent,
        // so size() is then 0.
        String body = (String) client.getOpenApiClient().getResource(new URI("https://localhost" + path)).getEntity();
        return Runs.MAPPER.readTree(body).path("values");
    }
}
