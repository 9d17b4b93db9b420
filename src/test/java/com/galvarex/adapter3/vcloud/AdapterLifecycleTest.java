/*
 * Drives a VCloudAdapter through the calls the host makes: describe, configure, connection test,
 * discovery and stop. Describe runs on a bare adapter. The other tests use adapters from
 * Runs.start, built from an example run file whose identifiers and credentials each test changes.
 * testMessage turns the outcome of a connection test into one string, null for success. That lets
 * one assertion per case check both the boolean and the message. The stop test hands the adapter a
 * host token and checks that each stop method releases it.
 */
package com.galvarex.adapter3.vcloud;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvarex.alive.common.adapter3.DiscoveryResult;
import com.galvarex.alive.common.adapter3.TestParam;
import com.galvarex.alive.common.adapter3.config.ResourceConfig;
import com.galvarex.alive.common.adapter3.describe.AdapterDescribe;
import com.galvarex.alive.host.HostRunner;
import com.vmware.ops.api.client.Client;
import com.vmware.ops.api.client.HostRegistry;
import com.vmware.ops.api.model.auth.UsernamePassword;

import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Describe, configure, test connection, discover and stop, as the host calls them. */
class AdapterLifecycleTest {

    @Test
    void describeLoadsTheShippedDescribe() {
        // Built without a runner, since describing needs no configuration. Only the describe the
        // adapter loads itself is read.
        AdapterDescribe describe = new VCloudAdapter().onDescribe();
        assertEquals("vCloud", describe.getAdapterKindKey());
        assertTrue(describe.getResourceKind("VCloudAdapter Instance").getIdentifiers().stream().anyMatch(id -> id.key().equals("vCloudHost")));
        assertTrue(describe.getResourceKind("VAPP") != null && describe.getResourceKind("VIRTUAL_MACHINE") != null);
    }

    @Test
    void configureReadsIdentifiersAndCredentials() throws Exception {
        // VAPP_LIMIT arrives as the string "7" and must come out of AdapterInfo as the number 7.
        // ORG_FILTER passes through unchanged as one name.
        try (HostRunner runner = Runs.start("provider-run.json", Map.of("VAPP_LIMIT", "7", "ORG_FILTER", "Org-02"))) {
            VCloudAdapter adapter = runner.getAdapter();
            adapter.hostConfigure(runner.getConfig());
            // The host name and the System-qualified user are not in the changes, so they come
            // from provider-run.json as it stands.
            VCloudAdapter.AdapterInfo info = adapter.getAdapterInfo();
            assertEquals("localhost", info.vCloudHost);
            assertEquals("vcdadmin@System", info.username);
            assertEquals(7, info.vappLimit.intValue());
            assertEquals("Org-02", info.orgFilterList);
            // Stopped inside the try, so the adapter shuts down before the runner closes.
            adapter.onStopCollection();
        }
    }

    @Test
    void testConnectionLogsInAndReportsWhyNot() throws Exception {
        // A null message means the provider run logs in unchanged. The other three cases each trip
        // a different check: a wrong password gives the 401 login text, a tenant run set to
        // organization System is refused, and a provider run moved to Org-01 with the plain user
        // vcdadmin is refused the other way.
        assertEquals(null, testMessage("provider-run.json", Map.of()));
        assertEquals("Login Failed : HttpStatusCode:401 Invalid credentials or Unauthorized user.",
                testMessage("wrong-password-run.json", Map.of()));
        assertEquals("Organization cannot be system for Tenant Credentials", testMessage("tenant-run.json", Map.of("ORGANIZATION", "System")));
        assertEquals("Organization should be system for vCloud Credentials",
                testMessage("provider-run.json", Map.of("ORGANIZATION", "Org-01", "credential:USERNAME", "vcdadmin")));
    }

    /**
     * Calls onTest without hostConfigure. The TestParam built from the runner's config is where
     * the adapter leaves its failure message.
     */
    private static String testMessage(String runFile, Map<String, String> changes) throws Exception {
        try (HostRunner runner = Runs.start(runFile, changes)) {
            TestParam testParam = new TestParam(runner.getConfig());
            boolean ok = runner.getAdapter().onTest(testParam);
            // Ties the boolean to the message: false must come with a message and true without
            // one.
            assertEquals(ok, testParam.getLocalizedMsg() == null);
            return testParam.getLocalizedMsg();
        }
    }

    @Test
    void discoverReturnsTheResourcesAndTheirRelationships() throws Exception {
        try (HostRunner runner = Runs.start("provider-run.json", Map.of())) {
            VCloudAdapter adapter = runner.getAdapter();
            adapter.hostConfigure(runner.getConfig());
            // Resource names are compared as a set, so the order in which discovery returns them
            // does not matter.
            DiscoveryResult result = adapter.hostDiscover();
            assertTrue(result.getResources().stream().map(ResourceConfig::getResourceName).collect(Collectors.toSet())
                    .containsAll(java.util.List.of("Org-01", "vdc-01a", "vapp-web", "pvdc-gold", "cell-01")));
            // Flattens every relationship group into items and looks for one whose parent is
            // Org-01 with vdc-01a among its children.
            assertTrue(result.getRelationships().stream().flatMap(r -> r.getRelationshipItems().stream())
                    .anyMatch(item -> item.getParent().getResourceName().equals("Org-01")
                            && item.getChildren().stream().anyMatch(child -> child.getResourceName().equals("vdc-01a"))));
            adapter.onStopCollection();
        }
    }

    @Test
    void stopAndDiscardReleaseTheHostClientsToken() throws Exception {
        // For each stop method in turn, a fresh host token is taken with the adapter's own
        // settings and given to the adapter. The token is shown to work, then shown to be refused
        // after the stop. The LinkedHashMap keeps onStopCollection before onDiscard, and its key
        // labels any failing assertion.
        try (HostRunner runner = Runs.start("provider-run.json", Map.of())) {
            VCloudAdapter adapter = runner.getAdapter();
            adapter.hostConfigure(runner.getConfig());
            Map<String, Runnable> stops = new java.util.LinkedHashMap<>();
            stops.put("onStopCollection", adapter::onStopCollection);
            stops.put("onDiscard", adapter::onDiscard);
            for (Map.Entry<String, Runnable> stop : stops.entrySet()) {
                // A new token for each entry, because the earlier stop has already made the
                // previous one unusable.
                String token = HostRegistry.acquireToken(
                        new UsernamePassword(adapter.getSettings().getUsername(), adapter.getSettings().getPassword())).getToken();
                // Set straight on the field, so the stop releases exactly the token this loop
                // took.
                adapter.vRopsClient = hostClient(token);
                // A separate client on the same token shows that the token itself works before the
                // stop, not just the adapter's client object.
                assertDoesNotThrow(() -> hostClient(token).deploymentInternalClient().getClusterInfo(), stop.getKey());
                stop.getValue().run();
                // After the stop, the same call through a new client on that token must throw
                // SecurityException.
                assertThrows(SecurityException.class, () -> hostClient(token).deploymentInternalClient().getClusterInfo(), stop.getKey());
            }
        }
    }

    /**
     * Builds a new client on each call, authenticated only by the token and with internal APIs
     * enabled, so no client state carries between checks.
     */
    private static Client hostClient(String token) {
        return Client.newClient(Client.ClientConfig.builder().tokenAuth(token).useInternalApis(true).build());
    }
}
