/*
 * Runs three collect cycles once for the whole class over the example inventory with provider
 * credentials. Each test checks one part of the stored results: resources, metrics and properties,
 * relationships, status groups, NSX statistics and the adapter's own metrics. The default TLS
 * socket factory and hostname verifier are read before collecting and compared by identity
 * afterwards. Two tests start runs of their own, one restoring a saved relationship file and one
 * changing the AMQP password.
 */
package com.galvarex.adapter3.vcloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvarex.alive.common.adapter3.CollectResult;
import com.galvarex.alive.common.adapter3.ResourceKey;
import com.galvarex.alive.host.HostRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Three collect cycles with provider credentials over the example inventory (every collection on). */
class ProviderCollectionTest {

    private static CollectResult first;
    private static CollectResult second;
    private static CollectResult third;
    /**
     * True only if both TLS defaults are the same objects after the three cycles as before them.
     */
    private static boolean tlsDefaultsKept;

    @BeforeAll
    static void collect() throws Exception {
        try (HostRunner runner = Runs.start("provider-run.json", Map.of())) {
            // Read before collecting; comparing with == afterwards catches any replacement, even
            // by an object of the same kind.
            SSLSocketFactory sockets = HttpsURLConnection.getDefaultSSLSocketFactory();
            HostnameVerifier hostnames = HttpsURLConnection.getDefaultHostnameVerifier();
            CollectResult[] cycles = Runs.collect(runner, 3);
            tlsDefaultsKept = sockets == HttpsURLConnection.getDefaultSSLSocketFactory()
                    && hostnames == HttpsURLConnection.getDefaultHostnameVerifier();
            first = cycles[0];
            second = cycles[1];
            third = cycles[2];
        }
    }

    @Test
    void everyAdminCollectorReportsItsResources() {
        // Each kind maps to every example name expected of it, compared as whole sets, so an extra
        // or a missing resource fails that kind.
        Map<String, Set<String>> expected = Map.ofEntries(
                Map.entry("ORG", Set.of("System", "Org-01", "Org-02")),
                Map.entry("ORG_VDC", Set.of("vdc-01a", "vdc-02a")),
                Map.entry("VAPP", Set.of("vapp-web", "vapp-db", "vapp-k8s", "vapp-archive")),
                Map.entry("VirtualMachine", Set.of("web-01", "web-02", "db-01", "k8s-node-01")),
                Map.entry("PRO_VDC", Set.of("pvdc-gold", "pvdc-silver")),
                Map.entry("PRO_VDC_STORAGE_PROFILE", Set.of("pvdc-gold-storage", "pvdc-silver-storage")),
                Map.entry("ORG_VDC_STORAGE_PROFILE", Set.of("Gold Storage", "Silver Storage")),
                Map.entry("Datastore", Set.of("ds-gold", "ds-silver")),
                Map.entry("HostSystem", Set.of("esx-01.lab.local", "esx-02.lab.local")),
                Map.entry("CLOUD_CELL", Set.of("cell-01", "cell-02")),
                Map.entry("EDGEGATEWAY", Set.of("edge-01a", "edge-02a")),
                Map.entry("EXTERNAL_NETWORK", Set.of("ext-net-01", "ext-net-02")),
                Map.entry("ORG_VDC_NETWORK", Set.of("vdc-01a-net", "vdc-02a-net")),
                Map.entry("NETWORK_POOL", Set.of("np-vlan", "np-geneve")),
                Map.entry("CATALOG", Set.of("cat-01", "cat-02")),
                Map.entry("VAPP_TEMPLATE", Set.of("tmpl-ubuntu", "tmpl-windows")),
                Map.entry("Media", Set.of("iso-ubuntu", "iso-windows")),
                Map.entry("ORG_VDC_INDEPENDENT_DISK", Set.of("vdc-01a-disk-01", "vdc-02a-disk-01")),
                Map.entry("VAPP_NETWORK", Set.of("vapp-web-net", "vapp-db-net", "vapp-k8s-net", "vapp-archive-net")));
        // The kind is the assertion message, so a failure names the kind that differed.
        expected.forEach((kind, names) -> assertEquals(names, Runs.names(second, kind), kind));
    }

