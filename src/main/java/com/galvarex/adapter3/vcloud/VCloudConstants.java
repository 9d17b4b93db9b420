/*
 * Gathers the adapter's fixed settings: where its conf and work folders live, the NSX kind names,
 * and the metric and property keys that collectors attach to their data. getConfFolderPath and
 * getWorkFolderPath both go through getAdapterHome. That method reads the vcloud.adapter.home
 * system property on every call, so changing the property at runtime moves any path built
 * afterwards. Kinds hands out copies of its names, and the MetricKey constants are built once when
 * the class loads and then shared by every collector.
 */
package com.galvarex.adapter3.vcloud;

import com.galvarex.alive.common.adapter3.MetricKey;

import java.io.File;

/**
 * Adapter-wide constants: where the adapter's files live, the NSX kinds looked up on the host,
 * and the metric and property keys the collectors report.
 */
public final class VCloudConstants {

    /** System property naming the adapter home (holds conf/ and work/); defaults to the working directory. */
    public static final String ADAPTER_HOME_PROPERTY = "vcloud.adapter.home";

    /** A fixed list of kind names. */
    public static final class Kinds {
        /**
         * Held as passed in; values is the only way out and returns a copy, so callers cannot
         * change a kind list.
         */
        private final String[] names;

        /**
         * Package-private, so only code in this package can define new kind lists.
         */
        Kinds(String... names) {
            this.names = names;
        }

        /**
         * clone gives a fresh array on each call, so after ADAPTER_KINDS.values()[0] = "x" only
         * the caller's copy has changed and the next call still returns {"NSX"}.
         */
        public String[] values() {
            return names.clone();
        }
    }

    /** Adapter kinds of the host resources whose endpoints the adapter reads (NSX managers). */
    public static final Kinds ADAPTER_KINDS = new Kinds("NSX");

    /** Their adapter-instance resource kinds. */
    public static final Kinds INSTANCE_RESOURCE_KINDS = new Kinds("NSXAdapter Instance");

