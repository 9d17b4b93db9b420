/* Stand-in for the host platform's adapter SDK (not served): written from the adapter's calls. */
package com.galvarex.alive.common.adapter3;

import com.galvarex.alive.common.adapter3.DiscoveryResult.StateChangeEnum;
import com.galvarex.alive.common.adapter3.config.AdapterConfig;
import com.galvarex.alive.common.adapter3.config.ResourceConfig;
import com.galvarex.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.galvarex.alive.common.adapter3.describe.AdapterDescribe;
import com.galvarex.alive.common.adapter3.events.ExternalEvent;
import com.galvarex.alive.common.util.CommonConstants.ResourceStatusEnum;
import com.vmware.vrops.logging.AdapterLoggerFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of an adapter: keeps what the host gives it (instance resource and config, the monitored and stopped
 * resources, the result of the current collect cycle, logger factory, TLS trust) and the host-side entry points
 * (hostDescribe, hostConfigure, hostDiscover, hostCollect) that drive the adapter's lifecycle methods.
 */
public abstract class AdapterBase {
    protected final AdapterLoggerFactory adapterLoggerFactory = new AdapterLoggerFactory();
    protected final AdapterCache adapterCache = new AdapterCache();
    protected volatile CollectResult collectResult = new CollectResult(null);

    private final Integer instanceId;
    private AdapterDescribe describe;
    private final Set<String> addedResourceKinds = ConcurrentHashMap.newKeySet();
    private CollectResult lastResult;
    private X509TrustManager trustManager;
    private SSLSocketFactory socketFactory;

    /** instanceId: the instance resource id to use until the host configures the instance. */
    public AdapterBase(String instanceName, Integer instanceId) {
        this.instanceId = instanceId;
    }

    // Lifecycle, called by the host.

    public abstract AdapterDescribe onDescribe();

    public abstract void onConfigure(ResourceStatus resStatus, ResourceConfig adapterInstResource);

    public abstract boolean onTest(TestParam testParam);

    public abstract DiscoveryResult onDiscover(DiscoveryParam discParam);

    public abstract void onCollect(ResourceConfig adapterInstResource, Collection<ResourceConfig> monitoringResources);

    public abstract void onStopCollection();

    public void onDiscard() {
    }

    public boolean isResourceRenameAllowed() {
        return false;
    }

    /** Whether the host may take a new name the adapter reports for an existing resource. */
    public boolean isResourceRenameAllowed(ResourceKey resourceKey) {
        return isResourceRenameAllowed();
    }

    // For the adapter.

    public AdapterLoggerFactory getAdapterLoggerFactory() {
        return adapterLoggerFactory;
    }

    public AdapterConfig getAdapterConfig() {
        return adapterCache.getAdapterConfig();
    }

    public ResourceConfig getAdapterInstResource() {
        AdapterConfig config = adapterCache.getAdapterConfig();
        return config == null ? null : config.getAdapterInstResource();
    }

    public int getAdapterInstResourceId() {
        ResourceConfig instance = getAdapterInstResource();
        if (instance != null) {
            return instance.getResourceId();
        }
        return instanceId == null ? 0 : instanceId;
    }

    /** The adapter kind of the instance resource. */
    public String getAdapterKind() {
        ResourceConfig instance = getAdapterInstResource();
        return instance == null ? null : instance.getResourceKey().getAdapterKind();
    }

    /**
     * The monitored resource with this key, or null. Identifiers of the given key that are not part of
     * uniqueness are taken over into the cached resource's key.
     */
    public ResourceConfig getMonitoringResource(ResourceKey key) {
        ResourceConfig resource = key == null ? null : adapterCache.findMonitored(key);
        if (resource != null && resource.getResourceKey() != key) {
            for (ResourceIdentifierConfig identifier : key.getIdentifiers()) {
                if (!identifier.isPartOfUniqueness()) {
                    resource.getResourceKey().addOrUpdateIdentifier(identifier);
                }
            }
        }
        return resource;
    }

    /** True when the host neither monitors nor has stopped a resource with this key. */
    public boolean isNewResource(ResourceKey key) {
        return adapterCache.findMonitored(key) == null && adapterCache.findStopped(key) == null;
    }

    /** True when the kind is neither in the describe nor added by the adapter before. */
    public boolean isNewResourceKind(String resourceKind) {
        if (describe != null && describe.getResourceKind(resourceKind) != null) {
            return false;
        }
        if (addedResourceKinds.contains(resourceKind)) {
            return false;
        }
        return collectResult.getResourceKinds().stream().noneMatch(k -> resourceKind.equals(k.describe().getKey()));
    }

    /** False for stopped resources. */
    public boolean shouldCollect(ResourceKey key, MetricKey metricKey) {
        return adapterCache.findStopped(key) == null;
    }

    /** Adds a metric or property of a monitored resource to this cycle's result; false if not taken. */
    public boolean addMetricData(ResourceConfig resource, MetricData metricData) {
        if (!isMonitored(resource) || metricData == null || metricData.getMetricKey() == null) {
            return false;
        }
        collectResult.addData(resource, metricData);
        return true;
    }

    /** Adds an event on a monitored resource to this cycle's result; false if not taken. */
    public boolean addEvent(ResourceConfig resource, ExternalEvent event) {
        if (!isMonitored(resource) || event == null) {
            return false;
        }
        collectResult.addEvent(resource, event);
        return true;
    }

    private boolean isMonitored(ResourceConfig resource) {
        return resource != null && adapterCache.findMonitored(resource.getResourceKey()) != null;
    }

