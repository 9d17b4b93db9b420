/*
 * Checks how identifiers on the provider adapter instance narrow or trim what a collection
 * reports. Each test starts a fresh provider run with changed identifiers. Resource checks read
 * the second cycle, the first that carries data, and the interval check reads the third.
 */
package com.galvarex.adapter3.vcloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.galvarex.alive.common.adapter3.CollectResult;
import com.galvarex.alive.host.HostRunner;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The adapter-instance settings that shape a provider collection: filters, limits and intervals. */
class CollectionRulesTest {

    /**
     * Three cycles, so indexes 1 and 2 both exist. Runs.collect stops the adapter before the
     * runner closes.
     */
    private static CollectResult[] provider(Map<String, String> identifiers) throws Exception {
        try (HostRunner runner = Runs.start("provider-run.json", identifiers)) {
            return Runs.collect(runner, 3);
        }
    }

    @Test
    void organizationFilterKeepsOnlyTheNamedOrganizations() throws Exception {
        // ORG_FILTER takes names split by semicolons. "Org-02" keeps only that organization and
        // "Org-01;Org-02" keeps both, and in either case System is left out.
        CollectResult second = provider(Map.of("ORG_FILTER", "Org-02"))[1];
        assertEquals(Set.of("Org-02"), Runs.names(second, "ORG"));
        assertEquals(Set.of("Org-01", "Org-02"), Runs.names(provider(Map.of("ORG_FILTER", "Org-01;Org-02"))[1], "ORG"));
    }

    @Test
    void providerVdcFilterKeepsOnlyTheNamedProviderVdcs() throws Exception {
        // The provider VDC filter follows the same semicolon rule, over PRO_VDC names.
        CollectResult second = provider(Map.of("PRO_VDC_FILTER", "pvdc-silver"))[1];
        assertEquals(Set.of("pvdc-silver"), Runs.names(second, "PRO_VDC"));
        assertEquals(Set.of("pvdc-gold", "pvdc-silver"), Runs.names(provider(Map.of("PRO_VDC_FILTER", "pvdc-gold;pvdc-silver"))[1], "PRO_VDC"));
    }

    @Test
    void vAppLimitCapsTheCollectedVApps() throws Exception {
        // With VAPP_LIMIT 1, only one of the four example vApps gets data.
        assertEquals(1, Runs.names(provider(Map.of("VAPP_LIMIT", "1"))[1], "VAPP").size());
    }

    @Test
    void longIntervalsLeaveMetadataAndAdvancedMetricsOut() throws Exception {
        // Intervals of 1440 keep metadata and storage-profile usage out even by the third cycle,
        // while the plain CPU count still arrives.
        Map<String, Object> vm = Runs.data(provider(Map.of("METADATA_COLLECTION_INTERVAL", "1440",
                "ADVANCED_METRICS_COLLECTION_INTERVAL", "1440"))[2], "web-01");
        assertEquals(2.0, vm.get("others|no_of_cpus"));
        assertFalse(vm.containsKey("metadata|role"));
        assertFalse(vm.containsKey("storage_profiles:Gold Storage|actualusage"));
    }

    @Test
    void providerVdcsKeepTheirClustersPastFiftyClusters() throws Exception {
        // The registry change clones the resource named cluster-silver fifty times with new ids
        // and names, pushing the cluster count past fifty. pvdc-gold must still list its own
        // cluster in the first cycle.
        try (HostRunner runner = Runs.start("provider-run.json", Map.of(), inventory -> { }, registry -> {
            ArrayNode resources = (ArrayNode) registry.get("resources");
            JsonNode cluster = resources.findParents("name").stream().filter(r -> r.path("name").asText().equals("cluster-silver"))
                    .findFirst().orElseThrow();
            for (int i = 0; i < 50; i++) {
                resources.add(((ObjectNode) cluster.deepCopy()).put("id", UUID.randomUUID().toString()).put("name", "cluster-" + i));
            }
        })) {
            // Only the children are checked; the replace flag written into the array is ignored.
            boolean[] replaced = new boolean[1];
            assertTrue(Runs.children(Runs.collectTwice(runner)[0], "pvdc-gold", replaced).contains("ClusterComputeResource:pvdc-gold-cluster"));
        }
    }
}
