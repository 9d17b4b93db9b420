package com.galvarex.adapter3.vcloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvarex.alive.common.adapter3.CollectResult;
import com.galvarex.alive.host.HostRunner;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Two collect cycles with the credentials of an organization's administrator. */
class TenantCollectionTest {

    @Test
    void tenantCollectorsReportTheOrganizationsResources() throws Exception {
        try (HostRunner runner = Runs.start("tenant-run.json", Map.of())) {
            CollectResult[] cycles = Runs.collectTwice(runner);
            assertEquals(Set.of("web-01", "web-02", "db-01", "k8s-node-01"), Runs.names(cycles[1], "VIRTUAL_MACHINE"));
            assertEquals(Set.of("vapp-web", "vapp-db", "vapp-k8s", "vapp-archive"), Runs.names(cycles[1], "VAPP"));
            assertEquals(Set.of("tmpl-ubuntu", "tmpl-windows"), Runs.names(cycles[1], "VAPP_TEMPLATE"));
            assertEquals("POWERED_ON", Runs.data(cycles[1], "vapp-web").get("others|status"));
            boolean[] replaced = new boolean[1];
            assertTrue(Runs.children(cycles[0], "vdc-01a", replaced).containsAll(
                    Set.of("VAPP:vapp-web", "Media:iso-ubuntu", "SIZING_POLICY:small-vdc-01a", "ORG_VDC_STORAGE_PROFILE:Gold Storage",
                    "VAPP_TEMPLATE:tmpl-ubuntu")));
            assertTrue(Runs.children(cycles[0], "vapp-web", replaced).containsAll(Set.of("VIRTUAL_MACHINE:web-01", "VIRTUAL_MACHINE:web-02")));
        }
    }
}
