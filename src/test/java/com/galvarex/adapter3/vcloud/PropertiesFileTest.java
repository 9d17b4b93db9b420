/*
 * Collects two cycles once in BeforeAll, with an adapter home whose vcloud.properties changes four
 * switches. Each test reads a different effect from those cycles. Runs.home writes the home before
 * the runner starts, and AfterAll clears the system property again.
 */
package com.galvarex.adapter3.vcloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvarex.alive.common.adapter3.CollectResult;
import com.galvarex.alive.host.HostRunner;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A provider collection with vcloud.properties switches turned from their shipped values (this class runs in a
 * JVM of its own: the adapter keeps the first properties file it loads).
 */
class PropertiesFileTest {

    private static CollectResult[] cycles;

    @BeforeAll
    static void collect() throws Exception {
        // Pool size 3 comes back as an adapter metric. Page size 1 forces paging, router-link-only
        // narrows the edge statistics, and reset false changes how relationships are sent.
        Runs.home(Map.of("RESOURCE_COLLECT_THREAD_POOL_SIZE", "3", "ROUTER_LINK_ONLY", "true", "RESET_RELATIONSHIPS", "false",
                "CLIENT_REQUEST_PAGE_SIZE", "1"));
        try (HostRunner runner = Runs.start("provider-run.json", Map.of())) {
            cycles = Runs.collectTwice(runner);
        }
    }

    @AfterAll
    static void restoreHome() {
        Runs.defaultHome();
    }

    @Test
    void configureLoadsTheAdapterHomesProperties() {
        assertEquals(3.0, Runs.data(cycles[1], "vcd-lab").get("configuration|collection_thread_pool_size"));
    }

    @Test
    void queriesPageThroughEveryRecord() {
        // Both VDCs arrive even though each page holds one record, so paging reached the second
        // page.
        assertEquals(Set.of("vdc-01a", "vdc-02a"), Runs.names(cycles[1], "ORG_VDC"));
    }

    @Test
    void routerLinkOnlyReadsTheRouterLinkStatistics() {
        // edge-02a reports 10.0 here, where the full collection reports 1200.0 for the same key.
        assertEquals(10.0, Runs.data(cycles[1], "edge-02a").get("statistics|uplink|in"));
    }

    @Test
    void relationshipsAreAddedWhenResetIsOff() {
        boolean[] replaced = new boolean[1];
        assertTrue(Runs.children(cycles[0], "Org-01", replaced).contains("ORG_VDC:vdc-01a"));
        // With reset off, an organization's children are sent without the replace flag.
        assertFalse(replaced[0]);
    }
}