    @Test
    void metricsComeFromTheSecondCycle() {
        // The first cycle reports no vApp data; vApp values start with the second.
        assertEquals(Set.of(), Runs.names(first, "VAPP"));
        Map<String, Object> vapp = Runs.data(second, "vapp-web");
        assertEquals("POWERED_ON", vapp.get("others|status"));
        assertEquals(2.0, vapp.get("others|number_of_vms"));
        assertEquals(2.0, Runs.data(second, "web-01").get("others|no_of_cpus"));
        assertEquals(96000.0, Runs.data(second, "pvdc-gold").get("cpu|total"));
        assertEquals(2.0, Runs.data(second, "Org-01").get("dataInstances|noOfRabbitCores"));
        // Numbers come back as doubles. A VM count of 2 reads 2.0, and 10485760.0 equals 10 × 1024
        // × 1024.
        assertEquals(10485760.0, Runs.data(second, "vdc-01a-disk-01").get("others|storageKB"));
        assertEquals("Org-01", Runs.data(second, "tmpl-ubuntu").get("General|org"));
    }

    @Test
    void relationshipsLinkParentsToChildren() {
        boolean[] replaced = new boolean[1];
        // Relationships are read from the first cycle, where an organization's children come as a
        // replacing set.
        assertTrue(Runs.children(first, "Org-01", replaced).contains("ORG_VDC:vdc-01a"));
        assertTrue(replaced[0]);
        assertTrue(Runs.children(first, "vdc-01a", replaced).contains("VAPP:vapp-web"));
        assertTrue(Runs.children(first, "vapp-web", replaced).containsAll(Set.of("VirtualMachine:web-01", "VirtualMachine:web-02")));
        assertTrue(Runs.children(first, "pvdc-gold", replaced).contains("Datastore:ds-gold"));
        assertTrue(Runs.children(first, "pvdc-silver", replaced).contains("Datastore:ds-silver"));
        assertTrue(Runs.children(first, "cat-01", replaced).contains("VAPP_TEMPLATE:tmpl-ubuntu"));
        // the set that replaces an edge gateway's children holds its NSX edge beside its external network
        Set<String> edgeChildren = first.getRelationships().stream().flatMap(r -> r.getRelationshipItems().stream())
                .filter(item -> item.isReplace() && item.getParent().getResourceName().equals("edge-02a"))
                .flatMap(item -> item.getChildren().stream()).map(ResourceKey::getResourceName).collect(Collectors.toSet());
        // Only replacing items for edge-02a count, so items that add children elsewhere cannot
        // enlarge the set.
        assertEquals(Set.of("ext-net-02", "edge-02a-t1"), edgeChildren);
    }

    @Test
    void aRestartedAdapterReadsItsRelationshipFileBack() throws Exception {
        // Named after the instance id. Runs.start deletes this file, so its bytes are kept before
        // the restart and written back after it.
        Path file = Paths.get("work", "allParents_1.txt");
        byte[] saved = Files.readAllBytes(file);
        assertTrue(new String(saved, StandardCharsets.UTF_8).contains("\tORG\tOrg-01\tUUID="));
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        try (HostRunner runner = Runs.start("provider-run.json", Map.of())) {
            // Written back after Runs.start has deleted it, so the restarted adapter reads the
            // saved relationships.
            Files.write(file, saved);
            // stderr is captured so that a "Corrupted line" message from reading the file fails
            // the test.
            System.setErr(new PrintStream(errors, true, StandardCharsets.UTF_8));
            Runs.collectTwice(runner);
        } finally {
            System.setErr(stderr);
        }
        assertFalse(errors.toString(StandardCharsets.UTF_8).contains("Corrupted line"), errors.toString(StandardCharsets.UTF_8));
    }

