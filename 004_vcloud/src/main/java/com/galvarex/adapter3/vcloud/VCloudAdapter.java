/*
 * Runs one vCloud Director adapter instance through its configure, test, discover and collect
 * cycles. onConfigure turns the instance's identifiers and credentials into an AdapterInfo. Each
 * onCollect then builds fresh thread pools, clears the per-cycle maps and logs in. It submits
 * resource collectors in dependency order and waits for them, runs relationship and event
 * processing on single-thread executors while metrics are processed, then posts adapter-level
 * metrics and resets the interval flags. Collectors get this object and share its concurrent maps,
 * sets and task queues, so the maps must be cleared before tasks start and read only after the
 * queues are drained.
 */
package com.galvarex.adapter3.vcloud;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.galvarex.adapter3.vcloud.collector.metrics.async.IAsyncMetricDataCollector;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceCollectorTask;
import com.galvarex.adapter3.vcloud.collector.resource.admin.ALPApplicationResourceCollector;
import com.galvarex.adapter3.vcloud.collector.resource.admin.CSEResourceCollector;
import com.galvarex.adapter3.vcloud.collector.resource.admin.CatalogResourceCollector;
import com.galvarex.adapter3.vcloud.collector.resource.admin.CloudCellResourceCollector;
import com.galvarex.adapter3.vcloud.collector.resource.admin.DatastoreResourceCollector;
import com.galvarex.adapter3.vcloud.collector.resource.admin.EdgeGateWayResourceCollector;
import com.galvarex.adapter3.vcloud.collector.resource.admin.ExternalNetworkResourceCollector;
import com.galvarex.adapter3.vcloud.collector.resource.admin.HostResourceCollector;
import com.galvarex.adapter3.vcloud.collector.resource.admin.K8PolicyResourceCollector;
import com.galvarex.adapter3.vcloud.collector.resource.admin.LicensingResourceCollector;
import com.galvarex.adapter3.vcloud.collector.resource.admin.MediaResourceCollector;
import com.galvarex.adapter3.vcloud.collector.resource.admin.NetworkPoolResourceCollector;
import com.galvarex.adapter3.vcloud.collector.resource.admin.OrgVdcIndependentDiskResourceCollector;
import com.galvarex.adapter3.vcloud.collector.resource.admin.OrgVdcNetworkResourceCollector;
import com.galvarex.adapter3.vcloud.collector.resource.admin.OrgVdcStorageProfileResourceCollector;
import com.galvarex.adapter3.vcloud.collector.resource.admin.OrganizationResourceCollector;
import com.galvarex.adapter3.vcloud.collector.resource.admin.OrganizationVDCResourceCollector;
import com.galvarex.adapter3.vcloud.collector.resource.admin.OrganizationVdcResourcePoolRelationResourceCollector;
import com.galvarex.adapter3.vcloud.collector.resource.admin.PVdcStrorageProfileResourceCollector;
import com.galvarex.adapter3.vcloud.collector.resource.admin.ProviderVDCResourceCollector;
import com.galvarex.adapter3.vcloud.collector.resource.admin.ProviderVdcDatastoreRelationshipResourceCollector;
import com.galvarex.adapter3.vcloud.collector.resource.admin.ProviderVdcResourcePoolRelationResourceCollector;
import com.galvarex.adapter3.vcloud.collector.resource.admin.SizingPolicyResourceCollector;
import com.galvarex.adapter3.vcloud.collector.resource.admin.SovereignCloudComplianceCollector;
import com.galvarex.adapter3.vcloud.collector.resource.admin.VAppResourceCollector;
import com.galvarex.adapter3.vcloud.collector.resource.admin.VAppTemplateResourceCollector;
import com.galvarex.adapter3.vcloud.collector.resource.admin.VCenterResourceCollector;
import com.galvarex.adapter3.vcloud.collector.resource.admin.VappNetworkResourceCollector;
import com.galvarex.adapter3.vcloud.collector.resource.admin.VirtualMachineResourceCollector;
import com.galvarex.adapter3.vcloud.collector.resource.tenant.CatalogTenantResourceCollector;
import com.galvarex.adapter3.vcloud.collector.resource.tenant.MediaTenantResourceCollector;
import com.galvarex.adapter3.vcloud.collector.resource.tenant.OrgVdcStorageProfileTenantResourceCollector;
import com.galvarex.adapter3.vcloud.collector.resource.tenant.OrganizationTenantResourceCollector;
import com.galvarex.adapter3.vcloud.collector.resource.tenant.OrganizationVDCTenantResourceCollector;
import com.galvarex.adapter3.vcloud.collector.resource.tenant.SizingPolicyTenantResourceCollector;
import com.galvarex.adapter3.vcloud.collector.resource.tenant.VAppTemplateTenantResourceCollector;
import com.galvarex.adapter3.vcloud.collector.resource.tenant.VAppTenantResourceCollector;
import com.galvarex.adapter3.vcloud.collector.resource.tenant.VappNetworkTenantResourceCollector;
import com.galvarex.adapter3.vcloud.collector.resource.tenant.VirtualMachineTenantResourceCollector;
import com.galvarex.adapter3.vcloud.exceptions.VCloudAdapterException;
import com.galvarex.adapter3.vcloud.model.nsx.endpoint.Endpoint;
import com.galvarex.adapter3.vcloud.model.nsx.endpoint.EndpointType;
import com.galvarex.adapter3.vcloud.model.nsx.endpoint.NSXEndPoint;
import com.galvarex.adapter3.vcloud.plugin.VCloudPluginClient;
import com.galvarex.adapter3.vcloud.plugin.VCloudPluginRegistrationManager;
import com.galvarex.adapter3.vcloud.plugin.model.BasePluginDetail;
import com.galvarex.adapter3.vcloud.properties.InstanceProperties;
import com.galvarex.adapter3.vcloud.properties.PluginConfigProperties;
import com.galvarex.adapter3.vcloud.properties.VCloudProperties;
import com.galvarex.adapter3.vcloud.sdk.VCloudException;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.adapter3.vcloud.utils.VRopsSuiteApiUtil;
import com.galvarex.adapter3.vcloud.vmentity.IEntity;
import com.galvarex.adapter3.vcloud.vmentity.VMEntity;
import com.galvarex.alive.common.adapter3.AdapterBase;
import com.galvarex.alive.common.adapter3.DiscoveryParam;
import com.galvarex.alive.common.adapter3.DiscoveryResult;
import com.galvarex.alive.common.adapter3.DiscoveryResult.StateChangeEnum;
import com.galvarex.alive.common.adapter3.IdentifierCredentialProperties;
import com.galvarex.alive.common.adapter3.Logger;
import com.galvarex.alive.common.adapter3.MetricData;
import com.galvarex.alive.common.adapter3.MetricData.MetricDataList;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.adapter3.Relationships;
import com.galvarex.alive.common.adapter3.ResourceKey;
import com.galvarex.alive.common.adapter3.ResourceStatus;
import com.galvarex.alive.common.adapter3.TestParam;
import com.galvarex.alive.common.adapter3.config.AdapterConfig;
import com.galvarex.alive.common.adapter3.config.AdapterCredentialConfig;
import com.galvarex.alive.common.adapter3.config.CredentialConfig;
import com.galvarex.alive.common.adapter3.config.ResourceConfig;
import com.galvarex.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.galvarex.alive.common.adapter3.describe.AdapterDescribe;
import com.galvarex.alive.common.util.CommonConstants;
import com.galvarex.alive.common.vcd.VcdCommunication;
import com.galvarex.alive.common.vcd.VcdCommunicationRequest;
import com.galvarex.alive.common.vcd.VcdCommunicationResponse;
import com.galvarex.alive.common.vcd.VcdExceptionTypes;
import com.galvarex.alive.common.vcd.VcdSessionValidationRequest;
import com.galvarex.alive.common.vcd.VcdSessionValidationResponse;
import com.galvarex.alive.common.vcd.VcdUserSessionDetails;
import com.galvarex.alive.common.vcd.VcdUserSessionDetails.NameAndId;
import com.vmware.cxfrestclient.CxfClientSecurityContext;
import com.vmware.ops.api.client.Client;
import com.vmware.ops.api.client.Client.ClientConfig;
import com.vmware.ops.api.model.auth.UsernamePassword;
import com.vmware.ops.api.model.common.NameValuePair;
import com.vmware.ops.api.model.credential.CredentialInstance;
import com.vmware.ops.api.model.resource.ResourceDataCollectionStatus;
import com.vmware.ops.api.model.resource.ResourceDto;
import com.vmware.ops.api.model.resource.ResourceIdentifier;
import com.vmware.ops.api.model.resource.ResourceState;
import com.vmware.ops.api.model.resource.ResourceStatusState;
import com.vmware.vcloud.api.rest.client.ClientCredentials;
import com.vmware.vcloud.api.rest.client.VcdBasicLoginCredentials;
import com.vmware.vcloud.api.rest.client.VcdClient;
import com.vmware.vcloud.api.rest.client.VcdClient.WireFormat;
import com.vmware.vcloud.api.rest.client.VcdClientImpl;
import com.vmware.vcloud.api.rest.client.VcdErrorException;
import com.vmware.vcloud.api.rest.client.VcdUtils;
import com.vmware.vcloud.api.rest.constants.RelationType;
import com.vmware.vcloud.api.rest.schema_v1_5.LinkType;
import com.vmware.vcloud.api.rest.schema_v1_5.extension.AmqpSettingsTestType;
import com.vmware.vcloud.api.rest.schema_v1_5.extension.AmqpSettingsType;
import com.vmware.vcloud.api.rest.version.ApiVersion;
import com.vmware.vcloud.rest.openapi.model.Session;
import com.vmware.vcloud.rest.openapi.model.UiPluginMetadataResponse;
import com.vmware.vcops.common.l10n.LocalizedMsg;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpException;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.springframework.util.StringUtils;

/**
 * Adapter to connect to vCloud and collect resources,metrics and events.
 */
public class VCloudAdapter extends AdapterBase implements VcdCommunication {
    private final Logger logger;

    /**
     * Per-instance settings built by getAdapterInfo(ResourceConfig). The initializers here apply
     * only where that method and updateCollectionSettings leave a field unassigned, and several
     * differ from the defaults passed there. For example, hostCollectionEnabled starts true here
     * but becomes false when ENABLE_HOST_COLLECTION is absent, and
     * orgVDCSizingPolicyCollectionEnabled behaves the same way. The interval fields are minutes,
     * because prepareForCollection adds them with Calendar.MINUTE.
     */
    public static class AdapterInfo {
        public String vCloudHost = "";
        public String username = "";
        public String password = "";
        public String amqpPassword = "";
        public boolean isAutoDiscoverySupported = true;
        public String pvdcFilterList = "";
        public String orgFilterList = "";
        public boolean isSsoLogin = false;
        public String ssoUrl = "";
        public boolean isTenantCredential = false;
        /**
         * System marks the provider organization. login requires it for VCLOUDCRED and rejects it
         * for VCLOUDCREDTEN, and getAdapterInfo treats SSO_CRED with any other organization as a
         * tenant credential.
         */
        public String organization = "System";
        public boolean providerVDCCollectionEnabled = true;
        public boolean cloudCellCollectionEnabled = true;
        public boolean vcenterCollectionEnabled = true;
        public boolean providerVDCStoragePolicyCollectionEnabled = true;
        public boolean orgCollectionEnabled = true;
        public boolean catalogCollectionEnabled = true;
        public boolean vAppTemplatesCollectionEnabled = true;
        public boolean mediaCollectionEnabled = true;
        public boolean orgVDCCollectionEnabled = true;
        public boolean orgVDCStoragePolicyCollectionEnabled = true;
        public boolean orgVDCSizingPolicyCollectionEnabled = true;
        public boolean orgVDCIndependentDiskCollectionEnabled = true;
        public boolean orgVDCNetworkCollectionEnabled = true;
        public boolean vappCollectionEnabled = true;
        public boolean vappNetworkCollectionEnabled = false;
        public boolean vmCollectionEnabled = true;
        public boolean datastoreToStoragePolicyRelationshipCollectionEnabled = false;
        public boolean externalNetworkCollectionEnabled = true;
        public boolean networkPoolCollectionEnabled = true;
        public boolean datastoreCollectionEnabled = true;
        public boolean edgeGatewayCollectionEnabled = true;
        public boolean metadataCollectionEnabled = false;
        public boolean containerServiceCollectionEnabled = false;
        public boolean appLaunchPadCollectionEnabled = false;
        public boolean OSECollectionEnabled = false;
        /**
         * For example, 30 means that once collectvApps is off, the first cycle starting 30 or more
         * minutes after lastvAppCollectionTime turns it back on and moves that time forward.
         */
        public Integer vappCollectionInterval = 30;
        public Integer vmCollectionInterval = 30;
        public Integer metadataCollectionInterval = 24 * 60;
        /**
         * updateCollectionSettings reads neither this nor oseMetricsCollectionInterval, so the
         * relationship-reset and OSE-metrics schedules run on these defaults of 1440 and 60
         * minutes.
         */
        public Integer resetRelationInterval = 24 * 60;
        public Boolean advancedMetricsCollectionEnabled = false;
        public Integer advancedMetricsCollectionInterval = 24 * 60;
        public boolean hostCollectionEnabled = true;
        public Integer vappLimit = 100000;
        /**
         * getAdapterInfo never assigns this, so with a freshly parsed AdapterInfo onCollect skips
         * event processing and passes a null future to waitForEventProcessor.
         */
        public boolean isProcessEvents = false;
        public String oseApiEndpoint = null;
        public Integer oseMetricsCollectionInterval = 60;
        public boolean tanzuDSMetricsCollectionEnabled = true;
    }

    /**
     * Timing holder for one cycle, in milliseconds taken from differences of
     * System.currentTimeMillis. onCollect creates a new one each cycle, and
     * getAdapterSpecificMetrics turns each value into a metric on the adapter instance. The event
     * and relationship times are written on executor threads. They are read only after
     * waitForEventProcessor and waitForRelationshipProcessor have returned from Future.get, and
     * that call makes the writes visible to the collecting thread.
     */
    public static class AdapterPerformanceMetrics {
        private long dataQueryTime = 0;
        private long relationshipProcessTime = 0;
        private long metricProcessTime = 0;
        private long eventProcessTime = 0;
        private long totalCollectionTime = 0;
        private long resourceQueryTime = 0;
        private long relationshipQueryTime = 0;
        private long metricsQueryTime = 0;
        /**
         * Stays null when getServiceStatus skips the AMQP test or the test throws.
         * getAdapterSpecificMetrics then emits no AMQP status metric at all, rather than reporting
         * 0.
         */
        private Boolean isAMQPConnectionSucceeded;

        public Boolean getIsAMQPConnectionSucceeded() {
            return isAMQPConnectionSucceeded;
        }

        public void setIsAMQPConnectionSucceeded(Boolean isAMQPConnectionSucceeded) {
            this.isAMQPConnectionSucceeded = isAMQPConnectionSucceeded;
        }

        public long getDataQueryTime() {
            return dataQueryTime;
        }

        public long getEventProcessTime() {
            return eventProcessTime;
        }

        public long getMetricProcessTime() {
            return metricProcessTime;
        }

        public long getMetricsQueryTime() {
            return metricsQueryTime;
        }

        public long getRelationshipProcessTime() {
            return relationshipProcessTime;
        }

        public long getRelationshipQueryTime() {
            return relationshipQueryTime;
        }

        public long getResourceQueryTime() {
            return resourceQueryTime;
        }

        public long getTotalCollectionTime() {
            return totalCollectionTime;
        }

        public void setDataQueryTime(long dataQueryTime) {
            this.dataQueryTime = dataQueryTime;
        }

        public void setEventProcessTime(long eventProcessTime) {
            this.eventProcessTime = eventProcessTime;
        }

        public void setMetricProcessTime(long metricProcessTime) {
            this.metricProcessTime = metricProcessTime;
        }

        public void setMetricsQueryTime(long metricsQueryTime) {
            this.metricsQueryTime = metricsQueryTime;
        }

        public void setRelationshipProcessTime(long relationshipProcessTime) {
            this.relationshipProcessTime = relationshipProcessTime;
        }

        public void setRelationshipQueryTime(long relationshipQueryTime) {
            this.relationshipQueryTime = relationshipQueryTime;
        }

        public void setResourceQueryTime(long resourceQueryTime) {
            this.resourceQueryTime = resourceQueryTime;
        }

        public void setTotalCollectionTime(long totalCollectionTime) {
            this.totalCollectionTime = totalCollectionTime;
        }
    }