    public void setResourceStatus(ResourceConfig resource, ResourceStatusEnum status) {
        setResourceStatus(resource, null, status);
    }

    public void setResourceStatus(ResourceConfig resource, String message, ResourceStatusEnum status) {
        if (resource != null) {
            collectResult.getAdapterStatus().statusOf(resource).set(status, message, System.currentTimeMillis());
        }
    }

    public void setResourceDown(ResourceConfig resource) {
        setResourceStatus(resource, null, ResourceStatusEnum.RESOURCE_STATUS_DOWN);
    }

    public void setResourceError(ResourceConfig resource, long time, String message) {
        if (resource != null) {
            collectResult.getAdapterStatus().statusOf(resource).set(ResourceStatusEnum.RESOURCE_STATUS_ERROR,
                    message, time);
        }
    }

    public void changeResourceState(ResourceConfig resource, StateChangeEnum state) {
        if (resource != null) {
            collectResult.changeState(resource, state);
        }
    }

    /** Trust manager over the JVM's default trust store (javax.net.ssl.trustStore when set). */
    public synchronized X509TrustManager getAdapterTrustManager() {
        if (trustManager == null) {
            try {
                TrustManagerFactory factory =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                for (TrustManager tm : factory.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        trustManager = (X509TrustManager) tm;
                        break;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("No default trust manager", e);
            }
        }
        return trustManager;
    }

    /** TLS socket factory over the adapter trust manager. */
    public synchronized SSLSocketFactory getSocketFactory() {
        if (socketFactory == null) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[] {getAdapterTrustManager()}, null);
                socketFactory = context.getSocketFactory();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("No TLS context", e);
            }
        }
        return socketFactory;
    }

    /** Checks the host name against the server certificate's names. */
    public HostnameVerifier getVerifier() {
        return new DefaultHostnameVerifier();
    }

    // Host-side entry points.

    /** Calls onDescribe and keeps the describe (for isNewResourceKind). */
    public AdapterDescribe hostDescribe() {
        describe = onDescribe();
        return describe;
    }

    /**
     * Sets the instance config (the instance resource becomes monitored) and calls onConfigure.
     * Returns the status handed to onConfigure.
     */
    public ResourceStatus hostConfigure(AdapterConfig config) {
        adapterCache.setAdapterConfig(config);
        adapterCache.setResources(withInstance(adapterCache.getMonitoringResources()),
                adapterCache.getStoppedResources());
        ResourceConfig instance = config.getAdapterInstResource();
        ResourceStatus status = new ResourceStatus(instance.getResourceKey());
        onConfigure(status, instance);
        return status;
    }

    /** Calls onDiscover for the configured instance, with a fresh collect result for the adapter to use. */
    public DiscoveryResult hostDiscover() {
        collectResult = new CollectResult(getAdapterInstResource());
        return onDiscover(new DiscoveryParam(adapterCache.getAdapterConfig()));
    }

    /**
     * One collect cycle over these monitored and stopped resources (the instance resource is always monitored):
     * a fresh collect result, onCollect, then the properties reported are kept in the resources' property data
     * (an empty string value removes the property). Returns the cycle's result.
     */
    public CollectResult hostCollect(Collection<ResourceConfig> monitored, Collection<ResourceConfig> stopped) {
        adapterCache.setResources(withInstance(monitored), stopped);
        ResourceConfig instance = getAdapterInstResource();
        CollectResult result = new CollectResult(instance);
        collectResult = result;
        onCollect(instance, adapterCache.getMonitoringResources());
        result.getResourceData().forEach((resource, data) -> {
            for (MetricData md : data) {
                if (md.getMetricKey().isProperty()) {
                    if ("".equals(md.getStringValue())) {
                        resource.getPropertyData().remove(md.getMetricKey());
                    } else {
                        resource.getPropertyData().put(md.getMetricKey(), md);
                    }
                }
            }
        });
        result.getResourceKinds().forEach(k -> addedResourceKinds.add(k.describe().getKey()));
        lastResult = result;
        return result;
    }

    /**
     * The next collect cycle: the resources monitored so far plus those the previous cycle reported as new
     * (new resources and the discovery result's resources), which the host takes on with fresh ids.
     */
    public CollectResult hostCollect() {
        List<ResourceConfig> monitored = new ArrayList<>(adapterCache.getMonitoringResources());
        if (lastResult != null) {
            List<ResourceKey> found = new ArrayList<>(lastResult.getNewResources());
            DiscoveryResult discovered = lastResult.getDiscoveryResult(false);
            if (discovered != null) {
                discovered.getResources().forEach(r -> found.add(r.getResourceKey()));
            }
            int nextId = nextResourceId();
            for (ResourceKey key : found) {
                if (isNewResource(key) && AdapterCache.find(monitored, key) == null) {
                    monitored.add(new ResourceConfig(nextId++, key, null));
                }
            }
        }
        return hostCollect(monitored, adapterCache.getStoppedResources());
    }

    private int nextResourceId() {
        int max = getAdapterInstResourceId();
        for (ResourceConfig resource : adapterCache.getMonitoringResources()) {
            max = Math.max(max, resource.getResourceId());
        }
        for (ResourceConfig resource : adapterCache.getStoppedResources()) {
            max = Math.max(max, resource.getResourceId());
        }
        return max + 1;
    }

    private List<ResourceConfig> withInstance(Collection<ResourceConfig> monitored) {
        List<ResourceConfig> all = new ArrayList<>(monitored);
        ResourceConfig instance = getAdapterInstResource();
        if (instance != null && AdapterCache.find(all, instance.getResourceKey()) == null) {
            all.add(0, instance);
        }
        return all;
    }
}
