/*
 * Runs two collect cycles with one organization administrator's credentials and checks that the
 * reported resources, a vApp's status property and the parent-child links stay within that
 * organization.
 */
package com.galvarex.adapter3.vcloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvarex.alive.common.adapter3.CollectResult;
import com.galvarex.alive.host.HostRunner;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Two collect cycles with the credentials of an organization's administrator (Org-01). */
class TenantCollectionTest {

    @Test
    void tenantCollectorsReportTheOrganizationsResourcesOnly() throws Exception {
        try (HostRunner runner = Runs.start("tenant-run.json", Map.of())) {
            CollectResult[] cycles = Runs.collectTwice(runner);
            // assertEquals on whole sets makes any extra name, such as another organization's
            // resource, fail the test.
            assertEquals(Set.of("Org-01"), Runs.names(cycles[1], "ORG"));
            assertEquals(Set.of("vdc-01a"), Runs.names(cycles[1], "ORG_VDC"));
            assertEquals(Set.of("web-01", "web-02", "k8s-node-01"), Runs.names(cycles[1], "VIRTUAL_MACHINE"));
            assertEquals(Set.of("vapp-web", "vapp-k8s"), Runs.names(cycles[1], "VAPP"));
            assertEquals(Set.of("tmpl-ubuntu"), Runs.names(cycles[1], "VAPP_TEMPLATE"));
            assertEquals(Set.of("edge-01a"), Runs.names(cycles[1], "EDGEGATEWAY"));
            assertEquals("POWERED_ON", Runs.data(cycles[1], "vapp-web").get("others|status"));
            // The one-element array lets Runs.children report a flag through its argument; this
            // test never asserts it.
            boolean[] replaced = new boolean[1];
            // containsAll allows the vdc further children beyond these kind:name pairs, so only
            // their presence is checked.
            assertTrue(Runs.children(cycles[0], "vdc-01a", replaced).containsAll(
                    Set.of("VAPP:vapp-web", "Media:iso-ubuntu", "SIZING_POLICY:small-vdc-01a", "ORG_VDC_STORAGE_PROFILE:Gold Storage",
                    "VAPP_TEMPLATE:tmpl-ubuntu")));
            assertTrue(Runs.children(cycles[0], "vapp-web", replaced).containsAll(Set.of("VIRTUAL_MACHINE:web-01", "VIRTUAL_MACHINE:web-02")));
        }
    }
}