    // Metric and property keys ("group|name"); the ones made with isProperty true are properties.
    public static final MetricKey METRIC_ADAPTER_AMQP_STATUS = new MetricKey("adapter", "amqp_status");
    /**
     * The adapter group mixes one numeric metric, amqp_status, with two properties, so a new key
     * in this group must pick the constructor form that matches how its value is reported.
     */
    public static final MetricKey METRIC_ADAPTER_PLUGIN_REGISTRATION_STATUS = new MetricKey(true, "adapter", "plugin_registration_status");
    public static final MetricKey METRIC_ADAPTER_VCD_PRODUCT_VERSION = new MetricKey(true, "adapter", "vcd_product_version");
    /**
     * SovereignCloudComplianceCollector writes these three on each pass: organizations and
     * sovereign_organizations are counts, and compliance is the sovereign share in percent, added
     * only when at least one organization exists.
     */
    public static final MetricKey METRIC_SOVEREIGN_CLOUD_ORGANIZATIONS = new MetricKey("sovereign_cloud", "organizations");
    public static final MetricKey METRIC_SOVEREIGN_CLOUD_SOVEREIGN_ORGANIZATIONS = new MetricKey("sovereign_cloud", "sovereign_organizations");
    public static final MetricKey METRIC_SOVEREIGN_CLOUD_COMPLIANCE = new MetricKey("sovereign_cloud", "compliance");
    /**
     * The performance group holds the timings of the collection phases; the group and name
     * strings, not the constant name, decide the reported key, for example
     * performance|total_collection_time.
     */
    public static final MetricKey METRIC_ADAPTER_PERFORMANCE_RESOURCE_COLLECTION_TIME = new MetricKey("performance", "resource_collection_time");
    public static final MetricKey METRIC_ADAPTER_PERFORMANCE_RELATIONSHIP_COLLECTION_TIME = new MetricKey("performance", "relationship_collection_time");
    public static final MetricKey METRIC_ADAPTER_PERFORMANCE_METRIC_COLLECTION_TIME = new MetricKey("performance", "metric_collection_time");
    public static final MetricKey METRIC_ADAPTER_PERFORMANCE_DATA_QUERY_TIME = new MetricKey("performance", "data_query_time");
    public static final MetricKey METRIC_ADAPTER_PERFORMANCE_RELATIONSHIPS_PROCESS_TIME = new MetricKey("performance", "relationships_process_time");
    public static final MetricKey METRIC_ADAPTER_PERFORMANCE_EVENTS_PROCESS_TIME = new MetricKey("performance", "events_process_time");
    public static final MetricKey METRIC_ADAPTER_PERFORMANCE_METRIC_PROCESS_TIME = new MetricKey("performance", "metric_process_time");
    public static final MetricKey METRIC_ADAPTER_PERFORMANCE_TOTAL_COLLECTION_TIME = new MetricKey("performance", "total_collection_time");
    /**
     * Both thread-pool sizes report under the configuration group, so their keys are
     * configuration|collection_thread_pool_size and
     * configuration|relationship_collection_thread_pool_size, whatever the constant names say.
     */
    public static final MetricKey METRIC_ADAPTER_PERFORMANCE_CONFIGURATION_COLLECTION_THREAD_POOL_SIZE = new MetricKey("configuration", "collection_thread_pool_size");
    public static final MetricKey METRIC_ADAPTER_CONFIGURATOIN_RELATIONSHIP_COLLECTION_THREAD_POOL_SIZE = new MetricKey("configuration", "relationship_collection_thread_pool_size");
    /**
     * None of the cpu keys passes true, so each is a numeric metric keyed cpu|allocation,
     * cpu|limit and so on.
     */
    public static final MetricKey METRIC_CPU_ALLOCATION = new MetricKey("cpu", "allocation");
    public static final MetricKey METRIC_CPU_LIMIT = new MetricKey("cpu", "limit");
    public static final MetricKey METRIC_CPU_OVERHEAD = new MetricKey("cpu", "overhead");
    public static final MetricKey METRIC_CPU_RESERVED = new MetricKey("cpu", "reserved");
    public static final MetricKey METRIC_CPU_SPEED = new MetricKey("cpu", "speed");
    public static final MetricKey METRIC_CPU_TOTAL = new MetricKey("cpu", "total");
    public static final MetricKey METRIC_CPU_USED = new MetricKey("cpu", "used");
    /**
     * The memory constants report under the shorter group "mem", so METRIC_MEMORY_USED has the key
     * mem|used.
     */
    public static final MetricKey METRIC_MEMORY_ALLOCATION = new MetricKey("mem", "allocation");
    public static final MetricKey METRIC_MEMORY_LIMIT = new MetricKey("mem", "limit");
    public static final MetricKey METRIC_MEMORY_OVERHEAD = new MetricKey("mem", "overhead");
    public static final MetricKey METRIC_MEMORY_RESERVED = new MetricKey("mem", "reserved");
    public static final MetricKey METRIC_MEMORY_TOTAL = new MetricKey("mem", "total");
    public static final MetricKey METRIC_MEMORY_USED = new MetricKey("mem", "used");
    /**
     * In the storage group only the two provisioning flags are properties; every other storage key
     * is numeric.
     */
    public static final MetricKey METRIC_STORAGE_ALLOCATION = new MetricKey("storage", "allocation");
    public static final MetricKey METRIC_STORAGE_IS_FAST_PROVISIONING = new MetricKey(true, "storage", "is_fast_provisioning");
    public static final MetricKey METRIC_STORAGE_IS_THIN_PROVISIONING = new MetricKey(true, "storage", "is_thin_provisioning");
    public static final MetricKey METRIC_STORAGE_LIMIT = new MetricKey("storage", "limit");
    public static final MetricKey METRIC_STORAGE_OVERHEAD = new MetricKey("storage", "overhead");
    public static final MetricKey METRIC_STORAGE_PROVISIONED = new MetricKey("storage", "provisioned");
    public static final MetricKey METRIC_STORAGE_REQUESTED = new MetricKey("storage", "requested");
    public static final MetricKey METRIC_STORAGE_TOTAL = new MetricKey("storage", "total");
    public static final MetricKey METRIC_STORAGE_USED = new MetricKey("storage", "used");
    public static final MetricKey METRIC_NETWORK_MAX_PROVISIONED = new MetricKey("network", "max_provisioned");
    public static final MetricKey METRIC_NETWORK_NUMBER_OF_IP_TOTAL = new MetricKey("network", "number_of_ip_total");
    public static final MetricKey METRIC_NETWORK_NUMBER_OF_IP_USED = new MetricKey("network", "number_of_ip_used");
    public static final MetricKey METRIC_NETWORK_USED = new MetricKey("network", "used");
    /**
     * Licensing validity is a property while the counts below it are metrics;
     * METRIC_LICENSING_VRAMS reports under licensing|vram, in the singular.
     */
    public static final MetricKey METRIC_LICENSING_ISVALID = new MetricKey(true, "licensing", "is_valid");
    public static final MetricKey METRIC_LICENSING_AVAILABLE_PHYSICAL_MEMORY = new MetricKey("licensing", "available_physical_memory");
    public static final MetricKey METRIC_LICENSING_PHYSICAL_MEMORY_USED = new MetricKey("licensing", "physical_memory_used");
    public static final MetricKey METRIC_LICENSING_PHYSICAL_SOCKET = new MetricKey("licensing", "physical_socket");
    public static final MetricKey METRIC_LICENSING_RUNNINGVMS = new MetricKey("licensing", "running_vms");
    public static final MetricKey METRIC_LICENSING_VCPUS = new MetricKey("licensing", "vcpus");
    public static final MetricKey METRIC_LICENSING_VRAMS = new MetricKey("licensing", "vram");
    /**
     * advanced_network_enabled is built as a metric, while gateway_status and ha_status in the
     * same summary group are properties.
     */
    public static final MetricKey METRIC_SUMMARY_ADVANCED_NETWORK_ENABLED = new MetricKey("summary", "advanced_network_enabled");
    public static final MetricKey METRIC_SUMMARY_GATEWAY_STATUS = new MetricKey(true, "summary", "gateway_status");
    public static final MetricKey METRIC_SUMMARY_HA_STATUS = new MetricKey(true, "summary", "ha_status");
    public static final MetricKey METRIC_SUMMARY_NUMBER_OF_EXTERNAL_NETWORKS = new MetricKey("summary", "number_of_external_networks");
    public static final MetricKey METRIC_SUMMARY_NUMBER_OF_NAT_IP_ADDRESSES = new MetricKey("summary", "number_of_nat_ip_addresses");
    public static final MetricKey METRIC_SUMMARY_NUMBER_OF_ORGVDC_NETWORKS = new MetricKey("summary", "number_of_orgvdc_networks");
    public static final MetricKey METRIC_SUMMARY_NUMBER_OF_USED_IP_ADDRESSES = new MetricKey("summary", "number_of_used_ip_addresses");
    public static final MetricKey METRIC_THERESHOLD_RED = new MetricKey("threshold", "red");
    public static final MetricKey METRIC_THERESHOLD_YELLOW = new MetricKey("threshold", "yellow");
    public static final MetricKey METRIC_TRANSFER_SHARE_FREE_PERCENT = new MetricKey("transfer", "share_free_percent");
    /**
     * The others group mixes properties and metrics; each constant's first argument decides which
     * it is, not its place in this list.
     */
    public static final MetricKey METRIC_DATASTORE_TYPE = new MetricKey(true, "others", "datastore_type");
    /**
     * Reports under others|number_of_provider_vdcs.
     */
    public static final MetricKey METRIC_NO_PROVIDER_VDC = new MetricKey("others", "number_of_provider_vdcs");
    /**
     * A property with the key others|owner, even though its name lacks the METRIC_ prefix.
     */
    public static final MetricKey PROPERY_OWNER = new MetricKey(true, "others", "owner");
    public static final MetricKey METRIC_OTHERS_ALLOCATION_MODEL = new MetricKey(true, "others", "allocation_model");
    public static final MetricKey METRIC_OTHERS_AVAILABLE = new MetricKey(true, "others", "available");
    /**
     * Built from the group alone, with the name appended by add, unlike its neighbours, which pass
     * group and name to the constructor.
     */
    public static final MetricKey METRIC_OTHERS_BUSY = new MetricKey(true, "others").add("busy");
    public static final MetricKey METRIC_OTHERS_CHAIN_LENGTH = new MetricKey("others", "chain_length");
    public static final MetricKey METRIC_OTHERS_DEFAULT = new MetricKey(true, "others", "default");
    public static final MetricKey METRIC_OTHERS_DEPLOYED_VM_QUOTA = new MetricKey("others", "deployed_vm_quota");
    /**
     * The lease appears twice: deployment_lease as a property and deployment_lease_in_seconds as a
     * numeric metric; storage_lease further down follows the same pairing.
     */
    public static final MetricKey METRIC_OTHERS_DEPLOYMENT_LEASE = new MetricKey(true, "others", "deployment_lease");
    public static final MetricKey METRIC_OTHERS_DEPLOYMENT_LEASE_IN_SECONDS = new MetricKey("others", "deployment_lease_in_seconds");
    public static final MetricKey METRIC_OTHERS_IS_DEPLOYED = new MetricKey(true, "others", "is_deployed");
    public static final MetricKey METRIC_OTHERS_IS_ENABLED = new MetricKey(true, "others", "is_enabled");
    public static final MetricKey METRIC_OTHERS_IS_EXPIRED = new MetricKey(true, "others", "is_expired");
    public static final MetricKey METRIC_OTHERS_LISTENER_STATE = new MetricKey(true, "others", "listener_state");
    public static final MetricKey METRIC_OTHERS_MEMORY_MB = new MetricKey("others", "memory_mb");
    public static final MetricKey METRIC_OTHERS_MIXED = new MetricKey("others", "mixed");
    /**
     * no_of_cpus and number_of_cpus, two lines down, are different strings, so they are two
     * separate keys.
     */
    public static final MetricKey METRIC_OTHERS_NO_OF_CPUS = new MetricKey("others", "no_of_cpus");
    public static final MetricKey METRIC_OTHERS_NUMBER_OF_CATALOGS = new MetricKey("others", "number_of_catalogs");
    public static final MetricKey METRIC_OTHERS_NUMBER_OF_CPUS = new MetricKey("others", "number_of_cpus");
    public static final MetricKey METRIC_OTHERS_NUMBER_OF_DATASTORES = new MetricKey("others", "number_of_datastores");
    public static final MetricKey METRIC_OTHERS_NUMBER_OF_DISKS = new MetricKey("others", "number_of_disks");
    public static final MetricKey METRIC_OTHERS_NUMBER_OF_GROUPS = new MetricKey("others", "number_of_groups");
    public static final MetricKey METRIC_OTHERS_NUMBER_OF_MEDIA = new MetricKey("others", "number_of_media");
    public static final MetricKey METRIC_OTHERS_NUMBER_OF_RESOURCE_POOLS = new MetricKey("others", "number_of_resource_pools");
    public static final MetricKey METRIC_OTHERS_NUMBER_OF_RUNNING_VMS = new MetricKey("others", "number_of_running_vms");
    public static final MetricKey METRIC_OTHERS_NUMBER_OF_STORAGE_PROFILES = new MetricKey("others", "number_of_storage_profiles");
    public static final MetricKey METRIC_OTHERS_NUMBER_OF_VAPPS = new MetricKey("others", "number_of_vapps");
    public static final MetricKey METRIC_OTHERS_NUMBER_OF_VAPP_TEMPLATES = new MetricKey("others", "number_of_vapp_templates");
    public static final MetricKey METRIC_OTHERS_NUMBER_OF_VDC = new MetricKey("others", "number_of_vdc");
    public static final MetricKey METRIC_OTHERS_NUMBER_OF_VMS = new MetricKey("others", "number_of_vms");
    /**
     * The power-state counts powered_off, powered_on and suspended are metrics, while ready and
     * status below are properties.
     */
    public static final MetricKey METRIC_OTHERS_POWEREDOFF = new MetricKey("others", "powered_off");
    public static final MetricKey METRIC_OTHERS_POWEREDON = new MetricKey("others", "powered_on");
    public static final MetricKey METRIC_OTHERS_READY = new MetricKey(true, "others", "ready");
    public static final MetricKey METRIC_OTHERS_STATUS = new MetricKey(true, "others", "status");
    public static final MetricKey METRIC_OTHERS_STORAGE_LEASE = new MetricKey(true, "others", "storage_lease");
    public static final MetricKey METRIC_OTHERS_STORAGE_LEASE_IN_SECONDS = new MetricKey("others", "storage_lease_in_seconds");
    public static final MetricKey METRIC_OTHERS_STORAGE_VM_QUOTA = new MetricKey("others", "storage_vm_quota");
    public static final MetricKey METRIC_OTHERS_SUPPORTED = new MetricKey(true, "others", "supported");
    public static final MetricKey METRIC_OTHERS_SUSPENDED = new MetricKey("others", "suspended");
    public static final MetricKey METRIC_OTHERS_TASK_STATUS = new MetricKey(true, "others", "task_status");
    public static final MetricKey METRIC_OTHERS_TYPE = new MetricKey(true, "others", "type");
    public static final MetricKey METRIC_OTHERS_VM_QUOTA = new MetricKey("others", "vm_quota");