    private static class TrustAllManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }

    /**
     * Puts the login name into user@org form. A bare name gets the configured organization
     * appended: admin with organization System becomes admin@System. A name that already contains
     * @ is kept as it is. For non-SSO logins, the text after the first @ (up to any second @) then
     * replaces the organization, so ops@orgA sets organization to orgA. SSO names leave
     * organization as configured.
     */
    private static void addOrgSuffix(AdapterInfo ai) {
        if (!ai.username.contains("@")) {
            String orgSuffix = "@" + ai.organization;
            ai.username = ai.username + orgSuffix;
        } else {
            if (!ai.isSsoLogin) {
                String username = ai.username;
                String org = username.trim().split("@")[1];
                ai.organization = org.trim();
            }
        }
    }

    /**
     * cleanCollection clears this after the first cycle. While it is true the interval flags are
     * not reset, so the first two cycles both collect vApps and VMs before interval timing takes
     * over.
     */
    private boolean isFirstCollectCycle = true;

    /**
     * The three processors are created once in onConfigure and kept across later reconfigurations.
     * Each receives this adapter and reads its shared state.
     */
    private RelationshipProcessor relationshpProcessor = null;

    private EventProcessor eventProcessor = null;

    private MetricDataProcessor metricDataProcessor = null;

    private InstanceProperties instProps = null;

    private AdapterInfo adapterInfo;

    /**
     * XML-format session used by login, getServiceStatus, getCurrentSessionData,
     * getPluginRegistrationStatus and getVCDSiteID. login replaces it only when a getAdmin probe
     * on it fails, including the case where it is still null.
     */
    VcdClient client = null;

    /**
     * JSON-format session built from adapterInfo credentials and kept by getvCloudJSONClient while
     * its getAdmin probe keeps succeeding.
     */
    VcdClient jsonclient = null;

    VcdClient osejsonclient = null;

    /**
     * Single cached slot for getvCloudJSONClientVersion. The version is fixed when the client is
     * built.
     */
    VcdClient jsonClientVersion = null;

    /**
     * Session built from the user name and password carried by a plugin registration request
     * rather than from adapterInfo.
     */
    VcdClient pluginJsonClientCredential = null;

    private String cseId = null;

    Client vRopsClient = null;

    /**
     * Filled on the first successful getVropsClusterId call and reused afterwards.
     */
    private String vropsClusterId = null;

    /**
     * Site ID taken from the current session's location by getVCDSiteID and cached for the
     * adapter's lifetime.
     */
    private String vcdSiteId = null;

    private String productVersion = null;

    /**
     * prepareForCollection recreates all five executors at the start of every collect or
     * discovery, and the cycle shuts them down before it ends. Work must therefore be submitted
     * while its cycle runs: a shut-down ExecutorService rejects new tasks with
     * RejectedExecutionException.
     */
    ExecutorService resourceCollectTaskExecutor, relationshipCollectTaskExecutor, eventProcessorTaskExecutor, relationshipProcessorTaskExecutor,
            metricCollectTaskExecutor;

    /**
     * Entities found in this cycle, keyed by string ID. performDiscovery looks up both
     * relationshipMap keys and child IDs here, and prepareForCollection clears the map each cycle.
     */
    Map<String, IEntity> vcloudCache = new ConcurrentHashMap<String, IEntity>();

    /**
     * Cleared at the start of each cycle and appended to the adapter-instance metrics by
     * getAdapterSpecificMetrics when it is non-empty.
     */
    MetricDataList sovereignCloudMetrics = new MetricDataList();

    /**
     * Parent ID to child IDs for the current cycle. Collectors reach it through
     * getRelationshipMap, and performDiscovery turns it into Relationships.
     */
    Map<String, Collection<String>> relationshipMap = new ConcurrentHashMap<String, Collection<String>>() {
        // collectors running side by side each get, fill and put back a parent's children: a put adds to what is there
        @Override
        public Collection<String> put(String parent, Collection<String> children) {
            // ConcurrentHashMap.merge runs this lambda atomically for the key. With no entry yet,
            // merge stores the given collection itself. On later puts, the new children are added
            // into the stored collection, so that collection must be mutable, and put returns the
            // stored collection rather than the previous value. The identity check skips addAll
            // when a collector puts back the very instance it fetched, since that instance already
            // holds its children.
            return merge(parent, children, (existing, added) -> {
                if (existing != added) {
                    existing.addAll(added);
                }
                return existing;
            });
        }
    };

    /**
     * Metric lists keyed by resource ID. It is cleared each cycle, and setResourceToMetricsMap can
     * replace it.
     */
    Map<String, MetricDataList> resourceToMetricMap = new ConcurrentHashMap<String, MetricDataList>();

    /**
     * Cleared together with vmEntityTovCloudEntityMap in prepareForCollection.
     */
    Map<String, Collection<VMEntity>> vCloudEntityToVMEntityMap = new ConcurrentHashMap<String, Collection<VMEntity>>();

    /**
     * Unlike most maps here, prepareForCollection never clears this map or the two below it. Their
     * entries carry over between cycles until they are overwritten.
     */
    Map<String, ResourceDto> vCloudEntityToNSXEntityMap = new ConcurrentHashMap<String, ResourceDto>();

    Map<String, ResourceDto> vCloudVCToVCAI = new ConcurrentHashMap<String, ResourceDto>();

    Map<String, ResourceDto> k8PolicyToNameSpaceEntityMap = new ConcurrentHashMap<String, ResourceDto>();

    Map<Integer, UUID> datastoreInternalIdToUUID = new ConcurrentHashMap<Integer, UUID>();

    Map<VMEntity, Collection<String>> vmEntityTovCloudEntityMap = new ConcurrentHashMap<VMEntity, Collection<String>>();

    Map<String, String> vcIdTovcUUIDMap = new ConcurrentHashMap<String, String>();

    /**
     * Not cleared per cycle, so sizing policy names seen in earlier cycles stay available.
     */
    Map<String, String> sizingPolicyIdToNameMap = new ConcurrentHashMap<String, String>();

    Map<UUID, String> dataStoreToTags = new ConcurrentHashMap<UUID, String>();

    Map<UUID, ResourceKey> vmUUIDToResourceKey = new ConcurrentHashMap<UUID, ResourceKey>();

    Map<UUID, ResourceKey> datastoreUUIDToResourceKey = new ConcurrentHashMap<UUID, ResourceKey>();

    /**
     * Neither this map nor datastoreMorRefToStoragePolicyRelationship is cleared in
     * prepareForCollection, so both accumulate across cycles.
     */
    Map<String, String> datastoreMorRefToUUID = new ConcurrentHashMap<String, String>();

    /**
     * Cleared only when prepareForCollection finds OSE metrics due, so values persist between
     * those runs.
     */
    Map<String, Double> cachedCloudianUsage = new ConcurrentHashMap<String, Double>();

    Map<String, ResourceKey> hostNameToResourceKey = new ConcurrentHashMap<String, ResourceKey>();

    Map<String, Collection<String>> datastoreMorRefToStoragePolicyRelationship = new ConcurrentHashMap<String, Collection<String>>();

    Map<ResourceKey, Map<String, Double>> vmtoDiskUsedSpace = new ConcurrentHashMap<ResourceKey, Map<String, Double>>();

    /**
     * Futures submitted in the current cycle. collectResources drains them with a timeout per
     * task, while performDiscovery waits without timeouts.
     */
    Queue<Future<?>> resourceCollectorTasks = new ConcurrentLinkedQueue<Future<?>>();

    Queue<Future<?>> metricCollectorTasks = new ConcurrentLinkedQueue<Future<?>>();

    Queue<Future<?>> relationshipCollectorTasks = new ConcurrentLinkedQueue<Future<?>>();

    /**
     * Synchronized wrappers, so pool threads can add IDs at the same time. Iterating any of these
     * sets still requires a manual synchronized block on the set, as Collections.synchronizedSet
     * specifies.
     */
    Set<String> collectedProviderVdcIds = Collections.synchronizedSet(new HashSet<String>());

    Set<String> collectedOrgVdcIds = Collections.synchronizedSet(new HashSet<String>());

    Set<String> collectedVappIds = Collections.synchronizedSet(new HashSet<String>());

    Set<String> collectedOrgIds = Collections.synchronizedSet(new HashSet<String>());

    /**
     * All six timestamps start at construction time, so the first interval-based recollection of
     * each kind is measured from when the adapter object was created.
     */
    Calendar lastvAppCollectionTime = Calendar.getInstance();

    Calendar lastVMCollectionTime = Calendar.getInstance();

    Calendar lastMetadataCollectionTime = Calendar.getInstance();

    Calendar lastResetRelationshipTime = Calendar.getInstance();

    Calendar lastAdvancedMetricsCollectionTime = Calendar.getInstance();

    Calendar lastOSEMetricsCollectionTime = Calendar.getInstance();

    /**
     * A TreeMap without a comparator, so its keys must be Comparable. Unlike the other shared maps
     * it is not a concurrent map.
     */
    Map<ResourceKey, Collection<ResourceKey>> lastRelationships = new TreeMap<>();

    public Map<ResourceKey, Collection<ResourceKey>> getLastRelationships() {
        return this.lastRelationships;
    }

    public void setLastRelationships(Map<ResourceKey, Collection<ResourceKey>> lastRelationships) {
        this.lastRelationships = lastRelationships;
    }

    /**
     * Overwritten by every createCxfClientSecurityContext call, so it holds the context of the
     * most recently built VCD client.
     */
    private CxfClientSecurityContext cxfClientSecurityContext;

    public CxfClientSecurityContext getCxfClientSecurityContext() {
        return cxfClientSecurityContext;
    }

    public void setCxfClientSecurityContext(CxfClientSecurityContext cxfClientSecurityContext) {
        this.cxfClientSecurityContext = cxfClientSecurityContext;
    }

    /**
     * vROps REST settings. updateSettings copies the user name and password into it, and
     * createVRopsClient reads the URL and credentials from it.
     */
    private final AdapterSettings settings = new AdapterSettings();

    public AdapterSettings getSettings() {
        return settings;
    }

    public Map<UUID, String> getDataStoreTags() {
        return dataStoreToTags;
    }

    public MetricDataList getSovereignCloudMetrics() {
        return sovereignCloudMetrics;
    }

    public Map<Integer, UUID> getDatastoreInternalIdtoUUID() {
        return this.datastoreInternalIdToUUID;
    }

    public Map<UUID, ResourceKey> getDataStoreUUIDToResourceKey() {
        return this.datastoreUUIDToResourceKey;
    }

    public Map<String, ResourceKey> getHostNameToResourceKey() {
        return this.hostNameToResourceKey;
    }

    public Map<String, ResourceDto> getK8PolicyToNameSpaceMap() {
        return this.k8PolicyToNameSpaceEntityMap;
    }

    public Map<String, Double> getCachedCloudianUsage() {
        return this.cachedCloudianUsage;
    }

    public Map<UUID, ResourceKey> getVMUUIDToResourceKey() {
        return this.vmUUIDToResourceKey;
    }

    /**
     * Copies only the user name and password. When the adapter config has no credentials, the
     * values from an earlier call remain.
     */
    private void updateSettings() {

        logger.info("Inside updateSettings method of VCloudAdapter class");
        AdapterCredentialConfig credentials = adapterCache.getAdapterConfig().getAdapterCredentials();
        if (credentials != null) {
            settings.setUsername(credentials.getUserName());
            settings.setPassword(credentials.getPassword());
        }
        logger.debug(settings.toString());
    }

    /**
     * Localization namespace passed to every LocalizedMsg._tr call in this class.
     */
    private final LocalizedMsg.Namespace adapterNamespace = new LocalizedMsg.Namespace("vcloud_adapter3");

    private ResourceConfig adapterInstResource;

    public Set<String> getCollectedOrgIds() {
        return collectedOrgIds;
    }

    public void setCollectedOrgIds(Set<String> collectedOrgIds) {
        this.collectedOrgIds = collectedOrgIds;
    }

    public String getCSEID() {
        return cseId;
    }

    public void setCSEID(String cseId) {
        this.cseId = cseId;
    }

    /**
     * Interval switches. prepareForCollection turns each one on when its interval has elapsed, and
     * cleanCollection turns them off after every cycle except the first. Collectors read them
     * through the is... getters.
     */
    private boolean collectvApps = true;

    private boolean collectVMs = true;

    private boolean collectMetadata = false;

    private boolean resetRelationship = false;

    private boolean collectAdvancedMetrics = false;

    private boolean collectOSEMetrics = false;

    public void setProcessPreviousVAppEvents(boolean processPreviousVAppEvents) {
        this.processPreviousVAppEvents = processPreviousVAppEvents;
    }

    public boolean isProcessPreviousVAppEvents() {
        return processPreviousVAppEvents;
    }

    /**
     * cleanCollection sets this to true after any cycle that collected vApps, and nothing in this
     * class sets it back to false.
     */
    private boolean processPreviousVAppEvents = false;

    static {
        // Runs at class initialization, so VCloudProperties.getInstance works before onConfigure,
        // which loads the properties again.
        VCloudProperties.load();
    }

    private boolean processPreviousVMEvents = false;

    public boolean isProcessPreviousVMEvents() {
        return processPreviousVMEvents;
    }

    public void setProcessPreviousVMEvents(boolean processPreviousVMEvents) {
        this.processPreviousVMEvents = processPreviousVMEvents;
    }

    public boolean isCollectAdvancedMetrics() {
        return collectAdvancedMetrics;
    }

    public boolean isCollectOSEMetrics() {
        return collectOSEMetrics;
    }

    public boolean isCollectMetadata() {
        return collectMetadata;
    }

    public boolean isResetRelationship() {
        return resetRelationship;
    }

    public boolean isCollectvApps() {
        return collectvApps;
    }

    public boolean isCollectVMs() {
        return collectVMs;
    }

    public VCloudAdapter() {
        this(null, null);
    }

    /**
     * adapterLoggerFactory is inherited rather than declared here, so the logger is fetched after
     * super runs. Field initializers, including the asyncMetricProcessor one, run before this
     * line, while logger is still unassigned.
     */
    public VCloudAdapter(String instanceName, Integer instanceId) {
        super(instanceName, instanceId);
        this.logger = adapterLoggerFactory.getLogger(getClass());
    }

    /**
     * Submits the admin collectors in dependency order. waitForTaskToComplete blocks the calling
     * thread only where a later collector needs an earlier one's output, and the rest run together
     * on resourceCollectTaskExecutor. Every future also goes into resourceCollectorTasks so
     * collectResources can wait for the stragglers. A failed or interrupted prerequisite is only
     * logged, so its dependents still run on whatever data it left. The licensing and network pool
     * collectors are submitted whatever the org settings are.
     */
    private void collectAdminResources() {
        logger.info("Collection of Admin Resource");
        resourceCollectorTasks.add(resourceCollectTaskExecutor.submit(new ResourceCollectorTask(new LicensingResourceCollector(this))));
        if (adapterInfo.cloudCellCollectionEnabled) {
            logger.info("Collection of cloud cell is Enabled and vCenter is enabled");
            if (adapterInfo.vcenterCollectionEnabled) {
                // Called directly rather than submitted, so this thread waits for collect() to
                // return before the cloud cell and host collectors are queued.
                new VCenterResourceCollector(this).collect();
            } else {
                logger.info("Collection of vCenter Collection Deactivated,"
                        + " so skipping the collection ");
            }
            resourceCollectorTasks.add(resourceCollectTaskExecutor.submit(new ResourceCollectorTask(new CloudCellResourceCollector(this))));
            if (adapterInfo.hostCollectionEnabled) {
                logger.info("Collection of cloud Host is Enabled");
                resourceCollectorTasks.add(resourceCollectTaskExecutor.submit(new ResourceCollectorTask(new HostResourceCollector(this))));
            } else {
                logger.info("Collection of cloud Host is Deactivated,"
                        + " so skipping the collection of cloud Host ");
            }
        } else {
            logger.info("Collection of cloud cell Deactivated,"
                    + " so skipping the collection ");
        }
        if (adapterInfo.orgCollectionEnabled) {
            logger.info("Collection of vCloud Org is enabled");
            Future<?> orgResourceCollectorTask = resourceCollectTaskExecutor.submit(new ResourceCollectorTask(new OrganizationResourceCollector(this)));
            resourceCollectorTasks.add(orgResourceCollectorTask);
            // collect Sovereign Cloud Metrics
            logger.info("Collection of Sovereign Cloud Metrics is Enabled");
            // Submitted only when org collection is on. getAdapterSpecificMetrics reports
            // sovereignCloudMetrics at the end of the cycle.
            Future<?> sovereignCloudComplianceCollectorTask = resourceCollectTaskExecutor.submit(new ResourceCollectorTask(new SovereignCloudComplianceCollector(this)));
            resourceCollectorTasks.add(sovereignCloudComplianceCollectorTask);

            if (adapterInfo.providerVDCCollectionEnabled) {
                logger.info("Collection of cloud provider vdc is Enabled");
                Future<?> providerVdcResourcecollectTask = resourceCollectTaskExecutor.submit(new ResourceCollectorTask(new ProviderVDCResourceCollector(this)));
                resourceCollectorTasks.add(providerVdcResourcecollectTask);
                // Both relationship collectors below read provider VDCs, so this thread blocks
                // until the provider VDC collector finishes.
                waitForTaskToComplete(providerVdcResourcecollectTask);

                resourceCollectorTasks.add(resourceCollectTaskExecutor.submit(new ResourceCollectorTask(new ProviderVdcDatastoreRelationshipResourceCollector(this))));
                resourceCollectorTasks.add(resourceCollectTaskExecutor.submit(new ResourceCollectorTask(new ProviderVdcResourcePoolRelationResourceCollector(this))));

                if (adapterInfo.datastoreCollectionEnabled) {
                    logger.info("Collection of Datastore is Enabled");
                    resourceCollectorTasks.add(resourceCollectTaskExecutor.submit(new ResourceCollectorTask(new DatastoreResourceCollector(this))));
                } else {
                    logger.info("Collection of Cloud Datastore is Deactivated,"
                            + " so skipping the collection of vCloud Datastore");
                }

                if (adapterInfo.appLaunchPadCollectionEnabled) {
                    logger.info("Collection of ALP Applications is Enabled");
                    resourceCollectorTasks.add(resourceCollectTaskExecutor.submit(new ResourceCollectorTask(new ALPApplicationResourceCollector(this))));
                } else {
                    logger.info("Collection of ALP Applications is Deactivated,"
                            + " so skipping the collection of ALP Applications");
                }

                if (adapterInfo.externalNetworkCollectionEnabled) {
                    logger.info("Collection of Cloud External Network is Enabled");
                    resourceCollectorTasks.add(resourceCollectTaskExecutor.submit(new ResourceCollectorTask(new ExternalNetworkResourceCollector(this))));
                } else {
                    logger.info("Collection of Cloud External Network is Deactivated,"
                            + " so skipping the collection of External Network");
                }

                // NSX endpoints are looked up once and shared by the org VDC and edge gateway
                // collectors. A discovery failure yields an empty map rather than stopping
                // collection.
                Map<UUID, Endpoint> nsxCredentials = retrieveNSXCredentials();

                if (adapterInfo.orgVDCCollectionEnabled) {
                    logger.info("Collection of cloud org vdc is Enabled");
                    // Org VDCs need the organizations, so the org collector must be finished
                    // first.
                    waitForTaskToComplete(orgResourceCollectorTask);

                    Future<?> orgVdcResourcecollectTask = resourceCollectTaskExecutor
                            .submit(new ResourceCollectorTask(new OrganizationVDCResourceCollector(this, nsxCredentials)));
                    resourceCollectorTasks.add(orgVdcResourcecollectTask);
                    // From here on, every collector in this branch starts after the org VDC
                    // collector has finished. Later waits on the same future return at once.
                    waitForTaskToComplete(orgVdcResourcecollectTask);

                    // Setup Parent child relationship between pool and Org
                    // VDC.
                    resourceCollectorTasks.add(
                            resourceCollectTaskExecutor.submit(new ResourceCollectorTask(new OrganizationVdcResourcePoolRelationResourceCollector(this))));

                    // collectvApps is the interval switch from prepareForCollection; the config
                    // flag can still turn vApps off when the switch is on.
                    if (collectvApps && adapterInfo.vappCollectionEnabled) {
                        logger.info("Collection of cloud vapp is Enabled");
                        waitForTaskToComplete(orgVdcResourcecollectTask);
                        Future<?> vappResourceCollectTask = resourceCollectTaskExecutor.submit(new ResourceCollectorTask(new VAppResourceCollector(this)));
                        resourceCollectorTasks.add(vappResourceCollectTask);
                        if (collectVMs && adapterInfo.vmCollectionEnabled) {
                            logger.info("Collection of cloud vm is Enabled");
                            waitForTaskToComplete(orgVdcResourcecollectTask);
                            // VMs are read per vApp, so the vApp collector must finish first. The
                            // wait on the org VDC future above returns immediately.
                            waitForTaskToComplete(vappResourceCollectTask);
                            resourceCollectorTasks.add(resourceCollectTaskExecutor.submit(new ResourceCollectorTask(new VirtualMachineResourceCollector(this))));
                        } else {
                            logger.info("Collection of cloud vm is Deactivated,"
                                    + " so skipping the collection of vCloud cloud vm");
                        }
                        if (adapterInfo.vappNetworkCollectionEnabled) {
                            logger.info("Collection of vApp Network is Enabled");
                            waitForTaskToComplete(vappResourceCollectTask);
                            resourceCollectorTasks.add(resourceCollectTaskExecutor.submit(new ResourceCollectorTask(new VappNetworkResourceCollector(this))));
                        } else {
                            logger.info("Collection of vApp Network is Deactivated,"
                                    + " so skipping the collection of vApp Networkco");
                        }
                    } else {
                        logger.info("Collection of cloud vapp is Deactivated,"
                                + " so skipping the collection of vCloud vapp");
                    }

                    if (adapterInfo.orgVDCNetworkCollectionEnabled) {
                        logger.info("Collection of cloud org vdc network is Enabled");
                        waitForTaskToComplete(orgVdcResourcecollectTask);

                        resourceCollectorTasks.add(resourceCollectTaskExecutor.submit(new ResourceCollectorTask(new OrgVdcNetworkResourceCollector(this))));
                    } else {
                        logger.info("Collection of cloud org vdc network is Deactivated,"
                                + " so skipping the collection of vCloud org vdc network");
                    }

                    if (adapterInfo.orgVDCStoragePolicyCollectionEnabled) {
                        logger.info("Collection of cloud org vdc storage profile is Enabled");
                        waitForTaskToComplete(orgVdcResourcecollectTask);

                        resourceCollectorTasks.add(
                                resourceCollectTaskExecutor.submit(new ResourceCollectorTask(new OrgVdcStorageProfileResourceCollector(this))));
                    } else {
                        logger.info("Collection of cloud org vdc storage profile is Deactivated,"
                                + " so skipping the collection of vCloud  org vdc storage" + " profile");
                    }

                    if (adapterInfo.orgVDCSizingPolicyCollectionEnabled) {
                        logger.info("Collection of cloud org vdc sizing policy is Enabled");
                        resourceCollectorTasks.add(resourceCollectTaskExecutor.submit(new ResourceCollectorTask(new SizingPolicyResourceCollector(this))));
                    }

                    if (adapterInfo.orgVDCIndependentDiskCollectionEnabled) {
                        logger.info("Collection of cloud org independent disk is Enabled");
                        resourceCollectorTasks
                                .add(resourceCollectTaskExecutor.submit(new ResourceCollectorTask(new OrgVdcIndependentDiskResourceCollector(this))));
                    }

                    // The container service and Kubernetes policy collectors are submitted
                    // together and do not wait for each other.
                    if (adapterInfo.containerServiceCollectionEnabled) {
                        logger.info("Collection of Container Service is Enabled");
                        resourceCollectorTasks.add(resourceCollectTaskExecutor.submit(new ResourceCollectorTask(new CSEResourceCollector(this))));
                        logger.info("Collection of k8 policy is Enabled");
                        resourceCollectorTasks.add(resourceCollectTaskExecutor.submit(new ResourceCollectorTask(new K8PolicyResourceCollector(this))));
                    } else {
                        logger.info("Collection of Container Service is Deactivated,"
                                + " so skipping the collection of Container Service Extension");
                    }

                    if (adapterInfo.edgeGatewayCollectionEnabled) {
                        logger.info("Collection of Edge Gateway is Enabled");
                        waitForTaskToComplete(orgVdcResourcecollectTask);
                        resourceCollectorTasks
                                .add(resourceCollectTaskExecutor.submit(new ResourceCollectorTask(new EdgeGateWayResourceCollector(this, nsxCredentials))));
                    } else {
                        logger.info("Collection of Cloud Edge Gateway is Deactivated,"
                                + " so skipping the collection of Edge Gateway");
                    }

                    if (adapterInfo.catalogCollectionEnabled) {
                        logger.info("Collection of Catalog is Enabled");
                        waitForTaskToComplete(orgVdcResourcecollectTask);

                        // The template and media collectors below depend on catalogs, so this
                        // future is kept and waited on inside the branch.
                        Future<?> catalogResourceCollectTask = resourceCollectTaskExecutor.submit(new ResourceCollectorTask(new CatalogResourceCollector(this)));
                        resourceCollectorTasks.add(catalogResourceCollectTask);

                        if (adapterInfo.vAppTemplatesCollectionEnabled) {
                            logger.info("Collection of vApp Template is Enabled");
                            waitForTaskToComplete(catalogResourceCollectTask);
                            resourceCollectorTasks.add(resourceCollectTaskExecutor.submit(new ResourceCollectorTask(new VAppTemplateResourceCollector(this))));
                        } else {
                            logger.info("Collection of vApp Template is Deactivated,"
                                    + " so skipping the collection of vApp Template");
                        }

                        if (adapterInfo.mediaCollectionEnabled) {
                            logger.info("Collection of Media is Enabled");
                            waitForTaskToComplete(orgVdcResourcecollectTask);
                            waitForTaskToComplete(catalogResourceCollectTask);
                            resourceCollectorTasks.add(resourceCollectTaskExecutor.submit(new ResourceCollectorTask(new MediaResourceCollector(this))));
                        } else {
                            logger.info("Collection of media is Deactivated,"
                                    + " so skipping the collection of media");
                        }
                    } else {
                        logger.info("Collection of Catalog is Deactivated,"
                                + " so skipping the collection of Catalogs");
                    }
                } else {
                    logger.info("Collection of cloud org vdc is Deactivated,"
                            + " so skipping the collection of vCloud org vdc");
                }

                if (adapterInfo.providerVDCStoragePolicyCollectionEnabled) {
                    logger.info("Collection of cloud pvdc storage profile is Enabled");
                    // The provider VDC future was already waited on, so this returns at once.
                    waitForTaskToComplete(providerVdcResourcecollectTask);

                    resourceCollectorTasks
                            .add(resourceCollectTaskExecutor.submit(new ResourceCollectorTask(new PVdcStrorageProfileResourceCollector(this))));

                } else {
                    logger.info("Collection of cloud provider vdc storage profile is"
                            + " Deactivated,"
                            + " so skipping the collection of vCloud provider vdc storage" + " profile");
                }

            } else {
                logger.info("Collection of cloud provider vdc is Deactivated,"
                        + " so skipping the collection of vCloud provider vdc");
            }
        } else {
            logger.info("Collection of vCloud Org is Deactivated,"
                    + " so skipping the collection of ");
        }

        if (adapterInfo.networkPoolCollectionEnabled) {
            logger.info("Collection of cloud Network Pool is Enabled");
            resourceCollectorTasks.add(resourceCollectTaskExecutor.submit(new ResourceCollectorTask(new NetworkPoolResourceCollector(this))));
        } else {
            logger.info("Collection of cloud Network Pool is Deactivated,"
                    + " so skipping the collection of vCloud Network Pool");
        }
    }

    /**
     * Runs the admin or tenant collector tree chosen by isTenantCredential, then drains
     * resourceCollectorTasks and relationshipCollectorTasks in turn and records both times. Both
     * times are measured from the same startTime, so the relationship time includes the resource
     * phase. For example, resources done at 40 s and relationships at 55 s give 40000 and 55000
     * ms.
     */
    private void collectResources(AdapterPerformanceMetrics adapterPerformanceMetrics) {
        long startTime = System.currentTimeMillis();

        logger.info("isTenantCredential : " + adapterInfo.isTenantCredential);

        if (adapterInfo.isTenantCredential == false) {
            collectAdminResources();
        } else {
            collectTenantResources();
        }
        Future<?> task;

        logger.info("waiting for resource collector to complete " + resourceCollectorTasks.size());
        // The emptiness check runs again on each pass, so futures added while draining are also
        // waited on. Each task gets its own timeout, so the worst-case wait grows with the number
        // of tasks. A timed-out task is logged and left running, not cancelled.
        while (!resourceCollectorTasks.isEmpty()) {
            task = resourceCollectorTasks.remove();
            try {
                task.get(VCloudProperties.getInstance().getResourceCollectionTimeoutInMilliseconds(), TimeUnit.MILLISECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                logger.error(e.getMessage(), e);
            }
            logger.debug("waiting for resource collector to complete " + resourceCollectorTasks.size());
        }

        // shutdown lets running and queued tasks finish but rejects new submissions, so
        // relationship tasks must already be queued by now.
        resourceCollectTaskExecutor.shutdown();
        long endResourceCollectionTime = System.currentTimeMillis();

        long resourcesQueryTime = endResourceCollectionTime - startTime;
        adapterPerformanceMetrics.setResourceQueryTime(resourcesQueryTime);

        logger.info("waiting for relationship collector to complete " + relationshipCollectorTasks.size());
        while (!relationshipCollectorTasks.isEmpty()) {
            task = relationshipCollectorTasks.remove();
            try {
                task.get(VCloudProperties.getInstance().getRelationshipCollectionTimeoutInMilliseconds(), TimeUnit.MILLISECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                logger.error(e.getMessage(), e);
            }
            logger.debug("waiting for relationship collector to complete " + relationshipCollectorTasks.size());
        }

        relationshipCollectTaskExecutor.shutdown();
        long endRelationshipCollectionTime = System.currentTimeMillis();
        long relationshipCollectionTime = endRelationshipCollectionTime - startTime;
        adapterPerformanceMetrics.setRelationshipQueryTime(relationshipCollectionTime);
    }

    /**
     * Tenant counterpart of collectAdminResources, with the same waits. Provider-level collectors
     * (licensing, cloud cells, hosts, provider VDCs, datastores, external networks, network pools)
     * are not run. The org VDC network and edge gateway collectors are the admin classes, and the
     * edge gateway one is built without NSX credentials. The org VDC future is not waited on right
     * after submission; each dependent branch waits for it itself.
     */
    private void collectTenantResources() {
        logger.info("Collection of vCloud Tenant Resourecs");
        if (adapterInfo.orgCollectionEnabled) {
            logger.info("Collection of vCloud Org is enabled");
            Future<?> orgResourceCollectorTask = resourceCollectTaskExecutor.submit(new ResourceCollectorTask(new OrganizationTenantResourceCollector(this)));
            resourceCollectorTasks.add(orgResourceCollectorTask);

            if (adapterInfo.orgVDCCollectionEnabled) {
                logger.info("Collection of cloud org vdc is Enabled");
                waitForTaskToComplete(orgResourceCollectorTask);

                Future<?> orgVdcResourceCollectTask = resourceCollectTaskExecutor
                        .submit(new ResourceCollectorTask(new OrganizationVDCTenantResourceCollector(this)));
                resourceCollectorTasks.add(orgVdcResourceCollectTask);

                if (collectvApps && adapterInfo.vappCollectionEnabled) {
                    logger.info("Collection of cloud vapp is Enabled");
                    waitForTaskToComplete(orgVdcResourceCollectTask);
                    Future<?> vappResourceCollectTask = resourceCollectTaskExecutor.submit(new ResourceCollectorTask(new VAppTenantResourceCollector(this)));
                    resourceCollectorTasks.add(vappResourceCollectTask);
                    if (collectVMs && adapterInfo.vmCollectionEnabled) {
                        logger.info("Collection of cloud vm is Enabled");
                        waitForTaskToComplete(orgVdcResourceCollectTask);
                        waitForTaskToComplete(vappResourceCollectTask);
                        resourceCollectorTasks.add(resourceCollectTaskExecutor.submit(new ResourceCollectorTask(new VirtualMachineTenantResourceCollector(this))));

                    } else {
                        logger.info("Collection of cloud vm is Deactivated," + " so skipping the collection of vCloud cloud vm");
                    }

                    if (adapterInfo.vappNetworkCollectionEnabled) {
                        logger.info("Collection of vApp Network is Enabled");
                        waitForTaskToComplete(vappResourceCollectTask);
                        resourceCollectorTasks.add(resourceCollectTaskExecutor.submit(new ResourceCollectorTask(new VappNetworkTenantResourceCollector(this))));
                    } else {
                        logger.info("Collection of vApp Network is Deactivated," + " so skipping the collection of vApp Networkco");
                    }

                } else {
                    logger.info("Collection of cloud vapp is Deactivated," + " so skipping the collection of vCloud vapp");
                }

                if (adapterInfo.orgVDCNetworkCollectionEnabled) {
                    logger.info("Collection of cloud org vdc network is Enabled");
                    waitForTaskToComplete(orgVdcResourceCollectTask);
                    resourceCollectorTasks.add(resourceCollectTaskExecutor.submit(new ResourceCollectorTask(new OrgVdcNetworkResourceCollector(this))));
                } else {
                    logger.info("Collection of cloud org vdc network is Deactivated,"
                            + " so skipping the collection of vCloud org vdc network");
                }

                if (adapterInfo.orgVDCStoragePolicyCollectionEnabled) {
                    logger.info("Collection of cloud org vdc storage profile is Enabled");
                    waitForTaskToComplete(orgVdcResourceCollectTask);

                    resourceCollectorTasks
                            .add(resourceCollectTaskExecutor.submit(new ResourceCollectorTask(new OrgVdcStorageProfileTenantResourceCollector(this))));
                } else {
                    logger.info("Collection of cloud org vdc storage profile is Deactivated,"
                            + " so skipping the collection of vCloud  org vdc storage" + " profile");
                }

                // Nothing here waits on the org VDC future. It has finished only if an earlier
                // enabled branch waited on it; otherwise this collector may overlap the org VDC
                // collector.
                if (adapterInfo.orgVDCSizingPolicyCollectionEnabled) {
                    logger.info("Collection of cloud org vdc sizing policy is Enabled");
                    resourceCollectorTasks.add(resourceCollectTaskExecutor.submit(new ResourceCollectorTask(new SizingPolicyTenantResourceCollector(this))));
                }

                if (adapterInfo.edgeGatewayCollectionEnabled) {
                    logger.info("Collection of Edge Gateway is Enabled");
                    waitForTaskToComplete(orgVdcResourceCollectTask);
                    resourceCollectorTasks.add(resourceCollectTaskExecutor.submit(new ResourceCollectorTask(new EdgeGateWayResourceCollector(this))));
                } else {
                    logger.info("Collection of Cloud Edge Gateway is Deactivated,"
                            + " so skipping the collection of Edge Gateway");
                }

                if (adapterInfo.catalogCollectionEnabled) {
                    logger.info("Collection of Catalog is Enabled");
                    waitForTaskToComplete(orgVdcResourceCollectTask);

                    Future<?> catalogResourceCollectTask = resourceCollectTaskExecutor.submit(new ResourceCollectorTask(new CatalogTenantResourceCollector(this)));
                    resourceCollectorTasks.add(catalogResourceCollectTask);

                    if (adapterInfo.vAppTemplatesCollectionEnabled) {
                        logger.info("Collection of vApp Template is Enabled");
                        waitForTaskToComplete(catalogResourceCollectTask);
                        resourceCollectorTasks.add(resourceCollectTaskExecutor.submit(new ResourceCollectorTask(new VAppTemplateTenantResourceCollector(this))));
                    } else {
                        logger.info("Collection of vApp Template is Deactivated," + " so skipping the collection of vApp Template");
                    }

                    if (adapterInfo.mediaCollectionEnabled) {
                        logger.info("Collection of Media is Enabled");
                        waitForTaskToComplete(orgVdcResourceCollectTask);
                        waitForTaskToComplete(catalogResourceCollectTask);
                        resourceCollectorTasks.add(resourceCollectTaskExecutor.submit(new ResourceCollectorTask(new MediaTenantResourceCollector(this))));
                    } else {
                        logger.info("Collection of media is Deactivated," + " so skipping the collection of media");
                    }

                } else {
                    logger.info("Collection of Catalog is Deactivated," + " so skipping the collection of Catalogs");
                }

            } else {
                logger.info("Collection of cloud org vdc is Deactivated," + " so skipping the collection of vCloud org vdc");
            }

        } else {
            logger.info("Collection of vCloud Org is Deactivated," + " so skipping the collection of ");
        }
    }

    public AdapterInfo getAdapterInfo() {
        return adapterInfo;
    }

    /**
     * Builds a fresh AdapterInfo from the instance's identifiers and credentials. It throws
     * VCloudException for a missing host, user name, password, credential config or credential
     * key, and for an unknown key. A blank ORGANIZATION keeps the default System. The credential
     * key chooses SSO or basic login and admin or tenant scope. addOrgSuffix runs last so it sees
     * the final organization and SSO flag.
     */
    private AdapterInfo getAdapterInfo(ResourceConfig adapterInstResource) throws VCloudException {
        IdentifierCredentialProperties prop = new IdentifierCredentialProperties(adapterLoggerFactory, adapterInstResource);
        if (prop == null) {
            throw new VCloudException("CredentialProperties is Null");
        }

        AdapterInfo ai = new AdapterInfo();
        ai.vCloudHost = prop.getIdentifier("vCloudHost");
        ai.vCloudHost = ai.vCloudHost.trim();
        if (ai.vCloudHost == null || ai.vCloudHost.isEmpty()) {
            logger.error("vCloudHost is Null or Empty");
            throw new VCloudException("vCloudHost is Null or Empty : " + ai.vCloudHost);
        }

        String username = prop.getCredential("USERNAME");
        if (username == null || username.trim().isEmpty()) {
            logger.error("username is Null or Empty");
            throw new VCloudException("username is Null or Empty : " + ai.username);
        }
        ai.username = username.trim();

        String organization = prop.getIdentifier("ORGANIZATION");
        if (organization == null || organization.trim().isEmpty()) {
            // Default org.
        } else {
            ai.organization = organization.trim();
        }

        ai.password = prop.getCredential("PASSWORD");
        if (ai.password == null || ai.password.isEmpty()) {
            logger.error("password is Null or Empty");
            throw new VCloudException("password is Null or Empty");
        }
        ai.amqpPassword = prop.getCredential("AMQP_PASSWORD");
        // When this is false, onCollect skips relationship processing and passes a null future to
        // waitForRelationshipProcessor.
        ai.isAutoDiscoverySupported = prop.getBooleanIdentifier("AUTODISCOVERY", true);
        ai.pvdcFilterList = prop.getIdentifier("PRO_VDC_FILTER");
        ai.orgFilterList = prop.getIdentifier("ORG_FILTER");

        updateCollectionSettings(ai, prop);

        CredentialConfig credentialConfig = adapterInstResource.getResourceCredential();
        if (credentialConfig == null) {
            logger.error("Credential Config is Null");
            throw new VCloudException("Credential Config is Null");
        }

        String credentialKey = credentialConfig.getCredentialKey();
        if (credentialKey == null || credentialKey.isEmpty()) {
            logger.error("Credential Key is Null or Empty");
            throw new VCloudException("Credential Key is Null or Empty : " + credentialKey);
        }
        logger.debug("Credential Key : " + credentialKey);

        // SSO_CRED is a tenant credential unless the organization is System. SSO_HOST and SSO_PORT
        // are trimmed without a null check, so both must be set for this key.
        if (credentialKey.equals("SSO_CRED")) {
            ai.isSsoLogin = true;
            if (!ai.organization.equalsIgnoreCase("System")) {
                ai.isTenantCredential = true;
            }
            String ssoHost = prop.getCredential("SSO_HOST");
            String ssoPort = prop.getCredential("SSO_PORT");
            ai.ssoUrl = "https://" + ssoHost.trim() + ":" + ssoPort.trim() + "/ims/STSService";
        } else if (credentialKey.equals("VCLOUDCRED")) {
            ai.isSsoLogin = false;
            ai.isTenantCredential = false;
        } else if (credentialKey.equals("VCLOUDCREDTEN")) {
            ai.isSsoLogin = false;
            ai.isTenantCredential = true;
        } else {
            logger.error("Credential Key Not Defined");
            throw new VCloudException("Credential Key Not Defined : " + credentialKey);
        }
        // append org name

        addOrgSuffix(ai);

        return ai;
    }

    /**
     * Overwrites the collection switches and intervals from identifiers, using the default given
     * here when a key is absent. The catalog, template and media switches are read with
     * getBooleanCredential, i.e. from credential fields rather than identifiers.
     */
    private void updateCollectionSettings(AdapterInfo ai, IdentifierCredentialProperties prop) {
        ai.providerVDCCollectionEnabled = prop.getBooleanIdentifier("ENABLE_PROVIDERVDC_COLLECTION",
                true);
        ai.cloudCellCollectionEnabled = prop.getBooleanIdentifier("ENABLE_CLOUDCELL_COLLECTION",
                true);
        ai.vcenterCollectionEnabled = prop.getBooleanIdentifier("ENABLE_VCENTER_COLLECTION", true);
        ai.providerVDCStoragePolicyCollectionEnabled = prop
                .getBooleanIdentifier("ENABLE_PROVIDERVDCSTORAGEPOLICY_COLLECTION", true);
        ai.containerServiceCollectionEnabled = prop.getBooleanIdentifier("ENABLE_CSE_COLLECTION",
                false);
        ai.appLaunchPadCollectionEnabled = prop.getBooleanIdentifier("ENABLE_ALP_COLLECTION", false);
        ai.orgCollectionEnabled = prop.getBooleanIdentifier("ENABLE_ORG_COLLECTION", true);
        ai.orgVDCCollectionEnabled = prop.getBooleanIdentifier("ENABLE_ORGVDC_COLLECTION", true);
        ai.orgVDCStoragePolicyCollectionEnabled = prop
                .getBooleanIdentifier("ENABLE_ORGVDCSTORAGEPOLICY_COLLECTION", true);
        ai.orgVDCSizingPolicyCollectionEnabled = prop
                .getBooleanIdentifier("ENABLE_ORGVDCSIZINGPOLICY_COLLECTION", false);
        ai.orgVDCNetworkCollectionEnabled = prop
                .getBooleanIdentifier("ENABLE_ORGVDCNETWORK_COLLECTION", true);
        ai.vappCollectionEnabled = prop.getBooleanIdentifier("ENABLE_VAPP_COLLECTION", true);
        ai.vappNetworkCollectionEnabled = prop.getBooleanIdentifier("ENABLE_VAPPNETWORK_COLLECTION",
                false);
        ai.vmCollectionEnabled = prop.getBooleanIdentifier("ENABLE_VM_COLLECTION", true);
        ai.datastoreToStoragePolicyRelationshipCollectionEnabled = prop
                .getBooleanIdentifier("ENABLE_DATASTORE_STORAGEPOLICY_RELATIONSHIP_COLLECTION",
                        false);
        ai.externalNetworkCollectionEnabled = prop
                .getBooleanIdentifier("ENABLE_EXTERNALNETWORK_COLLECTION", true);
        ai.networkPoolCollectionEnabled = prop.getBooleanIdentifier("ENABLE_NETWORKPOOL_COLLECTION",
                true);
        ai.datastoreCollectionEnabled = prop.getBooleanIdentifier("ENABLE_DATASTORE_COLLECTION",
                true);
        ai.edgeGatewayCollectionEnabled = prop.getBooleanIdentifier("ENABLE_EDGEGATEWAY_COLLECTION",
                true);
        ai.metadataCollectionEnabled = prop.getBooleanIdentifier("ENABLE_METADATA_COLLECTION",
                false);
        ai.vappCollectionInterval = prop.getIntIdentifier("VAPP_COLLECTION_INTERVAL", 30);
        ai.vmCollectionInterval = prop.getIntIdentifier("VM_COLLECTION_INTERVAL", 30);
        ai.metadataCollectionInterval = prop.getIntIdentifier("METADATA_COLLECTION_INTERVAL",
                24 * 60);
        ai.advancedMetricsCollectionEnabled = prop
                .getBooleanIdentifier("ENABLE_ADVANCED_METRICS", false);
        ai.advancedMetricsCollectionInterval = prop
                .getIntIdentifier("ADVANCED_METRICS_COLLECTION_INTERVAL", 24 * 60);
        ai.hostCollectionEnabled = prop.getBooleanIdentifier("ENABLE_HOST_COLLECTION", false);
        ai.vappLimit = prop.getIntIdentifier("VAPP_LIMIT", 100000);
        ai.catalogCollectionEnabled = prop.getBooleanCredential("ENABLE_CATALOG_COLLECTION", true);
        ai.vAppTemplatesCollectionEnabled = prop.getBooleanCredential("ENABLE_TEMPLATE_COLLECTION",
                true);
        ai.mediaCollectionEnabled = prop.getBooleanCredential("ENABLE_MEDIA_COLLECTION", true);
        ai.oseApiEndpoint = prop.getIdentifier("OSE_API_ENDPOINT");
    }

    /**
     * Retrieves adapter specific metrics.
     *
     * @param adapterSpecificAttributes
     *            adapter specific metrics attributes contain collection time
     *
     * @return returns metric data list
     */
    private MetricDataList getAdapterSpecificMetrics(AdapterPerformanceMetrics adapterSpecificAttributes) {
        // Every metric shares one timestamp, so they all belong to the same point in time. The two
        // thread pool sizes are current configuration, not measurements. An exception stops
        // further additions, but the metrics already added are still returned.
        MetricDataList mdl = new MetricDataList();
        long currentTimeMillis = System.currentTimeMillis();
        try {
            mdl.add(new MetricData(VCloudConstants.METRIC_ADAPTER_PERFORMANCE_RESOURCE_COLLECTION_TIME, currentTimeMillis,
                    adapterSpecificAttributes.getResourceQueryTime()));
            mdl.add(new MetricData(VCloudConstants.METRIC_ADAPTER_PERFORMANCE_RELATIONSHIP_COLLECTION_TIME, currentTimeMillis,
                    adapterSpecificAttributes.getRelationshipQueryTime()));
            mdl.add(new MetricData(VCloudConstants.METRIC_ADAPTER_PERFORMANCE_METRIC_COLLECTION_TIME, currentTimeMillis,
                    adapterSpecificAttributes.getMetricsQueryTime()));
            mdl.add(new MetricData(VCloudConstants.METRIC_ADAPTER_PERFORMANCE_DATA_QUERY_TIME, currentTimeMillis,
                    adapterSpecificAttributes.getDataQueryTime()));
            mdl.add(new MetricData(VCloudConstants.METRIC_ADAPTER_PERFORMANCE_RELATIONSHIPS_PROCESS_TIME, currentTimeMillis,
                    adapterSpecificAttributes.getRelationshipProcessTime()));
            mdl.add(new MetricData(VCloudConstants.METRIC_ADAPTER_PERFORMANCE_EVENTS_PROCESS_TIME, currentTimeMillis,
                    adapterSpecificAttributes.getEventProcessTime()));
            mdl.add(new MetricData(VCloudConstants.METRIC_ADAPTER_PERFORMANCE_METRIC_PROCESS_TIME, currentTimeMillis,
                    adapterSpecificAttributes.getMetricProcessTime()));
            mdl.add(new MetricData(VCloudConstants.METRIC_ADAPTER_PERFORMANCE_TOTAL_COLLECTION_TIME, currentTimeMillis,
                    adapterSpecificAttributes.getTotalCollectionTime()));
            mdl.add(new MetricData(VCloudConstants.METRIC_ADAPTER_PERFORMANCE_CONFIGURATION_COLLECTION_THREAD_POOL_SIZE, currentTimeMillis,
                    VCloudProperties.getInstance().getResourceCollectThreadPoolSize()));
            mdl.add(new MetricData(VCloudConstants.METRIC_ADAPTER_CONFIGURATOIN_RELATIONSHIP_COLLECTION_THREAD_POOL_SIZE, currentTimeMillis,
                    VCloudProperties.getInstance().getRelationshipCollectThreadPoolSize()));
            Boolean amqpStatus = adapterSpecificAttributes.getIsAMQPConnectionSucceeded();
            if (amqpStatus != null) {
                mdl.add(new MetricData(VCloudConstants.METRIC_ADAPTER_AMQP_STATUS, currentTimeMillis,
                        amqpStatus ? 1.0 : 0.0));
            }

            // May query vROps for the cluster ID (cached after its first success) and always
            // queries the VCD UI extensions. A null result only logs an error and leaves this
            // metric out.
            String pluginRegistrationStatus = getPluginRegistrationStatus();
            if (pluginRegistrationStatus != null) {
                mdl.add(new MetricData(VCloudConstants.METRIC_ADAPTER_PLUGIN_REGISTRATION_STATUS, currentTimeMillis,
                        pluginRegistrationStatus));
            } else {
                logger.error("Plugin registration status cannot be retrieved");
            }

            // Stays null until setProductVersion is called; until then no version metric is
            // emitted.
            if (productVersion != null) {
                mdl.add(new MetricData(VCloudConstants.METRIC_ADAPTER_VCD_PRODUCT_VERSION, currentTimeMillis, productVersion));
            } else {
                logger.warn("VCD Product Version cannot be set");
            }

            if (this.sovereignCloudMetrics.size() > 0) {
                mdl.addAll(this.sovereignCloudMetrics);
            } else {
                logger.info("No Sovereign Cloud Compliance Metrics found");
            }

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return mdl;
    }

    /**
     * Monitoring resources come first, then stopped ones. A resource present in both collections
     * appears twice.
     */
    public Collection<ResourceConfig> getAllResourceConfigs() throws VCloudAdapterException {
        Collection<ResourceConfig> mrc = adapterCache.getMonitoringResources();
        Collection<ResourceConfig> src = adapterCache.getStoppedResources();
        Collection<ResourceConfig> arc = new ArrayList<ResourceConfig>();
        arc.addAll(mrc);
        arc.addAll(src);
        return arc;
    }

    public Set<String> getCollectedOrgVdcIds() {
        return collectedOrgVdcIds;
    }

    public Set<String> getCollectedProviderVdcIds() {
        return collectedProviderVdcIds;
    }

    public Set<String> getCollectedVappIds() {
        return collectedVappIds;
    }

    public List<String> getConnectionURLs(AdapterConfig adapterConfig) {
        List<String> returnUrls = new ArrayList<String>();
        ResourceConfig adapterResource = adapterConfig.getAdapterInstResource();
        returnUrls.add(getvCloudApiURL(adapterResource));
        String oseEndpointURL = getOSEApiURL(adapterResource);
        if (oseEndpointURL != null) {
            returnUrls.add(oseEndpointURL);
        }
        return returnUrls;
    }

    private String getvCloudApiURL(ResourceConfig adapterResource) {
        IdentifierCredentialProperties prop = new IdentifierCredentialProperties(adapterLoggerFactory,
                adapterResource);
        String vCloudApiURL = prop.getIdentifier("vCloudHost");
        String httpsPrefix = "https://";
        if (!vCloudApiURL.startsWith(httpsPrefix)) {
            vCloudApiURL = httpsPrefix + vCloudApiURL;
        }
        return vCloudApiURL;
    }

    /**
     * Returns null for an absent or empty OSE_API_ENDPOINT, which tells getConnectionURLs to add
     * nothing.
     */
    private String getOSEApiURL(ResourceConfig adapterResource) {
        IdentifierCredentialProperties prop = new IdentifierCredentialProperties(adapterLoggerFactory,
                adapterResource);
        String oseApiEndpointURL = prop.getIdentifier("OSE_API_ENDPOINT");
        if (oseApiEndpointURL != null && !oseApiEndpointURL.isEmpty()) {
            String httpsPrefix = "https://";
            if (!oseApiEndpointURL.startsWith(httpsPrefix)) {
                oseApiEndpointURL = httpsPrefix + oseApiEndpointURL;
            }
            return oseApiEndpointURL;
        }
        return null;
    }

    public Map<ResourceKey, Map<String, Double>> getVMUUIDDiskUsedSpace() {
        return this.vmtoDiskUsedSpace;
    }

    public Map<String, Collection<String>> getDatastoreMorRefToStoragePolicyRelationship() {
        return this.datastoreMorRefToStoragePolicyRelationship;
    }

    public Map<String, String> getDatastoreMorRefToUUIDMap() {
        return datastoreMorRefToUUID;
    }

    public InstanceProperties getInstProps() {
        return instProps;
    }

    public Queue<Future<?>> getMetricCollectorTasks() {
        return metricCollectorTasks;
    }

    public ExecutorService getMetricCollectTaskExecutor() {
        return metricCollectTaskExecutor;
    }

    public Queue<Future<?>> getRelationshipCollectorTasks() {
        return relationshipCollectorTasks;
    }

    public ExecutorService getRelationshipCollectTaskExecutor() {
        return relationshipCollectTaskExecutor;
    }

    public Map<String, Collection<String>> getRelationshipMap() {
        return relationshipMap;
    }

    public Queue<Future<?>> getResourceCollectorTasks() {
        return resourceCollectorTasks;
    }

    public ExecutorService getResourceCollectTaskExecutor() {
        return resourceCollectTaskExecutor;
    }

    public Map<String, MetricDataList> getResourceToMetricMap() {
        return resourceToMetricMap;
    }

    public Map<String, String> getVcIdTovcUUIDMap() {
        return vcIdTovcUUIDMap;
    }

    public Map<String, String> getSizingPolicyIdToNameMap() {
        return sizingPolicyIdToNameMap;
    }

    public Map<String, IEntity> getVcloudCache() {
        return vcloudCache;
    }

    public VcdClient getVcloudClient() {
        return client;
    }

    public Map<String, Collection<VMEntity>> getvCloudEntityToVMEntityMap() {
        return vCloudEntityToVMEntityMap;
    }

    public Map<String, ResourceDto> getvCloudEntityToNSXEntityMap() {
        return vCloudEntityToNSXEntityMap;
    }

    public Map<String, ResourceDto> getvCloudVCToVCAI() {
        return vCloudVCToVCAI;
    }

    public String getVCloudId() {
        return adapterInstResource.getResourceName();
    }

    public Map<VMEntity, Collection<String>> getVmEntityTovCloudEntityMap() {
        return vmEntityTovCloudEntityMap;
    }

    public boolean isResourceRenameAllowed() {
        return true;
    }

    @Override
    public boolean isResourceRenameAllowed(ResourceKey resourceKey) {
        if (resourceKey != null) {
            if (resourceKey.getResourceName() == null) {
                return false;
            }
        }
        return super.isResourceRenameAllowed(resourceKey);
    }

    /**
     * Fixed list from 38.1 down to 33.0, newest first. Every VcdClientImpl built here gets it
     * except the one from getvCloudJSONClientVersion, which takes a single version.
     */
    public List<ApiVersion> getSupportedVersion() throws VCloudException {
        List<ApiVersion> apiVersions = new ArrayList<ApiVersion>();
        apiVersions.add(ApiVersion.VERSION_38_1);
        apiVersions.add(ApiVersion.VERSION_38_0);
        apiVersions.add(ApiVersion.VERSION_37_0);
        apiVersions.add(ApiVersion.VERSION_36_3);
        apiVersions.add(ApiVersion.VERSION_36_2);
        apiVersions.add(ApiVersion.VERSION_36_1);
        apiVersions.add(ApiVersion.VERSION_36_0);
        apiVersions.add(ApiVersion.VERSION_35_2);
        apiVersions.add(ApiVersion.VERSION_35_0);
        apiVersions.add(ApiVersion.VERSION_34_0);
        apiVersions.add(ApiVersion.VERSION_33_0);
        return apiVersions;
    }

    /**
     * Lazily builds the client once and reuses it until releaseVropsClient clears the field.
     */
    public Client getVRopsClient() {
        if (vRopsClient == null) {
            vRopsClient = createVRopsClient();
        }
        return vRopsClient;
    }

    /**
     * Creates a new vROps client from the adapter settings.
     *
     * @return the new client
     */
    public Client createVRopsClient() {
        // Settings are read at call time, so updateSettings must already have run. The user name
        // and password are captured by the token supplier lambda, so later settings changes do not
        // affect a client that already exists.
        final String url = getSettings().getRestApiUrl();
        final String username = getSettings().getUsername();
        final String password = getSettings().getPassword();

        final ClientConfig conf = ClientConfig.builder().verify("true") // NOSONAR
                .useClusterTruststore(true).tokenAuth(() -> new UsernamePassword(username, password))
                .ignoreHostName(true).allowClientToCommunicateWithOlderServers(true).serverUrl(url).useInternalApis(true).build();

        return Client.newClient(conf);

    }

    /**
     * Checks the organization against the credential type, then reuses client if a getAdmin probe
     * succeeds. Only when the probe fails (including while client is still null) does it build a
     * new client, exchange basic credentials for a JWT and log in with that token. ai's host and
     * credentials are used only in that rebuild path.
     */
    public void login(AdapterInfo ai) throws VCloudException, HttpException, IOException, Exception {
        // SSO logins take neither branch, so their organization is not checked here.
        if (ai.isTenantCredential && !ai.isSsoLogin) {
            if (ai.organization.equalsIgnoreCase("System")) {
                String errMessage = "";
                errMessage = "Organization cannot be system for " + "Tenant Credentials";
                throw new VCloudException(errMessage);
            }
        } else if (!ai.isTenantCredential && !ai.isSsoLogin) {
            if (!ai.organization.equalsIgnoreCase("System")) {
                String errMessage = "";
                errMessage = "Organization should be system for vCloud Credentials";
                throw new VCloudException(errMessage);
            }
        }
        try {
            logger.debug("Try Using Previous Login Session of rest client.");
            client.getAdmin();
        } catch (Exception e) {
            try {
                ClientCredentials credentials = new VcdBasicLoginCredentials(ai.username, ai.password);
                String endpoint = "https://" + ai.vCloudHost + "/api";

                URI myURI = new URI(endpoint);

                CxfClientSecurityContext cxfClientSecurityContext = createCxfClientSecurityContext();

                client = new VcdClientImpl(myURI, getSupportedVersion(), cxfClientSecurityContext);
                client.setCredentials(credentials);

                // Login takes two steps: the basic credentials set above obtain a JWT, and the
                // session is then opened with that JWT.
                String jwt = client.getJwtToken();
                client.loginWithJwt(jwt, null);

                logger.info("Using Api Version : " + client.getClientApiVersion());
                logger.info("Logged in Susscefully as : " + client.getAdmin().getName());
            } catch (VcdErrorException ex) {
                String message = "";
                int httpStatusCode = ex.getHttpStatusCode();

                if (httpStatusCode == 404) {
                    message = "HttpStatusCode:404 Not found error.";
                } else if (httpStatusCode == 401) {
                    message = "HttpStatusCode:401 Invalid credentials or " + "Unauthorized user.";
                } else if (httpStatusCode == 500) {
                    message = "HttpStatusCode:500 Internal server error.";
                } else {
                    message = ex.getMessage();
                }

                String errMessage = "Failed to Login!" + " Host=" + ai.vCloudHost + " Username= " + ai.username + " Organization=" + ai.organization;

                logger.error(errMessage, ex);
                throw new Exception(message);

            } catch (Exception ex) {
                String errMessage = "Failed to Login !" + " Host=" + ai.vCloudHost + " Username= " + ai.username + " Organization=" + ai.organization;
                logger.error(errMessage, ex);
                throw new Exception("Failed to Login : " + ex.getMessage());
            }
        }
    }

    /**
     * Synchronized, so threads that find the session expired at the same moment rebuild it once
     * instead of racing to replace jsonclient. JSON wire format is set after the JWT login on the
     * new client.
     */
    public synchronized VcdClient getvCloudJSONClient() throws Exception {
        try {
            logger.debug("Try Using Previous Login Session of rest client.");
            jsonclient.getAdmin();
        } catch (Exception e) {
            try {
                ClientCredentials credentials = new VcdBasicLoginCredentials(adapterInfo.username, adapterInfo.password);
                String endpoint = "https://" + adapterInfo.vCloudHost + "/api";

                URI myURI = new URI(endpoint);

                CxfClientSecurityContext cxfClientSecurityContext = createCxfClientSecurityContext();

                jsonclient = new VcdClientImpl(myURI, getSupportedVersion(), cxfClientSecurityContext);
                jsonclient.setCredentials(credentials);

                String jwt = jsonclient.getJwtToken();
                jsonclient.loginWithJwt(jwt, null);
                jsonclient.setWireFormat(WireFormat.JSON);
                return jsonclient;

            } catch (Exception ex) {
                StringBuilder errMessage = new StringBuilder();
                errMessage.append("Failed to Login !");
                errMessage.append(" Host=").append(adapterInfo.vCloudHost).append(" Username= ").append(adapterInfo.username).append(" Organization=")
                        .append(adapterInfo.organization);

                logger.error(errMessage.toString(), ex);
                throw new Exception("Failed to Login : " + ex.getMessage());
            }
        }
        return jsonclient;
    }

    /**
     * Not synchronized, and it shares one cached slot. The version argument applies only when a
     * new client is built; while the cached session answers getAdmin, that session is returned
     * whatever version it was built with.
     */
    public VcdClient getvCloudJSONClientVersion(String version) throws Exception {
        try {
            logger.debug("Try Using Previous Login Session of json client.");
            jsonClientVersion.getAdmin();
        } catch (Exception e) {
            try {
                ClientCredentials credentials = new VcdBasicLoginCredentials(adapterInfo.username, adapterInfo.password);
                String endpoint = "https://" + adapterInfo.vCloudHost + "/api";

                URI myURI = new URI(endpoint);

                CxfClientSecurityContext cxfClientSecurityContext = createCxfClientSecurityContext();

                jsonClientVersion = new VcdClientImpl(myURI, version, cxfClientSecurityContext);
                jsonClientVersion.setCredentials(credentials);

                String jwt = jsonClientVersion.getJwtToken();
                jsonClientVersion.loginWithJwt(jwt, null);
                jsonClientVersion.setWireFormat(WireFormat.JSON);
                return jsonClientVersion;

            } catch (Exception ex) {
                StringBuilder errMessage = new StringBuilder();
                errMessage.append("Failed to Login !");
                errMessage.append(" Host=").append(adapterInfo.vCloudHost).append(" Username= ").append(adapterInfo.username).append(" Organization=")
                        .append(adapterInfo.organization);

                logger.error(errMessage.toString(), ex);
                throw new Exception("Failed to Login : " + ex.getMessage());
            }
        }
        return jsonClientVersion;
    }

    /**
     * Creates a TLS SSLContext around the trust manager from getAdapterTrustManager; the null
     * arguments select the default key managers and random source. Its socket factory is wrapped
     * in a CXF context, stored in the field, and that stored context is returned.
     */
    private CxfClientSecurityContext createCxfClientSecurityContext() throws Exception {
        TrustManager[] trustAllCerts = new TrustManager[] { getAdapterTrustManager() };

        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustAllCerts, null);

        SSLSocketFactory sslsocketFactory = sslContext.getSocketFactory();
        setCxfClientSecurityContext(CxfClientSecurityContext.getCxfClientSecurityContext(sslsocketFactory, false));
        return getCxfClientSecurityContext();
    }

    /**
     * Replaces the map reference. prepareForCollection then clears whatever map was passed in.
     */
    public void setVcloudCache(Map<String, IEntity> cache) {
        vcloudCache = cache;
    }

    public void onCollect(ResourceConfig adapterInstResource, Collection<ResourceConfig> monitoringResources) {
        logger.info("Starting Collection");

        long startCollect = System.currentTimeMillis();
        // Runs before retrieveAdapterConfig, so the interval checks use the AdapterInfo from
        // onConfigure or from the previous cycle.
        prepareForCollection();
        // A config error marks the instance down but does not end the cycle, so the AdapterInfo
        // already held stays in use.
        retrieveAdapterConfig();

        try {
            login(adapterInfo);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // Returns before any collector is submitted, so this cycle posts no metrics and marks
            // no resources NOTEXIST.
            setResourceDown(this.adapterInstResource);
            return;
        }

        long startDataQuery = System.currentTimeMillis();
        AdapterPerformanceMetrics adapterPerformanceMetrics = new AdapterPerformanceMetrics();
        collectResources(adapterPerformanceMetrics);
        final Future<?> relationshipProcessorTask;

        if (adapterInfo.isAutoDiscoverySupported) {
            relationshipProcessorTask = processRelationship(adapterPerformanceMetrics);
        } else {
            relationshipProcessorTask = null;
            logger.debug("Auto Discovery Deactivated.");
        }
        final Future<?> eventProcessingTask;

        if (getAdapterInfo().isProcessEvents) {
            eventProcessingTask = processEvents(adapterPerformanceMetrics);
        } else {
            logger.debug("Process Events Deactivated.");
            eventProcessingTask = null;
        }

        // Waits for the metric collectors while relationship and event processing continue on
        // their own threads.
        processMetrics();

        long endDataQuery = System.currentTimeMillis();

        long dataQueryTime = endDataQuery - startDataQuery;
        adapterPerformanceMetrics.setDataQueryTime(dataQueryTime);
        // Both values cover the same span: resource, relationship and metric collection waits
        // together.
        adapterPerformanceMetrics.setMetricsQueryTime(dataQueryTime);

        long startMetricProcess = System.currentTimeMillis();
        metricDataProcessor.processMetrics();
        long endMetricProcess = System.currentTimeMillis();
        long metricProcessTime = endMetricProcess - startMetricProcess;
        adapterPerformanceMetrics.setMetricProcessTime(metricProcessTime);

        // Both processors must finish before setResourceState, which reads the relationship
        // processor's set of entities that no longer exist.
        waitForRelationshipProcessor(relationshipProcessorTask);
        waitForEventProcessor(eventProcessingTask);
        getServiceStatus(adapterPerformanceMetrics);
        metricCollectTaskExecutor.shutdown();

        long endCollect = System.currentTimeMillis();
        long totalCollectionTime = endCollect - startCollect;
        adapterPerformanceMetrics.setTotalCollectionTime(totalCollectionTime);
        // Runs after the total time is set, so total collection time is itself reported. The steps
        // after this line are not counted in it.
        processAdapterSpecificMetrics(adapterPerformanceMetrics);
        addVCDSiteID(adapterInstResource);
        setResourceState(monitoringResources);
        processAsyncMetrics();
        cleanCollection();
        logger.info("Done Collection");

    }

    /**
     * Wraps discovery so any failure, including a vROps query error, yields an empty map and
     * collection carries on without NSX data.
     */
    private Map<UUID, Endpoint> retrieveNSXCredentials() {
        try {
            return discoverNSXEndpoints();
        } catch (Exception e) {
            logger.error("Failed to discover NSX End points: " + e);
            return new HashMap<UUID, Endpoint>();
        }

    }

    /**
     * Queries vROps for all resources of the configured adapter and resource kinds and turns each
     * NSX adapter instance into an endpoint. The endpoint's status and state come from this
     * resource's own status entry. Only NSX-type NSXEndPoint objects are kept, keyed by
     * identifier. If two endpoints share an identifier, the one iterated later wins.
     */
    private Map<UUID, Endpoint> discoverNSXEndpoints() {
        Set<Endpoint> endPointsSet = new CopyOnWriteArraySet<Endpoint>();
        Client cli = getVRopsClient();

        List<ResourceDto> resourceList = VRopsSuiteApiUtil.queryAllResources(cli, VCloudConstants.ADAPTER_KINDS.values(),
                VCloudConstants.INSTANCE_RESOURCE_KINDS.values());
        logger.debug("Before Filter " + resourceList.stream().map(r -> r.getResourceKey()).collect(Collectors.toList()));
        for (ResourceDto resourceDto : resourceList) {
            final com.vmware.ops.api.model.resource.ResourceKey resourcekey = resourceDto.getResourceKey();
            final String adapterKind = resourcekey.getAdapterKindKey();
            final String resourceKind = resourcekey.getResourceKindKey();
            Endpoint endpoint = null;
            switch (adapterKind) {
                case "NSX":
                    if ("NSXAdapter Instance".equals(resourceKind)) {
                        // Returns null for resources this adapter has not registered yet; these
                        // are only queued as new resources, so they yield an endpoint in a later
                        // cycle.
                        endpoint = getNSXEndPoint(cli, resourceDto);
                    }
                    break;
                default:
                    break;
            }
            if (endpoint != null) {
                logger.debug("NSX EndPoint :" + endpoint.getIdentifier());
                endpoint.setStatus(getStatus(resourceDto));
                endpoint.setState(getState(resourceDto));
                endPointsSet.add(endpoint);
            }
        }
        endPointsSet.remove(null);
        logger.info("Endpoints List " + endPointsSet);
        // map endpoint id -- endpoint
        Map<UUID, Endpoint> endpoints = new HashMap<>();
        for (final Endpoint endpoint : endPointsSet) {
            if (EndpointType.NSX.equals(endpoint.getType()) && endpoint instanceof NSXEndPoint) {
                endpoints.put(endpoint.getIdentifier(), endpoint);
            }
        }
        return endpoints;
    }

    /**
     * Picks the status entry whose adapter instance ID equals the resource's own identifier, i.e.
     * how the resource reports on itself. Returns null if the list is null or has no such entry.
     * getState below matches the same way.
     */
    ResourceDataCollectionStatus getStatus(ResourceDto resourceDto) {
        List<ResourceStatusState> resourceStates = resourceDto.getResourceStatusStates();
        if (resourceStates != null) {
            for (ResourceStatusState resourceStatusState : resourceStates) {
                if (resourceDto.getIdentifier().equals(resourceStatusState.getAdapterInstanceId())) {
                    return resourceStatusState.getResourceStatus();
                }
            }
        }
        return null;
    }

    ResourceState getState(ResourceDto resourceDto) {
        List<ResourceStatusState> resourceStates = resourceDto.getResourceStatusStates();
        if (resourceStates != null) {
            for (ResourceStatusState resourceStatusState : resourceStates) {
                if (resourceDto.getIdentifier().equals(resourceStatusState.getAdapterInstanceId())) {
                    return resourceStatusState.getResourceState();
                }
            }
        }
        return null;
    }

    /**
     * Builds an NSX endpoint from a vROps adapter-instance resource. The hosts come from its
     * ManagerHost and VCHost identifiers. Credentials are fetched from vROps, and a fetch failure
     * only logs and leaves them null. The asserts run only when assertions are enabled.
     */
    private NSXEndPoint getNSXEndPoint(Client cli, ResourceDto resourceDto) {
        com.vmware.ops.api.model.resource.ResourceKey resourceKey = resourceDto.getResourceKey();
        assert resourceKey.getAdapterKindKey().equals("NSX");
        assert resourceKey.getResourceKindKey().equals("NSXAdapter Instance");
        ResourceKey rk = MiscUtils.getResourceKey(resourceKey);
        if (isNewResource(rk)) {
            this.collectResult.addNewResource(rk);
            return null;
        }

        logger.debug(" inside NSXEndPoint resourceDto :" + resourceDto.getIdentifier());

        NSXEndPoint endpoint = new NSXEndPoint();
        endpoint.setIdentifier(resourceDto.getIdentifier());
        endpoint.setNsxInstanceName(resourceKey.getName());

        for (ResourceIdentifier identifier : resourceKey.getResourceIdentifiers()) {
            switch (identifier.getName()) {
                case "ManagerHost":
                    endpoint.setNsxManagerHost(identifier.getValue());
                    break;
                case "VCHost":
                    endpoint.setVcenterHost(identifier.getValue());
                    break;
                default:
            }
        }
        logger.debug("inside NSXEndPoint host:" + endpoint.getNsxManagerHost());
        CredentialInstance credential = null;
        try {
            credential = cli.credentialsClient().getCredential(resourceDto.getCredentialInstanceId());
        } catch (Exception ex) {
            logger.info("Security error while getting NSX-V credential");
        }
        // When this adapter monitors the NSX instance, it is marked as receiving data and its own
        // credential properties take part in the lookup.
        final ResourceConfig rc = getMonitoringResource(rk);
        logger.debug("ResourceConfig ::" + rc);
        if (rc != null) {
            setResourceStatus(rc, CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_DATA_RECEIVING);
            IdentifierCredentialProperties identifierCredentialProperties = new IdentifierCredentialProperties(this.adapterLoggerFactory, rc);
            if (credential != null) {
                for (NameValuePair nameValuePair : credential.getFields()) {
                    switch (nameValuePair.getKey()) {
                        case "ManagerUser":
                            // Each field goes through the resource's credential properties, with
                            // the value fetched from vROps passed as the second argument.
                            endpoint.setNsxUsername(identifierCredentialProperties.getCredential("ManagerUser", nameValuePair.getValue()));
                            break;
                        case "ManagerPassword":
                            endpoint.setNsxPassword(identifierCredentialProperties.getCredential("ManagerPassword", nameValuePair.getValue()));
                            break;
                        case "VCUser":
                            endpoint.setVcenterUsername(identifierCredentialProperties.getCredential("VCUser", nameValuePair.getValue()));
                            break;
                        case "VCPassword":
                            endpoint.setVcenterPassword(identifierCredentialProperties.getCredential("VCPassword", nameValuePair.getValue()));
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // Without fetched credentials, the endpoint takes the monitored resource's
                // credential properties as a whole.
                endpoint = getCredential(endpoint, rc);
            }
        } else {
            // we are not storing the credentials in the adapter so get them from the NSX Adapter instance credential
            if (credential != null) {
                // Fetched values are used unchanged. If the fetch failed as well, the endpoint has
                // hosts but no credentials.
                for (NameValuePair nameValuePair : credential.getFields()) {
                    switch (nameValuePair.getKey()) {
                        case "ManagerUser":
                            endpoint.setNsxUsername(nameValuePair.getValue());
                            break;
                        case "ManagerPassword":
                            endpoint.setNsxPassword(nameValuePair.getValue());
                            break;
                        case "VCUser":
                            endpoint.setVcenterUsername(nameValuePair.getValue());
                            break;
                        case "VCPassword":
                            endpoint.setVcenterPassword(nameValuePair.getValue());
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        logger.debug("Final NXS-V Endpoint :" + endpoint);
        return endpoint;
    }

    /**
     * Marks the resource as receiving data and, for NSX endpoints only, attaches its credential
     * properties. A null resourceConfig returns the endpoint unchanged.
     */
    private NSXEndPoint getCredential(NSXEndPoint endpoint, ResourceConfig resourceConfig) {
        if (resourceConfig != null) {
            setResourceStatus(resourceConfig, CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_DATA_RECEIVING);
            if (endpoint.getType() == EndpointType.NSX) {
                IdentifierCredentialProperties identifierCredentialProperties = new IdentifierCredentialProperties(this.adapterLoggerFactory, resourceConfig);
                endpoint.setCredentials(identifierCredentialProperties);
            }
        }
        return endpoint;

    }

    /**
     * Skips the test when no AMQP password is configured, since the AMQP settings read from VCD
     * are tested with that password filled in. Otherwise it fetches the AMQP settings, sets the
     * password, follows the TEST link, posts the settings there and records whether the result is
     * valid. Any exception is logged and leaves the status null.
     */
    private void getServiceStatus(AdapterPerformanceMetrics adapterPerformanceMetrics) {
        AdapterInfo ai = getAdapterInfo();
        if (ai.amqpPassword == null || StringUtils.isEmpty(ai.amqpPassword)) {
            logger.warn("AMQP Password not configured. Skipping AMQP Availability check.");
            // Skipping AMQP check, since AMQP password is not available.
            return;
        }

        try {
            String endpoint = "https://" + getAdapterInfo().vCloudHost + "/api/admin/extension/settings/amqp";

            AmqpSettingsType amqpSettings = getVcloudClient().getResource(new URI(endpoint), AmqpSettingsType.class);
            amqpSettings.setAmqpPassword(ai.amqpPassword);
            LinkType link = VcdUtils.findLink(amqpSettings, RelationType.TEST, "application/vnd.vmware.admin.amqpSettings+xml");
            AmqpSettingsTestType result = client.postResource(URI.create(link.getHref()), "application/vnd.vmware.admin.amqpSettings+xml",
                    client.getVCloudExtensionObjectFactory().createAmqpSettings(amqpSettings), AmqpSettingsTestType.class);
            boolean amqpStatus = result.isValid();
            adapterPerformanceMetrics.setIsAMQPConnectionSucceeded(amqpStatus);

        } catch (Exception e) {
            logger.error("Failed to test AMQP connection", e);
        }

    }

    /**
     * Starts the async processor if it is idle, then applies whatever partial results it has.
     * Results without an entity are skipped. Resources not yet registered are only queued as new.
     * Results from a collector that hit an exception leave the resource's properties untouched.
     * Otherwise each posted metric removes its key from a copy of the current property keys, and
     * deleteMetadataProperty clears the metadata keys left over.
     */
    private void processAsyncMetrics() {
        if (asyncMetricProcessor.start()) {
            logger.debug("started async metric processor");
        } else {
            logger.debug("Previous Async process task is still executing.");
        }
        final List<IAsyncMetricDataCollector> results = asyncMetricProcessor.getPartialResults();
        for (final IAsyncMetricDataCollector asyncMetricDataCollector : results) {
            final IEntity entity = asyncMetricDataCollector.getEntity();
            if (entity == null) {
                continue;
            }

            final ResourceKey resourceKey = entity.getResourceKey();

            if (isNewResource(resourceKey)) {
                this.collectResult.addNewResource(resourceKey);
                continue;
            }

            final ResourceConfig rc = getMonitoringResource(resourceKey);
            if (rc != null && rc.getPropertyData() != null) {

                final boolean exceptionOccurred = asyncMetricDataCollector.isExceptionOccurred();

                logger.debug("Exception Occurred flag value is " + exceptionOccurred + " for resource " + resourceKey);
                if (!exceptionOccurred) {
                    MetricDataList mdl = asyncMetricDataCollector.getMetricDataList();
                    // The keys come from a copy of the property map, so removing them here does
                    // not change rc's own property data.
                    Map<MetricKey, MetricData> propertyMap = new HashMap<>(rc.getPropertyData());
                    Set<MetricKey> propertyKeys = propertyMap.keySet();

                    if (mdl != null && mdl.size() > 0) {
                        for (MetricData md : mdl) {
                            if (addMetricData(rc, md)) {
                                if (propertyKeys.remove(md.getMetricKey())) {
                                    logger.debug("Successfully added metric " + md.getMetricKey() + " for resource " + resourceKey);
                                }
                            } else {
                                logger.debug("Failed to add metric " + md.getMetricKey() + " for resource " + resourceKey);
                            }
                        }

                        deleteMetadataProperty(propertyKeys, rc);
                    } else {
                        logger.debug("async metric data list null or empty for resource " + resourceKey);
                        deleteMetadataProperty(propertyKeys, rc);
                    }
                }
            } else {
                logger.info("resource config is null for resource " + resourceKey);
            }
        }
    }

    /**
     * Re-posts each leftover key whose attribute starts with metadata, in any case, with an empty
     * string value. For example, leftover keys with attributes metadataA, MetadataB and cpuX send
     * empty values for the first two; cpuX is left alone.
     */
    private void deleteMetadataProperty(Set<MetricKey> propertyKeys, ResourceConfig rc) {
        if (!propertyKeys.isEmpty()) {
            for (MetricKey key : propertyKeys) {
                if (key.getAttribute().regionMatches(true, 0, "metadata", 0, 8)) {
                    addMetricData(rc, new MetricData(key, System.currentTimeMillis(), ""));
                    logger.debug("Marking metadata " + key + " to Delete " + " for resource " + rc.getResourceName());
                }

            }
        }
    }

    /**
     * Runs only while the adapter instance is up. A resource is marked NOTEXIST when the
     * relationship processor lists its key as not existing, or when it is named
     * NotExisting:<adapter instance name> or NotExisting:All. With an instance named vcd1, a
     * resource named NotExisting:vcd1 qualifies.
     */
    private void setResourceState(Collection<ResourceConfig> monitoringResources) {
        final boolean isDown = collectResult.getAdapterStatus().getResourceStatus(adapterInstResource.getResourceId()).isDown();
        if (!isDown) {
            try {
                final String resName = "NotExisting:" + getAdapterInstResource().getResourceName();
                final String resNameAll = "NotExisting:All";

                final Set<ResourceKey> nonExistingResources = relationshpProcessor.getNotExistingEntities();

                for (final ResourceConfig resConf : monitoringResources) {
                    if (nonExistingResources.contains(resConf.getResourceKey()) || resName.equals(resConf.getResourceName())
                            || resNameAll.equals(resConf.getResourceName())) {
                        changeResourceState(resConf, StateChangeEnum.NOTEXIST);
                    }
                }
            } catch (final VCloudAdapterException e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Posts each adapter metric separately and only warns when one is rejected, so a single
     * failure does not drop the others.
     */
    private void processAdapterSpecificMetrics(AdapterPerformanceMetrics adapterPerformanceMetrics) {
        try {
            MetricDataList adapterSpecificMetrics = getAdapterSpecificMetrics(adapterPerformanceMetrics);
            for (MetricData metricData : adapterSpecificMetrics) {
                if (!addMetricData(adapterInstResource, metricData)) {
                    logger.warn("Failed to add metric " + metricData.getMetricKey() + " to " + adapterInstResource.getResourceKey());
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

    }

    /**
     * Waits without a timeout. The executor is shut down even when no task was submitted, so each
     * cycle's pool is always ended.
     */
    private void waitForEventProcessor(Future<?> eventProcessingTask) {
        if (eventProcessingTask != null) {
            try {
                eventProcessingTask.get();
            } catch (InterruptedException | ExecutionException e) {
                logger.error(e.getMessage(), e);
            }
        }

        eventProcessorTaskExecutor.shutdown();
    }

    /**
     * Waits without a timeout, then shuts down this cycle's relationship processor executor.
     */
    private void waitForRelationshipProcessor(Future<?> relationshipProcessorTask) {
        if (relationshipProcessorTask != null) {
            try {
                relationshipProcessorTask.get();
            } catch (InterruptedException | ExecutionException e1) {
                logger.error(e1.getMessage(), e1);
            }
        }

        relationshipProcessorTaskExecutor.shutdown();
    }

    /**
     * On failure the previous adapterInfo is kept, and only the instance status changes to down.
     */
    private void retrieveAdapterConfig() {
        try {
            adapterInfo = getAdapterInfo(adapterInstResource);
        } catch (VCloudException e1) {
            logger.error(e1.getMessage(), e1);
            setResourceDown(adapterInstResource);
            return;
        }
    }

    /**
     * Drains metricCollectorTasks with a timeout per task, looping on emptiness so futures queued
     * during the drain are waited on too. Timeouts and failures are logged, and the cycle
     * continues.
     */
    private void processMetrics() {
        // wait for metric collectors to produce data
        Future<?> task;
        logger.debug("waiting for metric collector to complete " + metricCollectorTasks.size());
        while (!metricCollectorTasks.isEmpty()) {
            task = metricCollectorTasks.remove();
            try {
                task.get(VCloudProperties.getInstance().getMetricCollectionTimeoutInMilliseconds(), TimeUnit.MILLISECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                logger.error(e.getMessage(), e);
            }
            logger.debug("waiting for metric collector to complete " + metricCollectorTasks.size());
        }
    }

    /**
     * Marks previous events as processable after the first cycle that collected vApps or VMs. On
     * every cycle except the first, it turns all six interval switches off, so each turns back on
     * only when prepareForCollection finds its interval elapsed. For example: cycles 1 and 2
     * collect vApps, then cycle 3 collects them only if 30 minutes have passed since
     * lastvAppCollectionTime.
     */
    private void cleanCollection() {
        if (collectvApps) {
            setProcessPreviousVAppEvents(true);
        }
        if (collectVMs) {
            setProcessPreviousVMEvents(true);
        }

        if (!isFirstCollectCycle) {
            collectvApps = false;
            collectVMs = false;
            collectMetadata = false;
            collectAdvancedMetrics = false;
            collectOSEMetrics = false;
            resetRelationship = false;
        }

        isFirstCollectCycle = false;
    }

    /**
     * Stores the instance resource, loads the property files and creates the processors only once.
     * It then parses AdapterInfo; a parse failure shuts the executors down, but the previous
     * adapterInfo stays. updateSettings runs either way.
     */
    public void onConfigure(ResourceStatus resStatus, ResourceConfig adapterInstResource) {
        this.adapterInstResource = adapterInstResource;
        assert adapterInstResource != null;
        instProps = new InstanceProperties(adapterInstResource.getResourceName(), adapterInstResource.getResourceId());
        try {
            VCloudProperties.load();
            PluginConfigProperties.getInstance().loadConfigProperties();
        } catch (Exception e) {
            logger.error("Failed to load properties.", e);
        }
        if (relationshpProcessor == null) {
            this.relationshpProcessor = new RelationshipProcessor(adapterLoggerFactory, this);
        }
        if (eventProcessor == null) {
            this.eventProcessor = new EventProcessor(adapterLoggerFactory, this);
        }
        if (metricDataProcessor == null) {
            this.metricDataProcessor = new MetricDataProcessor(adapterLoggerFactory, this);
        }

        try {
            adapterInfo = getAdapterInfo(adapterInstResource);
            logger.info("Done onConfigure");
        } catch (Exception e1) {
            logger.error(e1.getMessage(), e1);
            shutdownExecutors();
        }
        updateSettings();

    }

    /**
     * Reads conf/describe.xml under the adapter home and returns null when it cannot be loaded.
     */
    public AdapterDescribe onDescribe() {
        logger.debug("Starting describe");
        String describeFilename = VCloudConstants.getAdapterHome() + File.separator + "conf" + File.separator
                + "describe.xml";
        AdapterDescribe ad = AdapterDescribe.make(describeFilename);
        if (ad == null) {
            logger.error("Unable to load adapter describe from " + describeFilename);
            return null;
        }
        logger.debug("Describe Complete");
        return ad;
    }

    /**
     * Makes five passes of shutdownNow over every executor that exists, plus the async metric
     * processor. shutdownNow interrupts running tasks and returns the queued tasks it removed, so
     * later passes normally find nothing left.
     */
    private void shutdownExecutors() {
        int maxtry = 5;
        List<Runnable> resouceTasks, relationshipTasks, metricTasks;
        do {

            if (resourceCollectTaskExecutor != null) {
                resouceTasks = resourceCollectTaskExecutor.shutdownNow();
                logger.debug("Running resouceTasks " + resouceTasks.size());
            }
            if (relationshipCollectTaskExecutor != null) {
                relationshipTasks = relationshipCollectTaskExecutor.shutdownNow();
                logger.debug("Running relationshipTasks " + relationshipTasks.size());
            }
            if (metricCollectTaskExecutor != null) {
                metricTasks = metricCollectTaskExecutor.shutdownNow();
                logger.debug("Running metricTasks " + metricTasks.size());
            }
            if (eventProcessorTaskExecutor != null) {
                eventProcessorTaskExecutor.shutdownNow();
            }
            if (relationshipProcessorTaskExecutor != null) {
                relationshipProcessorTaskExecutor.shutdownNow();
            }
            asyncMetricProcessor.shutdown();
        } while (--maxtry > 0);
    }

    public void onStopCollection() {
        shutdownExecutors();
        releaseVropsClient();
    }

    /**
     * Stops the executors and releases the vROps token after the base class has discarded its own
     * state.
     */
    @Override
    public void onDiscard() {
        super.onDiscard();
        shutdownExecutors();
        releaseVropsClient();
    }

    /**
     * Releases the token on the server side and clears the field, so the next getVRopsClient call
     * builds a new client.
     */
    private void releaseVropsClient() {
        if (vRopsClient != null) {
            vRopsClient.userAndAuthManagementClient().releaseToken();
            vRopsClient = null;
        }
    }

    /**
     * Returns null when the request has no instance resource or AdapterInfo cannot be parsed. Note
     * that adapterInfo is replaced by the discovered instance's settings.
     */
    public DiscoveryResult onDiscover(DiscoveryParam discParam) {
        logger.debug("......................Discovery Started");
        DiscoveryResult result = null;
        ResourceConfig adapterInstResource = discParam.getAdapterInstResource();
        if (adapterInstResource != null) {
            try {
                adapterInfo = getAdapterInfo(adapterInstResource);
                result = performDiscovery(adapterInstResource);
            } catch (VCloudException e) {
                logger.error(e.getMessage(), e);
            }
        }
        logger.debug("......................Discovery Completed");

        return result;
    }

    /**
     * Parses the instance settings and logs in; true means login succeeded. Each failure layer
     * sets its own localized message: VCloudException text as is, other login errors prefixed with
     * Login Failed, parse errors, and finally errors reading the TestParam itself.
     */
    public boolean onTest(final TestParam testParam) {
        try {
            ResourceConfig adapterInstResource = testParam.getAdapterConfig().getAdapterInstResource();

            try {
                AdapterInfo ai = getAdapterInfo(adapterInstResource);
                logger.debug("Host=" + ai.vCloudHost + " user=" + ai.username);

                try {

                    login(ai);

                    return true;
                } catch (VCloudException e) {
                    testParam.setLocalizedMsg(LocalizedMsg._tr(adapterNamespace, e.getMessage()));
                    logger.error(e.getMessage(), e);
                    return false;
                } catch (Exception e) {
                    testParam.setLocalizedMsg(LocalizedMsg._tr(adapterNamespace, "Login Failed : " + e.getMessage()));
                    logger.error(e.getMessage(), e);
                    return false;
                }
            } catch (Exception e) {
                testParam.setLocalizedMsg(LocalizedMsg._tr(adapterNamespace, "Failed to get " + "AdapterInstanceInfo !!"));
                logger.error(e.getMessage(), e);
                return false;
            }
        } catch (Exception e) {
            testParam.setLocalizedMsg(
                    LocalizedMsg._tr(adapterNamespace, "Failed to get Adapter Instance Resource from " + "TestParam !"));
            logger.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Logs in, runs the same collector tree as a collect cycle, then waits on every queued future
     * without timeouts and turns the cache into a DiscoveryResult. Tenant scope here depends on
     * the credential key alone, so only VCLOUDCREDTEN selects the tenant collectors. Every cached
     * entity becomes a resource; children missing from the cache are skipped. Each parent gets a
     * relationship entry, even with no children. Any exception is logged and the result built so
     * far is returned.
     */
    private DiscoveryResult performDiscovery(ResourceConfig adapterInstResource) throws VCloudException {
        final DiscoveryResult result = new DiscoveryResult(adapterInstResource);
        this.adapterInstResource = adapterInstResource;
        Relationships relationships = new Relationships();
        try {
            boolean tenantCredential = false;
            login(adapterInfo);
            final CredentialConfig credentialConfig = adapterInstResource.getResourceCredential();
            final String credentialKey = credentialConfig.getCredentialKey();
            if (credentialKey.equals("VCLOUDCREDTEN")) {
                tenantCredential = true;
                logger.info("Work is in progress to support vCloud Credential Tenant");
            }
            prepareForCollection();
            if (tenantCredential == false) {
                collectAdminResources();
            } else {
                collectTenantResources();
            }

            Future<?> task;
            for (Iterator<?> iter = getResourceCollectorTasks().iterator(); iter.hasNext();) {
                task = (Future<?>) iter.next();
                task.get();
            }
            resourceCollectTaskExecutor.shutdown();

            for (Iterator<?> iter = getRelationshipCollectorTasks().iterator(); iter.hasNext();) {
                task = (Future<?>) iter.next();
                task.get();
            }
            relationshipCollectTaskExecutor.shutdown();

            for (Iterator<?> iter = getMetricCollectorTasks().iterator(); iter.hasNext();) {
                task = (Future<?>) iter.next();
                task.get();
            }
            // Discovery does no metric, relationship or event processing, so these pools are ended
            // with shutdownNow.
            metricCollectTaskExecutor.shutdownNow();

            relationshipProcessorTaskExecutor.shutdownNow();
            eventProcessorTaskExecutor.shutdownNow();

            // Add resources
            IEntity parentEntity;
            IEntity childEntity;
            ResourceKey parentResourceKey;
            HashSet<ResourceKey> childResourceKeys;
            Collection<String> children;
            String key;
            for (Iterator<String> parentsIt = vcloudCache.keySet().iterator(); parentsIt.hasNext();) {
                key = parentsIt.next();
                parentEntity = vcloudCache.get(key);
                parentResourceKey = parentEntity.getResourceKey();
                result.addResource(new ResourceConfig(parentResourceKey));
                children = relationshipMap.get(key);
                childResourceKeys = new HashSet<ResourceKey>();
                if (children != null) {
                    for (Iterator<String> cit = children.iterator(); cit.hasNext();) {
                        key = cit.next();
                        childEntity = vcloudCache.get(key);
                        if (childEntity != null) {
                            result.addResource(new ResourceConfig(childEntity.getResourceKey()));
                            childResourceKeys.add(childEntity.getResourceKey());
                        }
                    }
                }
                relationships.addRelationships(parentResourceKey, childResourceKeys);
            }
            result.addRelationships(relationships);
        } catch (Exception e) {
            logger.error("Failed to perform discovery.", e);
        }
        logger.info("Processing results");
        return result;
    }

    /**
     * Builds fresh pools sized from VCloudProperties; the event and relationship processors get
     * single threads. It then clears the per-cycle caches and turns on each interval switch whose
     * interval has elapsed. adapterInfo must be set before this runs, because even on the first
     * cycle the metadata and later checks read its intervals. A switch that is already on keeps
     * its timestamp.
     */
    private void prepareForCollection() {
        resourceCollectTaskExecutor = Executors
                .newFixedThreadPool(VCloudProperties.getInstance().getResourceCollectThreadPoolSize());
        relationshipCollectTaskExecutor = Executors
                .newFixedThreadPool(VCloudProperties.getInstance().getRelationshipCollectThreadPoolSize());
        metricCollectTaskExecutor = Executors
                .newFixedThreadPool(VCloudProperties.getInstance().getMetricCollectThreadPoolSize());
        eventProcessorTaskExecutor = Executors.newSingleThreadExecutor();
        relationshipProcessorTaskExecutor = Executors.newSingleThreadExecutor();

        vcloudCache.clear();
        relationshipMap.clear();
        resourceToMetricMap.clear();
        vCloudEntityToVMEntityMap.clear();
        vmEntityTovCloudEntityMap.clear();
        vcIdTovcUUIDMap.clear();
        resourceCollectorTasks.clear();
        dataStoreToTags.clear();
        metricCollectorTasks.clear();
        relationshipCollectorTasks.clear();
        datastoreInternalIdToUUID.clear();
        vmUUIDToResourceKey.clear();
        datastoreUUIDToResourceKey.clear();
        hostNameToResourceKey.clear();
        sovereignCloudMetrics.clear();
        vmtoDiskUsedSpace.clear();
        collectedVappIds.clear();
        collectedOrgVdcIds.clear();
        collectedProviderVdcIds.clear();
        collectedOrgIds.clear();
        Calendar currentTime = Calendar.getInstance();
        if (!collectvApps) {
            Calendar vAppTimeToCollect = (Calendar) lastvAppCollectionTime.clone();
            vAppTimeToCollect.add(Calendar.MINUTE, adapterInfo.vappCollectionInterval);
            // For example, with the last vApp collection at 10:00 and an interval of 30, a cycle
            // starting at 10:30 or later turns the switch on and records its start time as the new
            // base.
            if (currentTime.compareTo(vAppTimeToCollect) >= 0) {
                collectvApps = true;
                lastvAppCollectionTime = currentTime;
            }
        }
        if (!collectVMs) {
            Calendar vmTimeToCollect = (Calendar) lastVMCollectionTime.clone();
            vmTimeToCollect.add(Calendar.MINUTE, adapterInfo.vmCollectionInterval);
            if (currentTime.compareTo(vmTimeToCollect) >= 0) {
                collectVMs = true;
                lastVMCollectionTime = currentTime;
            }
        }
        if (!collectMetadata) {
            Calendar metadataTimeToCollect = (Calendar) lastMetadataCollectionTime.clone();
            metadataTimeToCollect.add(Calendar.MINUTE, adapterInfo.metadataCollectionInterval);
            if (currentTime.compareTo(metadataTimeToCollect) >= 0) {
                collectMetadata = true;
                lastMetadataCollectionTime = currentTime;
            }
        }

        if (!resetRelationship) {
            Calendar resetRelationshipTime = (Calendar) lastResetRelationshipTime.clone();
            resetRelationshipTime.add(Calendar.MINUTE, adapterInfo.resetRelationInterval);
            if (currentTime.compareTo(resetRelationshipTime) >= 0) {
                logger.debug("Reset Relationship set to true");
                resetRelationship = true;
                lastResetRelationshipTime = currentTime;
            }
        }

        if (!collectAdvancedMetrics) {
            Calendar advancedMetricsTimeToCollect = (Calendar) lastAdvancedMetricsCollectionTime.clone();
            advancedMetricsTimeToCollect.add(Calendar.MINUTE, adapterInfo.advancedMetricsCollectionInterval);
            if (currentTime.compareTo(advancedMetricsTimeToCollect) >= 0) {
                collectAdvancedMetrics = true;
                lastAdvancedMetricsCollectionTime = currentTime;
            }
        }

        if (!collectOSEMetrics) {
            Calendar oseMetricsTimeToCollect = (Calendar) lastOSEMetricsCollectionTime.clone();
            oseMetricsTimeToCollect.add(Calendar.MINUTE, adapterInfo.oseMetricsCollectionInterval);
            if (currentTime.compareTo(oseMetricsTimeToCollect) >= 0) {
                collectOSEMetrics = true;
                lastOSEMetricsCollectionTime = currentTime;
                // The cached usage values are dropped only when OSE metrics become due, so these
                // cycles start from empty values.
                cachedCloudianUsage.clear();
            }
        }

        logger.info("Collecting VMs: " + collectVMs);
        logger.info("Collecting VApps: " + collectvApps);
        logger.info("Collecting Metadata: " + collectMetadata);
        logger.info("Collecting Advanced Metrics: " + collectAdvancedMetrics);
        logger.info("Collecting OSE Metrics: " + collectOSEMetrics);
    }

    /**
     * Runs event processing on the single-thread event executor and records its duration into the
     * shared metrics holder. VCloudAdapterException and VCloudException are only logged. Any other
     * exception surfaces through Future.get in waitForEventProcessor.
     */
    private Future<?> processEvents(final AdapterPerformanceMetrics adapterPerformanceMetrics) {
        logger.debug("Process Events enabled.");
        Future<?> eventProcessorTask = eventProcessorTaskExecutor.submit(new Runnable() {

            @Override
            public void run() {
                try {
                    long eventProcessStartTime = System.currentTimeMillis();
                    eventProcessor.processEvents(collectResult, adapterInfo.isTenantCredential);
                    long eventProcessEndTime = System.currentTimeMillis();
                    long eventProcessTime = eventProcessEndTime - eventProcessStartTime;
                    logger.info("It took " + eventProcessTime + " ms to process the vCloud Events");
                    adapterPerformanceMetrics.setEventProcessTime(eventProcessTime);
                } catch (final VCloudAdapterException | VCloudException e) {
                    logger.error(e.getMessage(), e);
                }
            }
        });
        return eventProcessorTask;
    }

    /**
     * Runs relationship processing on its single-thread executor and records its duration. Only
     * VCloudAdapterException is caught here; anything else reaches waitForRelationshipProcessor
     * through Future.get.
     */
    private Future<?> processRelationship(final AdapterPerformanceMetrics adapterPerformanceMetrics) {
        Future<?> relationshipExecutorTask = this.relationshipProcessorTaskExecutor.submit(new Runnable() {

            @Override
            public void run() {
                try {
                    long startRelationshipProcess = System.currentTimeMillis();
                    relationshpProcessor.processRelationship(collectResult, true);
                    long endRelationshipProcess = System.currentTimeMillis();
                    long relationshipProcessTime = endRelationshipProcess - startRelationshipProcess;
                    adapterPerformanceMetrics.setRelationshipProcessTime(relationshipProcessTime);

                } catch (final VCloudAdapterException e) {
                    logger.error(e.getMessage(), e);
                }
            }
        });
        return relationshipExecutorTask;
    }

    public void setClient(VcdClient client) {
        this.client = client;
    }

    public void setEventProcessorTaskExecutor(ExecutorService eventProcessorTaskExecutor) {
        this.eventProcessorTaskExecutor = eventProcessorTaskExecutor;
    }

    public void setMetricCollectTaskExecutor(ExecutorService metricCollectTaskExecutor) {
        this.metricCollectTaskExecutor = metricCollectTaskExecutor;
    }

    public void setRelationshipCollectTaskExecutor(ExecutorService relationshipCollectTaskExecutor) {
        this.relationshipCollectTaskExecutor = relationshipCollectTaskExecutor;
    }

    public void setRelationshipProcessorTaskExecutor(ExecutorService relationshipProcessorTaskExecutor) {
        this.relationshipProcessorTaskExecutor = relationshipProcessorTaskExecutor;
    }

    public void setResourceCollectTaskExecutor(ExecutorService resourceCollectTaskExecutor) {
        this.resourceCollectTaskExecutor = resourceCollectTaskExecutor;
    }

    /**
     * Waits without a timeout and only logs failures, so callers go on to submit dependent
     * collectors even when this task failed.
     */
    private void waitForTaskToComplete(Future<?> task) {
        try {
            task.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error("Something went wrong while executing task", e);
        }
    }

    public void setAdapterInfo(AdapterInfo adapterInfo) {
        this.adapterInfo = adapterInfo;
    }

    public void setResourceToMetricsMap(Map<String, MetricDataList> resourceToMetricsMap) {
        this.resourceToMetricMap = resourceToMetricsMap;
    }

    public boolean isFirstCollectCycle() {
        return isFirstCollectCycle;
    }

    public void setFirstCollectCycle(boolean isFirstCollectCycle) {
        this.isFirstCollectCycle = isFirstCollectCycle;
    }

    /**
     * @return the AsyncMetricProcessor
     */
    public AsyncMetricProcessor getAsyncMetricProcessor() {
        return asyncMetricProcessor;
    }

    /**
     * Built during field initialization with this, before the constructor assigns logger, so it
     * must not use the adapter's logger at construction time.
     */
    private AsyncMetricProcessor asyncMetricProcessor = new AsyncMetricProcessor(this);

    /**
     * Tenant-credential instances get NO_PERMISSION for every request type. REGISTER and
     * UNREGISTER use a client built from the credentials in the request, VALIDATE_SESSION returns
     * the session details for the given token, and other types return null. VCloudAdapterException
     * maps to INVALID_LOGIN and any other exception to VCD_EXCEPTION.
     */
    public VcdCommunicationResponse handleVcdCommunication(VcdCommunicationRequest request) {
        logger.info("Processing request : " + request.getRequestType() + ". Tenant Credential type " + this.getAdapterInfo().isTenantCredential);

        if (this.getAdapterInfo().isTenantCredential) {

            logger.debug(
                    "VMware Cloud Director Tenant does not have permission to register/unregister VMware "
                            + "Cloud Director plugin : No Permission for Tenant");
            return new VcdCommunicationResponse(VcdExceptionTypes.NO_PERMISSION,
                    LocalizedMsg._tr(adapterNamespace,
                            "VMware Cloud Director Tenant does not have permission to register/unregister VMware "
                            + "Cloud Director plugin for Aria Ops."));
        }
        try {
            VcdSessionValidationResponse currentSessionData = null;
            switch (request.getRequestType()) {
                case REGISTER:
                case UNREGISTER:
                    VCloudPluginRegistrationManager vCloudPluginRegManager = new VCloudPluginRegistrationManager(this, getvCloudClientPluginDiffCredential(
                            request));
                    return vCloudPluginRegManager.handleVCloudPluginRegistration(request);
                case VALIDATE_SESSION:

                    VcdSessionValidationRequest validationRequestRequest = (VcdSessionValidationRequest) request;
                    currentSessionData = getCurrentSessionData(validationRequestRequest.getSessionId());
                    break;
                default:
                    return null;

            }
            return currentSessionData;
        } catch (VCloudAdapterException ex) {
            return new VcdCommunicationResponse(VcdExceptionTypes.INVALID_LOGIN,
                    LocalizedMsg._tr(adapterNamespace, "Failed to Login! Reason: %1", ex.getLocalizedMessage()));
        } catch (Exception e) {
            return new VcdCommunicationResponse(VcdExceptionTypes.VCD_EXCEPTION,
                    LocalizedMsg._tr(adapterNamespace, "Failed to Login! Reason: %1", e.getLocalizedMessage()));
        }

    }

    private VcdClient getvCloudClientPluginDiffCredential(VcdCommunicationRequest request) throws Exception {
        try {
            logger.debug("Try Using Previous Login Session of json client.");
            pluginJsonClientCredential.getAdmin();
        } catch (Exception e) {
            if (request.getVcdUserName() != null && !request.getVcdUserName().isEmpty() && request.getVcdPassword() != null
                    && !request.getVcdPassword().isEmpty()) {
                try {
                    String userName = request.getVcdUserName();
                    if (!userName.contains("@")) {
                        userName = userName + "@" + "System";
                    }
                    ClientCredentials credentials = new VcdBasicLoginCredentials(userName, request.getVcdPassword());
                    String endpoint = "https://" + adapterInfo.vCloudHost + "/api";

                    URI myURI = new URI(endpoint);

                    CxfClientSecurityContext cxfClientSecurityContext = createCxfClientSecurityContext();
                    pluginJsonClientCredential = new VcdClientImpl(myURI, getSupportedVersion(), cxfClientSecurityContext);
                    pluginJsonClientCredential.setCredentials(credentials);

                    String jwt = pluginJsonClientCredential.getJwtToken();
                    pluginJsonClientCredential.loginWithJwt(jwt, null);
                    pluginJsonClientCredential.setWireFormat(WireFormat.JSON);
                    return pluginJsonClientCredential;

                } catch (Exception ex) {
                    StringBuilder errMessage = new StringBuilder();
                    errMessage.append("Failed to Login !");
                    errMessage.append(" Host=").append(adapterInfo.vCloudHost).append(" Username= ").append(adapterInfo.username).append(" Organization=")
                            .append(adapterInfo.organization);

                    logger.error(errMessage.toString(), ex);
                    throw new Exception("Failed to Login : " + ex.getMessage());
                }
            } else {
                logger.error("User Name/Password either null or empty. Please try with username/password");
            }
        }
        return pluginJsonClientCredential;
    }

    /**
     * Queries the current-session endpoint on the host of the main client, so login must have set
     * client. A non-empty body is parsed into session details. An empty body, or any exception,
     * becomes an INVALID_LOGIN response carrying the reason.
     */
    private VcdSessionValidationResponse getCurrentSessionData(String refreshToken) {
        BasePluginDetail responseDetail = new BasePluginDetail();
        VCloudPluginClient vcloudPluginClient = new VCloudPluginClient(this, refreshToken);

        VcdSessionValidationResponse response = new VcdSessionValidationResponse();

        String httpsurl = String.format("https://%s/cloudapi/1.0.0/sessions/current", getVcloudClient().getEndpoint().getHost());

        try {
            vcloudPluginClient.executeGetDataWithSession(httpsurl, refreshToken, responseDetail);
            String responseData = responseDetail.getResponseData();

            if (responseData != null && !responseData.isEmpty()) {
                response.setVcdUserSessionDetails(convertJsonToVcdUserSessionDetails(responseData));
                logger.info("Sucessfully response with session data: " + responseData);
            } else {
                response = new VcdSessionValidationResponse(VcdExceptionTypes.INVALID_LOGIN,
                        LocalizedMsg._tr(adapterNamespace, "Failed to Login! Reason: %1", responseDetail.getResponseErrorMessage()));
            }

        } catch (IOException e) {
            response = new VcdSessionValidationResponse(VcdExceptionTypes.INVALID_LOGIN,
                    LocalizedMsg._tr(adapterNamespace, "Failed to Login! Reason: %1", e.getMessage()));
        } catch (Exception e) {
            response = new VcdSessionValidationResponse(VcdExceptionTypes.INVALID_LOGIN,
                    LocalizedMsg._tr(adapterNamespace, "Failed to Login! Reason: %1", e.getMessage()));
        }
        return response;

    }

    /**
     * Reads id, location, user, org, roles, roleRefs and sessionIdleTimeoutMinutes from the
     * session JSON. A missing user or org becomes null, and missing role arrays become empty sets.
     * json-simple parses integral numbers as Long, which is why the idle timeout is cast to Long.
     */
    @SuppressWarnings("unchecked")
    private VcdUserSessionDetails convertJsonToVcdUserSessionDetails(String responseData) throws JsonProcessingException, ParseException {
        // convert String to JSON object
        JSONObject jsonObject = (JSONObject) new JSONParser().parse(responseData);

        String id = (String) jsonObject.get("id");
        String location = (String) jsonObject.get("location");

        JSONObject user = ((JSONObject) jsonObject.get("user"));
        NameAndId userNameId = null;

        if (user != null) {
            userNameId = new NameAndId((String) user.get("name"), (String) user.get("id"));
        }

        JSONObject org = ((JSONObject) jsonObject.get("org"));
        NameAndId orgNameId = null;
        if (org != null) {
            orgNameId = new NameAndId((String) org.get("name"), (String) org.get("id"));

        }

        Set<String> roleSet = new HashSet<String>();
        JSONArray roles = (JSONArray) jsonObject.get("roles");
        if (roles != null && roles.size() > 0) {
            for (int i = 0; i < roles.size(); i++) {
                roleSet.add((String) roles.get(i));
            }
        }

        Set<NameAndId> roleRefsSet = new HashSet<NameAndId>();
        JSONArray roleRefs = (JSONArray) jsonObject.get("roleRefs");
        if (roleRefs != null && roleRefs.size() > 0) {
            for (int i = 0; i < roleRefs.size(); i++) {
                JSONObject roleRefsObj = (JSONObject) roleRefs.get(i);
                roleRefsSet.add(new NameAndId((String) roleRefsObj.get("name"), (String) roleRefsObj.get("id")));

            }
        }

        Long sessionIdleTimeoutMinutes = (Long) jsonObject.get("sessionIdleTimeoutMinutes");

        logger.info("Final response session data: " + id + " orgNameId " + orgNameId + " userNameId " + userNameId + " sessionIdleTimeoutMinutes "
                + sessionIdleTimeoutMinutes);

        VcdUserSessionDetails userSessionDetails = new VcdUserSessionDetails(id, orgNameId, userNameId, location, roleSet, roleRefsSet,
                sessionIdleTimeoutMinutes);

        return userSessionDetails;
    }

    /**
     * Returns vROps plugin registration status.
     *
     * @return registration status of the vROps plugin
     */
    private String getPluginRegistrationStatus() {
        // Reports Registered when a VCD UI plugin whose name matches the configured name (ignoring
        // case) has a link containing this vROps cluster ID and READY status. For example, two
        // matching plugins, one READY but linked to another cluster and one DISABLED, give Not
        // registered. Null means the cluster ID or the plugin list could not be fetched.
        String clusterId = getVropsClusterId();
        if (clusterId == null) {
            logger.error("Failed to get vROps cluster ID. Skip processing");
            return null;
        }

        final String uiExtensionsEndpoint = String.format("https://%s/cloudapi/extensions/ui",
                getAdapterInfo().vCloudHost);

        UiPluginMetadataResponse[] uiPluginMetadataResponses;
        try {
            uiPluginMetadataResponses = getVcloudClient().getOpenApiClient().getResource(new URI(uiExtensionsEndpoint), UiPluginMetadataResponse[].class);
        } catch (Exception e) {
            logger.error("Failed to get VCD plugin extensions metadata", e);
            return null;
        }
        String pluginName = PluginConfigProperties.getInstance().getProperty("vcd.operation.plugin.pluginName", "Aria Operations Plugin");
        List<UiPluginMetadataResponse> vropsPluginMetadataResponses =
                Arrays.stream(uiPluginMetadataResponses).filter(m -> m.getPluginName().equalsIgnoreCase(pluginName)).collect(Collectors.toList());
        for (UiPluginMetadataResponse vropsPluginMetadata : vropsPluginMetadataResponses) {
            if (vropsPluginMetadata.getLink().contains(vropsClusterId)
                    && vropsPluginMetadata.getPluginStatus() == UiPluginMetadataResponse.PluginStatusEnum.READY) {
                return "Registered";
            }
        }
        return "Not registered";
    }

    /**
     * Returns vROps cluster ID.
     *
     * @return vROps cluster ID
     */
    public String getVropsClusterId() {
        // Retries the vROps lookup on every call while the ID is blank. Once an ID is found it is
        // kept for the adapter's lifetime.
        if (org.apache.commons.lang3.StringUtils.isBlank(vropsClusterId)) {
            try {
                vropsClusterId = getVRopsClient().deploymentInternalClient().getClusterInfo().getClusterId().toString();
            } catch (Exception e) {
                logger.error("Unable to get vROps cluster ID", e);
            }
        }
        return vropsClusterId;
    }

    /**
     * Copies the instance's resource key with all identifiers and adds or updates VCD_SITE_ID.
     * That identifier is not part of uniqueness, so the uniqueness identifiers match the original
     * key's. Without a site ID it logs an error and changes nothing.
     */
    private void addVCDSiteID(ResourceConfig adapterInstResource) {
        String vcdSiteID = getVCDSiteID();
        if (vcdSiteID == null) {
            logger.error("Unable to set VCD Site ID identifier for vCD instance " + adapterInstResource);
            return;
        }
        ResourceKey rKey = adapterInstResource.getResourceKey();
        ResourceKey newResourceKey = new ResourceKey(rKey.getResourceName(), rKey.getResourceKind(), rKey.getAdapterKind());
        List<ResourceIdentifierConfig> identifierConfigs = rKey.getIdentifiers();
        for (ResourceIdentifierConfig identifierConfig : identifierConfigs) {
            newResourceKey.addIdentifier(new ResourceIdentifierConfig(identifierConfig.getKey(), identifierConfig.getValue(), identifierConfig.isPartOfUniqueness()));
        }
        newResourceKey.addOrUpdateIdentifier(new ResourceIdentifierConfig("VCD_SITE_ID", vcdSiteID, false));
        // update resource key
        getMonitoringResource(newResourceKey);
    }

    /**
     * Takes the text after the last @ in the current session's location: tenant@site-1 gives
     * site-1. The value is cached once found. A failed call, missing location or location without
     * @ returns null, and the lookup runs again next time.
     */
    private String getVCDSiteID() {
        if (org.apache.commons.lang3.StringUtils.isBlank(vcdSiteId)) {
            final String currenSessionEndpoint = String.format("https://%s/cloudapi/1.0.0/sessions/current",
                    getAdapterInfo().vCloudHost);
            Session currentSession;
            try {
                currentSession = getVcloudClient().getOpenApiClient().getResource(new URI(currenSessionEndpoint), Session.class);
            } catch (Exception e) {
                logger.error("Failed to get VCD current session info", e);
                return null;
            }
            String location = currentSession.getLocation();
            if (location == null) {
                logger.error("Location is not set in current session API response");
                return null;
            }
            int indexOfAt = location.lastIndexOf("@");
            if (indexOfAt == -1) {
                logger.error("Wrong Location format in current session API response");
                return null;
            }
            vcdSiteId = location.substring(indexOfAt + 1);
        }
        return vcdSiteId;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

}
