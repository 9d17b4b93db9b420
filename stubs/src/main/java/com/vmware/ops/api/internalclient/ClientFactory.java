/* Stand-in for the host platform's REST client (not served): makes clients of the host's internal API. */
package com.vmware.ops.api.internalclient;

import com.vmware.ops.api.client.Client;
import com.vmware.ops.api.internalclient.controllers.ResourceClient;

public final class ClientFactory {

    private ClientFactory() {
    }

    /** The config must have useInternalApis(true). */
    public static InternalClient newClient(Client.ClientConfig config) {
        Client client = Client.newClient(config);
        client.checkInternalApis();
        return new InternalClient(client);
    }

    /** A client of the internal API. */
    public static final class InternalClient {

        private final Client client;

        InternalClient(Client client) {
            this.client = client;
        }

        public ResourceClient resourceClient() {
            return new ResourceClient(client);
        }
    }
}
