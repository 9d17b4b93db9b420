/*
 * Reads adapter settings from vcloud.properties in the configuration folder and exposes each one
 * as a typed getter with a default. The configuration and its reloading strategy are static and
 * shared by the single instance, so load must run before the getters are relied on. Until then the
 * configuration is empty and each getter returns its default. After loading, the file is watched
 * for changes, so later edits reach the getters without a restart.
 */
package com.galvarex.adapter3.vcloud.properties;

import com.galvarex.adapter3.vcloud.VCloudConstants;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;

public class VCloudProperties {

    /**
     * Shared by all getters; it stays empty until load sets its file name and reads it.
     */
    private final static PropertiesConfiguration props = new PropertiesConfiguration();
    private final static FileChangedReloadingStrategy strategy = new FileChangedReloadingStrategy();
    private final static VCloudProperties INSTANCE = new VCloudProperties();

    public static VCloudProperties getInstance() {
        return INSTANCE;
    }

    public static void load() {
        // The file name is appended without a separator, so the folder path must already end with
        // one.
        final String propFile = VCloudConstants.getConfFolderPath() + "vcloud.properties";

        props.setFileName(propFile);
        try {
            props.load();
        } catch (final ConfigurationException e) {
            // Wrapping the checked exception in an unchecked one lets callers skip a throws
            // clause, and the message names the path that failed.
            throw new IllegalArgumentException("Unable to load Properties from " + propFile, e);
        }

        // At 60000 ms, the file's modification time is checked at most once a minute, on a
        // property read; the strategy is attached only after the first load succeeds.
        strategy.setRefreshDelay(60000);
        props.setReloadingStrategy(strategy);
    }

    public Boolean isRunInFakeMode() {
        return props.getBoolean("RUN_IN_FAKE_MODE", false);
    }

    public Boolean isRunInTestMode() {
        return props.getBoolean("RUN_IN_TEST_MODE", false);
    }

    public Boolean isUseCertificates() {
        return props.getBoolean("USE_CERTIFICATES", false);
    }

    public int minBackIntimeForFirstEventProcessing() {
        // Returns 60 when the key is absent; a value that cannot be parsed as an int makes the
        // library throw instead of falling back to the default.
        return props.getInt("MIN_BACK_INTIME_FOR_FIRST_EVENT_PROCESSING", 60);
    }

    public Boolean isAlertsEnabled() {
        return props.getBoolean("PROCESS_ALERTS", false);
    }

    public Boolean isPVDCAlertsEnabled() {
        return props.getBoolean("ENABLE_PVDC_ALERTS", false);
    }

    public Boolean isVDCAlertsEnabled() {
        return props.getBoolean("ENABLE_VDC_ALERTS", false);
    }

    public Boolean isDatastoreAlertsEnabled() {
        return props.getBoolean("ENABLE_DATASTORE_ALERTS", false);
    }

    public Boolean isVAPPAlertsEnabled() {
        return props.getBoolean("ENABLE_VAPP_ALERTS", false);
    }

    public Boolean isNETWORKAlertsEnabled() {
        return props.getBoolean("ENABLE_NETWORK_ALERTS", false);
    }

    public Boolean isHOSTAlertsEnabled() {
        return props.getBoolean("ENABLE_HOST_ALERTS", false);
    }

    public int getConfiguredAlertCancelCycle() {
        return props.getInt("DEFAULT_ALERT_AUTO_CANCEL_CYCLES", 3);
    }

    public Boolean isProviderSTORAGEPROFILEAlertsEnabled() {
        return props.getBoolean("ENABLE_PROVIDER_STORAGE_PROFILE_ALERTS", false);
    }

    public Boolean isvDCSTORAGEPROFILEAlertsEnabled() {
        return props.getBoolean("ENABLE_VDC_STORAGE_PROFILE_ALERTS", false);
    }

    public int getResourceCollectThreadPoolSize() {
        return props.getInt("RESOURCE_COLLECT_THREAD_POOL_SIZE", 10);
    }

    public int getRelationshipCollectThreadPoolSize() {
        return props.getInt("RELATIONSHIP_COLLECT_THREAD_POOL_SIZE", 10);
    }

    public int getMetricCollectThreadPoolSize() {
        return props.getInt("METRICS_COLLECT_THREAD_POOL_SIZE", 10);
    }

    public int getClientRequestTimeoutInMilliseconds() {
        // The default of 300000 ms is five minutes; the relationship and metric collection
        // timeouts below default to 60000 ms, one minute.
        return props.getInt("CLIENT_REQUEST_TIMEOUT_IN_MS", 300000);
    }

    public int getClientRequestPageSize() {
        return props.getInt("CLIENT_REQUEST_PAGE_SIZE", 25);
    }

    public boolean isAppendUUIDToVMName() {
        return props.getBoolean("APPEND_UUID_TO_VM_NAME", false);
    }

    public int getResourceCollectionTimeoutInMilliseconds() {
        return props.getInt("RESOURCE_COLLECTION_TIMEOUT_IN_MS", 300000);
    }

    public int getRelationshipCollectionTimeoutInMilliseconds() {
        return props.getInt("RELATIONSHIP_COLLECTION_TIMEOUT_IN_MS", 60000);
    }

    public int getMetricCollectionTimeoutInMilliseconds() {
        return props.getInt("METRIC_COLLECTION_TIMEOUT_IN_MS", 60000);
    }

    public boolean isRouterLinkOnly() {
        return props.getBoolean("ROUTER_LINK_ONLY", false);
    }

    public boolean resetRelationships() {
        // Unlike every other flag here, this one defaults to true when the key is missing.
        return props.getBoolean("RESET_RELATIONSHIPS", true);
    }
}
