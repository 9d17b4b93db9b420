/* Stand-in for the host platform's REST client (not served): the client of the host's REST API, answering from
   {@link HostRegistry} in-process. Every call checks the session against the registry's users. */
package com.vmware.ops.api.client;

import java.util.UUID;
import java.util.function.Supplier;

import com.vmware.ops.api.client.controllers.ResourcesClient;
import com.vmware.ops.api.model.auth.AuthToken;
import com.vmware.ops.api.model.auth.UsernamePassword;
import com.vmware.ops.api.model.credential.CredentialInstance;

public final class Client {

    private final ClientConfig config;
    /** The token of the current session, or null. */
    private String token;

    private Client(ClientConfig config) {
        this.config = config;
        this.token = config.token;
    }

    public static Client newClient(ClientConfig config) {
        return new Client(config);
    }

    public ResourcesClient resourcesClient() {
        return new ResourcesClient(this);
    }

    public UserAndAuthManagementClient userAndAuthManagementClient() {
        return new UserAndAuthManagementClient();
    }

    public CredentialsClient credentialsClient() {
        return new CredentialsClient();
    }

    public DeploymentInternalClient deploymentInternalClient() {
        checkInternalApis();
        return new DeploymentInternalClient();
    }

    /**
     * Stand-in: makes sure the client has a live session, logging in with the configured user
     * (tokenAuth supplier) when it has none; a client configured with a bare token fails once that
     * token is released or expired.
     */
    public synchronized void checkSession() {
        if (HostRegistry.isLive(token)) {
            return;
        }
        if (config.credentials == null) {
            throw new SecurityException("401 Unauthorized: no live token (none given, released or expired)");
        }
        token = HostRegistry.acquireToken(config.credentials.get()).getToken();
    }

    /** Stand-in: internal APIs answer only clients configured with useInternalApis(true). */
    public void checkInternalApis() {
        if (!config.useInternalApis) {
            throw new IllegalStateException("internal API called by a client without useInternalApis(true)");
        }
    }

    /** Login and logout. */
    public final class UserAndAuthManagementClient {

        /** Checks the user against the host's users and issues a token (this client's session is unchanged). */
        public AuthToken acquireToken(UsernamePassword credentials) {
            return HostRegistry.acquireToken(credentials);
        }

        /** Ends this client's session. */
        public void releaseToken() {
            synchronized (Client.this) {
                if (token != null) {
                    HostRegistry.releaseToken(token);
                    token = null;
                }
            }
        }
    }

    /** Credential instances. */
    public final class CredentialsClient {

        public CredentialInstance getCredential(UUID id) {
            checkSession();
            return HostRegistry.getCredential(id);
        }
    }

    /** Internal API: the host's deployment. */
    public final class DeploymentInternalClient {

        public ClusterInfo getClusterInfo() {
            checkSession();
            return new ClusterInfo(HostRegistry.getClusterId());
        }
    }

    /** The host's cluster. */
    public static final class ClusterInfo {

        private final String clusterId;

        ClusterInfo(String clusterId) {
            this.clusterId = clusterId;
        }

        public String getClusterId() {
            return clusterId;
        }
    }

    /**
     * How to log in to the host. No transport is involved, so the address, TLS, format and version
     * settings (serverUrl, verify, useClusterTruststore, ignoreHostName, useJson,
     * allowClientToCommunicateWithOlderServers) are accepted but change nothing.
     */
    public static final class ClientConfig {

        private final Supplier<UsernamePassword> credentials;
        private final String token;
        private final boolean useInternalApis;

        private ClientConfig(Builder builder) {
            credentials = builder.credentials;
            token = builder.token;
            useInternalApis = builder.useInternalApis;
        }

        public static Builder builder() {
            return new Builder();
        }

        public Client newClient() {
            return new Client(this);
        }

        public static final class Builder {

            private Supplier<UsernamePassword> credentials;
            private String token;
            private boolean useInternalApis;

            public Builder verify(String verify) {
                return this;
            }

            public Builder useClusterTruststore(boolean useClusterTruststore) {
                return this;
            }

            public Builder ignoreHostName(boolean ignoreHostName) {
                return this;
            }

            public Builder useJson() {
                return this;
            }

            public Builder allowClientToCommunicateWithOlderServers(boolean allow) {
                return this;
            }

            public Builder serverUrl(String serverUrl) {
                return this;
            }

            /** Logs in with these credentials whenever the client has no live session. */
            public Builder tokenAuth(Supplier<UsernamePassword> credentials) {
                this.credentials = credentials;
                this.token = null;
                return this;
            }

            /** Uses a token from {@link UserAndAuthManagementClient#acquireToken}. */
            public Builder tokenAuth(String token) {
                this.token = token;
                this.credentials = null;
                return this;
            }

            public Builder useInternalApis(boolean useInternalApis) {
                this.useInternalApis = useInternalApis;
                return this;
            }

            public ClientConfig build() {
                return new ClientConfig(this);
            }
        }
    }
}