    /**
     * Private and empty: the class only holds static members and cannot be instantiated.
     */
    private VCloudConstants() {
    }

    /** The adapter home, without a trailing separator. */
    public static String getAdapterHome() {
        // Read fresh on each call rather than cached; it is set on the JVM command line, for
        // example -Dvcloud.adapter.home=/opt/adapter.
        String home = System.getProperty(ADAPTER_HOME_PROPERTY);
        // An unset, empty or whitespace-only property falls back to the working directory, so "
        // " behaves like no property at all.
        if (home == null || home.trim().isEmpty()) {
            // user.dir is the JVM's working directory, which the JVM sets at startup.
            home = System.getProperty("user.dir");
        }
        // The chosen value is trimmed too, so " /opt/adapter/ " becomes "/opt/adapter/" before the
        // separator loop.
        home = home.trim();
        // Strips every trailing platform separator, so "/opt/adapter//" becomes "/opt/adapter";
        // the length check keeps a root of "/" from becoming empty. Only File.separator is
        // stripped, so on Windows a trailing "/" stays.
        while (home.length() > 1 && home.endsWith(File.separator)) {
            home = home.substring(0, home.length() - 1);
        }
        return home;
    }

    /** {@code <home>/conf/}, ending with a separator. */
    public static String getConfFolderPath() {
        // With home "/opt/adapter" this gives "/opt/adapter/conf/"; the trailing separator lets
        // callers append a file name directly.
        return getAdapterHome() + File.separator + "conf" + File.separator;
    }

    /** {@code <home>/work/}, ending with a separator. */
    public static String getWorkFolderPath() {
        // Built the same way as the conf path, for example "/opt/adapter/work/", and the home is
        // resolved again on each call.
        return getAdapterHome() + File.separator + "work" + File.separator;
    }
}
