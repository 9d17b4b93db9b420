/* Stand-in for the host platform's adapter SDK (not served): written from the adapter's calls. */
package com.galvarex.alive.common.vcd;

/** Implemented by an adapter that handles the host's cloud-director UI-plugin requests. */
public interface VcdCommunication {

    VcdCommunicationResponse handleVcdCommunication(VcdCommunicationRequest request);
}