    @Test
    void collectingLeavesTheJvmsCertificateAndHostNameChecks() {
        assertTrue(tlsDefaultsKept);
    }

    @Test
    void vAppsAreGroupedByStatus() {
        // Status groups appear as new resources named state plus ":All". Groups suffixed with the
        // instance name hold only the vApps in that state, such as vapp-web when deployed and
        // vapp-archive when suspended.
        Set<String> groups = first.getNewResources().stream().filter(key -> key.getResourceKind().equals("vCloud Entity Status"))
                .map(ResourceKey::getResourceName).collect(Collectors.toSet());
        assertTrue(groups.containsAll(Set.of("Deployed-vApps:All", "NotDeployed-vApps:All", "Suspended-vApps:All", "PartiallyRunning-vApps:All")));
        boolean[] replaced = new boolean[1];
        assertEquals(Set.of("VAPP:vapp-web"), Runs.children(second, "Deployed-vApps:vcd-lab", replaced));
        assertEquals(Set.of("VAPP:vapp-archive"), Runs.children(second, "Suspended-vApps:vcd-lab", replaced));
    }

    @Test
    void metadataAndAdvancedMetricsComeOnTheirCycles() {
        // metadata asked for in the second cycle comes with the cycle in which it is fetched: that one or the next
        Map<String, Object> org = Runs.data(second, "Org-01");
        // Runs.data returns a new map, so merging the third cycle into it leaves the stored
        // results untouched.
        org.putAll(Runs.data(third, "Org-01"));
        assertEquals("True", org.get("metadata|sovereign"));
        Map<String, Object> vm = Runs.data(second, "web-01");
        vm.putAll(Runs.data(third, "web-01"));
        assertEquals("web", vm.get("metadata|role"));
        // Unlike metadata, storage-profile usage must arrive in the second cycle itself;
        // 6.442450944E9 equals 6 × 2^30.
        assertEquals(6.442450944E9, Runs.data(second, "web-01").get("storage_profiles:Gold Storage|actualusage"));
    }

    @Test
    void edgeGatewaysGetNsxMetrics() {
        Map<String, Object> nsxV = Runs.data(second, "edge-01a");
        // NSX values differ per edge: 3.7903125E7 for edge-01a and 1200.0 for edge-02a. The
        // firewall flag reads 1.0.
        assertEquals(3.7903125E7, nsxV.get("statistics|uplink|in"));
        assertEquals(1.0, nsxV.get("services:firewall|is_enabled"));
        assertEquals(1200.0, Runs.data(second, "edge-02a").get("statistics|uplink|in"));
    }

    @Test
    void adapterInstanceCarriesItsOwnMetrics() {
        Map<String, Object> self = Runs.data(second, "vcd-lab");
        // With the example AMQP password the status reads 1.0.
        assertEquals(1.0, self.get("adapter|amqp_status"));
        assertEquals("10.5.1.23400185", self.get("adapter|vcd_product_version"));
        assertEquals(3.0, self.get("sovereign_cloud|organizations"));
        assertEquals(1.0, self.get("sovereign_cloud|sovereign_organizations"));
        // One of three organizations is sovereign, so compliance is 100 × 1 / 3 ≈ 33.33, compared
        // within 1e-9.
        assertEquals(100.0 / 3, (Double) self.get("sovereign_cloud|compliance"), 1e-9);
    }

    @Test
    void aWrongAmqpPasswordFailsTheAmqpTest() throws Exception {
        try (HostRunner runner = Runs.start("provider-run.json", Map.of("credential:AMQP_PASSWORD", "Amqp-Pw-2!"))) {
            // Only the AMQP credential changes, and the same status metric drops from 1.0 to 0.0.
            assertEquals(0.0, Runs.data(Runs.collectTwice(runner)[1], "vcd-lab").get("adapter|amqp_status"));
        }
    }
}
