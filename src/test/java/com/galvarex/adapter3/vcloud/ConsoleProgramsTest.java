/*
 * Runs the Test and TestFilter console programs against a local server built from the example
 * inventory and captures what they print. A temporary trust store is named through
 * javax.net.ssl.trustStore and receives the server's certificate after start. System.out is
 * restored and the server stopped in finally, so a failure leaves neither behind.
 */
package com.galvarex.adapter3.vcloud;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vcloud.standin.VcdStandInServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The Test and TestFilter programs against the stand-in server named vcloud-test.example (see src/test/resources/hosts). */
class ConsoleProgramsTest {

    @Test
    void testQueriesAdminVmsAndTestFilterTheNamedOrganization() throws Exception {
        Path trustStore = Files.createTempFile("vcd-trust", ".p12");
        // Set before either program opens a connection; the file gets its content only once the
        // server is running.
        System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
        VcdStandInServer server = new VcdStandInServer(Runs.EXAMPLES.resolve("inventory.json"), 443, "vcloud-test.example");
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            server.start();
            server.writeTrustStore(trustStore, null);
            System.setOut(new PrintStream(out, true));
            com.galvarex.adapter3.vcloud.Test.main(new String[0]);
            String vms = out.toString();
            // Cleared so TestFilter's output is read on its own.
            out.reset();
            TestFilter.main(new String[0]);
            String orgs = out.toString();
            // Test must print the VM name, a vApp VM link on port 443 and its metadata key.
            assertTrue(vms.contains("web-01") && vms.contains("https://vcloud-test.example:443/api/vApp/vm-") && vms.contains("role"), vms);
            assertTrue(orgs.contains("Org-01"), orgs);
            // TestFilter's output names Org-01 and not Org-02.
            assertFalse(orgs.contains("Org-02"), orgs);
        } finally {
            System.setOut(console);
            server.stop();
        }
    }
}
