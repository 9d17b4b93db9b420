/* Stand-in for the host platform's adapter SDK (not served): written from the adapter's calls. */
package com.galvarex.alive.common.vcd;

/** Register the host's UI plugin (a zip) in cloud director, with the external endpoints it proxies to. */
public class VcdRegistrationRequest extends VcdCommunicationRequest {
    private final byte[] vropsPlugin;
    private final boolean force;
    private final VcdProxyRegistrationConfiguration proxyRegistrationConfiguration;

    public VcdRegistrationRequest(String vcdUserName, String vcdPassword, byte[] vropsPlugin, boolean force,
            VcdProxyRegistrationConfiguration proxyRegistrationConfiguration) {
        super(RequestType.REGISTER, vcdUserName, vcdPassword);
        this.vropsPlugin = vropsPlugin;
        this.force = force;
        this.proxyRegistrationConfiguration = proxyRegistrationConfiguration;
    }

    /** The plugin zip's bytes. */
    public byte[] getVropsPlugin() {
        return vropsPlugin;
    }

    /** Replace a plugin that is already registered. */
    public boolean isForce() {
        return force;
    }

    /** May be null. */
    public VcdProxyRegistrationConfiguration getProxyRegistrationConfiguration() {
        return proxyRegistrationConfiguration;
    }
}
