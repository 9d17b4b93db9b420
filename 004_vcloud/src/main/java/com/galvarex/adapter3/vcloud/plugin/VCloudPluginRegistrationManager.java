/*
 * Manages a UI extension plugin in a Cloud Director (VCD) instance through the cloudapi
 * extensions/ui REST endpoints, and answers register and unregister requests.
 * handleVCloudPluginRegistration dispatches each request and turns every failure into a
 * VcdCommunicationResponse. Registration checks the JWT token, removes a legacy plugin and looks
 * up the configured name, force-deleting that plugin when asked. It then creates, prepares and
 * uploads the plugin and configures external endpoints according to the API version. One
 * PluginDetail carries ids, links and response codes from step to step, and an existing plugin
 * counts as this instance's own when this instance's cluster id appears in its link.
 */
package com.galvarex.adapter3.vcloud.plugin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.exceptions.OtherPluginAlreadyRegisteredException;
import com.galvarex.adapter3.vcloud.exceptions.PluginAlreadyRegisteredException;
import com.galvarex.adapter3.vcloud.exceptions.VCloudAdapterException;
import com.galvarex.adapter3.vcloud.plugin.model.CreatePluginRequestPayload;
import com.galvarex.adapter3.vcloud.plugin.model.PluginDetail;
import com.galvarex.adapter3.vcloud.plugin.model.PluginUploadSpecification;
import com.galvarex.adapter3.vcloud.properties.PluginConfigProperties;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.galvarex.alive.common.adapter3.Logger;
import com.galvarex.alive.common.vcd.VcdCommunicationRequest;
import com.galvarex.alive.common.vcd.VcdCommunicationResponse;
import com.galvarex.alive.common.vcd.VcdExceptionTypes;
import com.galvarex.alive.common.vcd.VcdRegistrationRequest;
import com.vmware.vcloud.api.rest.client.VcdClient;
import com.vmware.vcloud.api.rest.version.ApiVersion;
import com.vmware.vcloud.rest.openapi.model.UiPluginMetadataResponse;
import com.vmware.vcops.common.l10n.LocalizedMsg;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;

import javax.ws.rs.core.Response;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Holds only its collaborators and no per-request state, so one instance can serve repeated
 * register and unregister calls. Every URL it builds uses the https scheme and the host of
 * vcdClient's endpoint.
 */
public class VCloudPluginRegistrationManager {

    /**
     * Obtained from the adapter's logger factory in the constructor; it is the only field not
     * declared final.
     */
    private Logger logger;
    private final VCloudAdapter vcloudAdapter;
    private final VCloudPluginClient vcloudPluginClient;
    private final PluginConfigProperties pluginConfigProperties;
    private final VcloudExternalEndpointProxyManager vCloudExternalEndpointProxyManager;
    private final VcdClient vcdClient;

    /**
     * Wires the helpers so they all share one adapter and one VcdClient. The plugin client is
     * built before the proxy manager because the proxy manager takes it as a constructor argument.
     */
    public VCloudPluginRegistrationManager(VCloudAdapter vcloudAdapter, VcdClient vcdClient) {

        this.logger = vcloudAdapter.getAdapterLoggerFactory().getLogger(this.getClass());
        this.vcloudAdapter = vcloudAdapter;
        this.vcloudPluginClient = new VCloudPluginClient(this.vcloudAdapter, vcdClient);
        this.vcdClient = vcdClient;
        // Every property lookup below goes through this shared instance and passes a default value
        // alongside each key.
        this.pluginConfigProperties = PluginConfigProperties.getInstance();

        this.vCloudExternalEndpointProxyManager = new VcloudExternalEndpointProxyManager(this.vcloudAdapter, this.vcloudPluginClient, vcdClient);
    }

    /**
     * Creates the plugin record by POSTing a CreatePluginRequestPayload to extensions/ui, and
     * returns the PluginDetail that later steps reuse. Every failure is caught and rethrown as a
     * VCloudAdapterException whose message embeds the inner message. This includes the non-200
     * exception raised inside the try, so a bad status produces the "Fail to Creating" prefix
     * twice.
     */
    private PluginDetail createPlugin() throws VCloudAdapterException {
        logger.info("Creating Operation Plugin in VCD ");
        PluginDetail pluginDetails = new PluginDetail();

        try {
            CreatePluginRequestPayload pluginRequestDto = new CreatePluginRequestPayload();
            // Every payload field is a string taken from configuration. With the defaults, the
            // plugin is enabled, tenant scoped and not provider scoped.
            pluginRequestDto.setDescription(this.pluginConfigProperties.getProperty("vcd.operation.plugin.description","Aria Operations Tenant App for VMware Cloud Director extension."));
            pluginRequestDto.setEnabled(this.pluginConfigProperties.getProperty("vcd.operation.plugin.enabled","true"));
            pluginRequestDto.setLicense(this.pluginConfigProperties.getProperty("vcd.operation.plugin.license","Copyright (C) ExampleVendor 2022.  All rights reserved."));
            // link carries the cluster id of this instance
            pluginRequestDto.setLink(getCustomizedLink());
            pluginRequestDto.setPluginName(this.pluginConfigProperties.getProperty("vcd.operation.plugin.pluginName","Aria Operations Plugin"));
            pluginRequestDto.setProvider_scoped(this.pluginConfigProperties.getProperty("vcd.operation.plugin.provider.scoped","false"));
            pluginRequestDto.setTenant_scoped(this.pluginConfigProperties.getProperty("vcd.operation.plugin.tenant.scoped","true"));
            pluginRequestDto.setVendor(this.pluginConfigProperties.getProperty("vcd.operation.plugin.vendor","ExampleVendor"));
            pluginRequestDto.setVersion(this.pluginConfigProperties.getProperty("vcd.operation.plugin.version","10.0.0"));

            // Only the host part of the client endpoint is taken to build the collection URL.
            String url = String.format("https://%s/cloudapi/extensions/ui", this.vcdClient.getEndpoint().getHost());
            // executeCommand records its outcome in pluginDetails rather than returning it. The
            // plugin id, response code and error message are read back from that object
            // afterwards.
            this.vcloudPluginClient.executeCommand(url, pluginRequestDto, "id", pluginDetails, "POST");
            String id = pluginDetails.getPluginId();
            // Only status 200 counts as success here; any other code, 201 included, is treated as
            // a failure.
            if (200 != pluginDetails.getResponseCode()) {
                logger.error("Fail to Creating new Operation Plugin in VCD with response code :" + pluginDetails.getResponseCode() + " Error Message : "
                        + pluginDetails.getResponseErrorMessage());
                throw new VCloudAdapterException("Fail to Creating new Operation Plugin in VCD with response code :" + pluginDetails.getResponseCode() + " Error Message : "
                        + pluginDetails.getResponseErrorMessage());
            }

            logger.info("Created new Operation plugin in VCD successfully :  " + id);
            return pluginDetails;
        } catch (Exception e) {
            logger.error("Fail to Creating new Operation Plugin with VCD : " + e);
            throw new VCloudAdapterException("Fail to Creating new Operation Plugin with VCD : " + e.getLocalizedMessage());
        }
    }

    /**
     * Builds the link stored on the plugin as the configured link, then "/", then this instance's
     * cluster id. For example, link L and cluster id C give "L/C", and currentPluginRegistered
     * later decides ownership by finding C inside that link.
     */
    private String getCustomizedLink() {
        String link = this.pluginConfigProperties.getProperty("vcd.operation.plugin.link", "http://www.plugin-vendor.example/support");
        String clusterId = this.vcloudAdapter.getVropsClusterId();
        // Without a cluster id the plain link is stored, so the ownership check has no id of this
        // instance to look for in the link.
        if(clusterId == null) {
            logger.error("Failed to get vROps cluster ID. Cannot append to extensions API link metadata");
            return link;
        }
        return link + "/" + clusterId;
    }

    /**
     * Looks up the current plugin under the configured plugin name, falling back to the built-in
     * default name.
     */
    private UiPluginMetadataResponse checkExistingPlugin() throws VCloudAdapterException {
        return this.checkExistingPlugin(this.pluginConfigProperties.getProperty("vcd.operation.plugin.pluginName", "Aria Operations Plugin"));
    }

    /**
     * Fetches the whole plugin list and returns metadata for the first entry whose pluginName
     * equals name exactly, case sensitive. When nothing matches, the returned object has a null
     * id, which callers test for. A non-200 status, or any parse or cast error, raises
     * VCloudAdapterException instead.
     */
    private UiPluginMetadataResponse checkExistingPlugin(String name) throws VCloudAdapterException {

        logger.info("Checking for Exising Operations Plugins");
        UiPluginMetadataResponse pluginMetadata = new UiPluginMetadataResponse();
        try {
            // Stays 0 when the response or its status info is null, and that 0 then takes the
            // non-200 error branch.
            int responseStatusCode = 0;
            String responseErrorStatusInfo = "";

            String url = String.format("https://%s/cloudapi/extensions/ui", this.vcdClient.getEndpoint().getHost());
            Response responseJson = this.vcdClient.getOpenApiClient().getResource(new URI(url));

            // Guards against a null response or a null status info. The reason phrase is kept only
            // for the error log.
            if (responseJson != null && responseJson.getStatusInfo() != null) {
                responseStatusCode = responseJson.getStatusInfo().getStatusCode();
                responseErrorStatusInfo = responseJson.getStatusInfo().getReasonPhrase();
            }

            logger.info("Status  Response :" + responseStatusCode);

            if (200 == responseStatusCode) {
                String rawResponse = responseJson.readEntity(String.class);
                JSONParser parser = new JSONParser();

                Object obj = parser.parse(rawResponse);
                // The body must be a JSON array; any other shape makes this cast fail, and the
                // error is reported through the catch below.
                JSONArray jsonObjectArray = (JSONArray) obj;

                for (Object o : jsonObjectArray) {
                    JSONObject jsonObj = (JSONObject) o;
                    String pluginName = (String) jsonObj.get("pluginName");
                    // Entries that have no pluginName are skipped rather than failing the whole
                    // lookup.
                    if (pluginName == null) {
                        continue;
                    }
                    if (pluginName.equals(name)) {
                        String pluginId = (String) jsonObj.get("id");
                        logger.info("Operations Plugin Exising with Id : " + pluginId);
                        pluginMetadata.setId(pluginId);
                        pluginMetadata.setLink((String) jsonObj.get("link"));
                        // Stops at the first match, so later entries with the same name are never
                        // considered.
                        break;
                    }
                }

            } else {
                // The exception thrown here is caught by the enclosing catch and replaced by one
                // with the same message.
                logger.error("Fail to Get existing Operation Plugins with Exception:: Code" + responseStatusCode + " Error Info : " + responseErrorStatusInfo);
                throw new VCloudAdapterException("Fail to Get existing Operation Plugins with Exception");
            }
        } catch (Exception e) {
            logger.error("Fail to Get existing Operation Plugins with Exception : " + e);
            throw new VCloudAdapterException("Fail to Get existing Operation Plugins with Exception");
        }
        // Id and link stay unset when the list has no matching entry.
        return pluginMetadata;
    }

    /**
     * Sends a DELETE to extensions/ui/{pluginId}, where both 200 and 204 count as success. It
     * returns true on success and throws VCloudAdapterException for any other status or error.
     */
    private boolean deleteExistingPlugin(String pluginId) throws VCloudAdapterException {

        logger.info("Deleting Exising Operations Plugin: id " + pluginId);
        boolean flag = false;
        try {
            int responseStatusCode = 0;
            String responseErrorStatusInfo = "";

            // pluginId is inserted into the path without encoding, so it must already be a
            // path-safe identifier as returned by the list call.
            String url = String.format("https://%s/cloudapi/extensions/ui/%s", this.vcdClient.getEndpoint().getHost(), pluginId);
            Response responseJson = this.vcdClient.getOpenApiClient().deleteResource(new URI(url));

            if (responseJson != null && responseJson.getStatusInfo() != null) {
                responseStatusCode = responseJson.getStatusInfo().getStatusCode();
                responseErrorStatusInfo = responseJson.getStatusInfo().getReasonPhrase();
            }

            logger.info("Status Delete Response :" + responseStatusCode);
            if (200 == responseStatusCode || 204 == responseStatusCode) {
                flag = true;
                logger.info("Successfully deleted Operations plugin id : " + pluginId);
            } else {
                logger.error("Fail to delete Operations Plugin id : " + pluginId + " Exception:: Code" + responseStatusCode + " Error Info : " + responseErrorStatusInfo);
                throw new VCloudAdapterException("Fail to delete existing Operations Plugin in vCloud");
            }
        } catch (Exception e) {
            logger.error("Fail to delete existing Operations Plugin id : " + pluginId + " Exception:: " + e);
            throw new VCloudAdapterException("Fail to delete existing Operations Plugin  in vCloud");
        }

        return flag;
    }

    /**
     * Requests an upload link for the plugin bundle. It hands the plugin bytes to
     * convertByteArrayIntoZip, then POSTs the file name and the size of plugin.zip under
     * PLUGIN_ZIP_FILE_PATH to extensions/ui/{id}/plugin. The link it obtains is later read through
     * pluginDetails.getUploadLink.
     */
    private void prepareUpload(PluginDetail pluginDetails) throws VCloudAdapterException {

        logger.info("Preparing for upload Plugin on VCD ");
        String pluginId = null;

        try {
            // Runs before the file check below, which expects plugin.zip to exist at the fixed
            // path.
            this.vcloudPluginClient.convertByteArrayIntoZip(pluginDetails.getVropsPluginData());
            pluginId = pluginDetails.getPluginId();
            File file = new File(VCloudPluginConstants.PLUGIN_ZIP_FILE_PATH + "plugin.zip");
            // A missing file ends this step quietly, with no request and no exception. Unless a
            // link was already set, registerPlugin then finds no upload link, logs a warning and
            // returns false.
            if (!file.exists() || !file.isFile()) {
                logger.info("Operations Plugin file is missing : " + file.getPath() + " File Name :" + file.getName());
                return;
            }

            long size = file.length();

            PluginUploadSpecification uploadSpec = new PluginUploadSpecification();
            uploadSpec.setFileName("plugin.zip");
            uploadSpec.setSize(size);

            String url = String.format("https://%s/cloudapi/extensions/ui/%s/plugin", this.vcdClient.getEndpoint().getHost(), pluginId);
            // The response code, error message and upload link are read back from pluginDetails
            // after this call.
            this.vcloudPluginClient.executeCommand(url, uploadSpec, "link", pluginDetails, "POST");

            if (200 != pluginDetails.getResponseCode()) {
                logger.error("Fail to prepared Operations Plugin  for upload link in VCD with response code :" + pluginDetails.getResponseCode() + " Error Message : "
                        + pluginDetails.getResponseErrorMessage());
                throw new VCloudAdapterException("Fail to Prepare new Operations Plugin in vCloud");
            }
            logger.info("Prepared Operations Plugin  for upload link in VCD successfully :  " + pluginDetails.getUploadLink());

        } catch (Exception e) {
            logger.error("Fail to Prepare new Operations Plugin : " + e);
            throw new VCloudAdapterException("Fail to Prepare new Operations Plugin in vCloud");
        }
    }

    /**
     * Sends the plugin bytes to the upload link stored by prepareUpload, and records the outcome
     * with setUploadedSuccessfully. Null or empty plugin data and any non-200 status raise
     * VCloudAdapterException. Because the catch wraps every exception, a host lookup failure also
     * surfaces as VCloudAdapterException.
     */
    private void upload(PluginDetail pluginDetail) throws UnknownHostException, VCloudAdapterException {

        String link = pluginDetail.getUploadLink();
        logger.info("Upload Operations Plugin with given link " + link);

        try {
            String host = this.vcdClient.getEndpoint().getHost();
            String host_IpAddress = host;
            // A host that is not an IP literal is resolved by name, and a lookup failure ends up
            // in the catch below.
            if (!MiscUtils.isValidIPAddress(host)) {
                InetAddress iaddress = InetAddress.getByName(host);
                host_IpAddress = iaddress.getHostAddress();
            }

            // Keeps the text before the first ">" and strips angle brackets and surrounding
            // blanks. For a link such as "<U>;rel=upload" this yields "U", which is then stored as
            // the target URL on pluginDetail.
            String urlLink = link.split(">")[0].strip().replace("<", "").replace(">", "").strip();
            String url = urlLink;
            pluginDetail.setUrl(url);

            logger.info(" uploading Operations Plugin with custom URL " + url);
            // Checked after the URL is set so the error can name it; zero-length data is rejected
            // before any request is sent.
            if (pluginDetail.getVropsPluginData() == null || pluginDetail.getVropsPluginData().length <= 0) {
                pluginDetail.setUploadedSuccessfully(false);
                logger.error(
                        "Failed to upload Operations Plugin file with given upload link " + url + " in VCD    Error Message :  size of byte array of Plugin data is zero");
                throw new VCloudAdapterException("Failed to upload Operations Plugin file with given upload link " + url + " in VCD    Error Message :  size of byte array of Plugin data is zero");

            }

            // The client takes everything it needs from pluginDetail and leaves the response code
            // and error message there for the check below.
            this.vcloudPluginClient.executePluginUploadwithSSLCommand(pluginDetail);

            if (200 != pluginDetail.getResponseCode()) {
                pluginDetail.setUploadedSuccessfully(false);

                logger.error("Failed to upload Operations Plugin file with given upload link " + url + " in VCD with response code : " + pluginDetail.getResponseCode()
                        + " Error Message : " + pluginDetail.getResponseErrorMessage());
                throw new VCloudAdapterException("Failed to upload Operations Plugin file in vCloud" + url + " in VCD with response code : " + pluginDetail.getResponseCode() + " Error Message : "
                        + pluginDetail.getResponseErrorMessage());

            }
            // registerPlugin tests this flag to decide whether to go on to endpoint configuration.
            pluginDetail.setUploadedSuccessfully(true);
            logger.info("Successfully uploading Operations Plugin with link " + url);
        } catch (Exception e) {
            // The log names the raw link from prepareUpload rather than the cleaned URL, and the
            // rethrown exception carries only a fixed message.
            logger.error("Failed to upload Operations Plugin file with given upload link " + link + " in VCD with Exception :   " + e);
            throw new VCloudAdapterException("Failed to upload Operations Plugin file vCloud");
        }
    }

    /**
     * Makes the plugin available to all tenants by POSTing an empty body to tenants/publishAll.
     * Only status 200 is accepted, and every failure is rethrown as VCloudAdapterException.
     */
    private void publish(PluginDetail pluginDetails) throws VCloudAdapterException {
        logger.info("Publishing Operations Plugin");

        String pluginId = pluginDetails.getPluginId();
        try {
            String url = String.format("https://%s/cloudapi/extensions/ui/%s/tenants/publishAll", this.vcdClient.getEndpoint().getHost(), pluginId);
            // The check below reads the response code this call leaves in pluginDetails, replacing
            // the code from earlier steps.
            this.vcloudPluginClient.executeCommand(url, null, "StatusCode", pluginDetails, "POST");

            logger.info("Operations Plugin Publish for upload link : " + pluginDetails.getResponseCode());
            if (200 != pluginDetails.getResponseCode()) {
                logger.error(
                        "Fail to publish Operations Plugin with Id " + pluginId + " in VCD with response code :" + pluginDetails.getResponseCode() + " Error Message : "
                                + pluginDetails.getResponseErrorMessage());
                throw new VCloudAdapterException("Fail to publish Operations Plugin in vCloud");
            }

            logger.info("Successfully Published Operations Plugin in VCD with pluginId " + pluginId);
        } catch (Exception e) {
            logger.error("Fail to Publishing Plugin : " + e);
            throw new VCloudAdapterException("Fail to publish Operations Plugin in vCloud");
        }
    }

    /**
     * Withdraws the plugin from all tenants through tenants/unpublishAll. A fresh PluginDetail
     * holding only the id is used because this path never goes through createPlugin.
     */
    private void unpublish(String pluginId) throws VCloudAdapterException {

        logger.info("Un publishing Operations Plugin");

        PluginDetail pluginDetails = new PluginDetail();
        pluginDetails.setPluginId(pluginId);

        try {
            //call plugin unpublish Api
            String url = String.format("https://%s/cloudapi/extensions/ui/%s/tenants/unpublishAll", this.vcdClient.getEndpoint().getHost(), pluginId);
            this.vcloudPluginClient.executeCommand(url, null, "StatusCode", pluginDetails, "POST");

            if (200 != pluginDetails.getResponseCode()) {
                logger.error(
                        "Fail to Unpublish Operations Plugin with Id " + pluginId + " in VCD with response code :" + pluginDetails.getResponseCode() + " Error Message : "
                                + pluginDetails.getResponseErrorMessage());
                throw new VCloudAdapterException("Fail to Unpublish Operations Plugin with Id " + pluginId + " upload link in VCD with response code :" + pluginDetails.getResponseCode()
                        + " Error Message : " + pluginDetails.getResponseErrorMessage());
            }

            logger.info("Successfully Un publishing Operations Plugin for plugin Id " + pluginId);
        } catch (Exception e) {
            logger.error("Fail to UnPublishing Plugin for plugin id: " + pluginId + " Error :" + e);
            throw new VCloudAdapterException("Fail to Unpublish Operations Plugin in vCloud");
        }
    }

    /**
     * Entry point that dispatches REGISTER and UNREGISTER requests and converts every exception
     * into a VcdCommunicationResponse, so nothing propagates to the caller. On success it returns
     * the response, which for register carries the VCD id set by registerPlugin. A false result
     * returns a localized failure naming the adapter's vCloud host.
     */
    public VcdCommunicationResponse handleVCloudPluginRegistration(VcdCommunicationRequest request) {
        LocalizedMsg.Namespace adapterNamespace = new LocalizedMsg.Namespace("vCloud");

        try {
            VcdCommunicationResponse response = new VcdCommunicationResponse();

            switch (request.getRequestType()) {
                case REGISTER:
                    // A REGISTER request must be a VcdRegistrationRequest; any other class fails
                    // this cast and lands in the final catch.
                    VcdRegistrationRequest registerRequest = (VcdRegistrationRequest) request;
                    if (!registerPlugin(response, registerRequest)) {
                        return (new VcdCommunicationResponse(
                                LocalizedMsg._tr(adapterNamespace, "Failed to register Operation plugin in VCD: %1", new Object[] { this.vcloudAdapter.getAdapterInfo().vCloudHost })));
                    }
                    return response;
                case UNREGISTER:
                    if (!unRegisterPlugin()) {
                        return (new VcdCommunicationResponse(
                                LocalizedMsg._tr(adapterNamespace, "Failed to unregister Operation plugin In VCD: %1", new Object[] { this.vcloudAdapter.getAdapterInfo().vCloudHost })));
                    }
                    return response;
            }
            // Request types other than the two handled cases fall out of the switch to this reply.
            return (new VcdCommunicationResponse("Unimplemented request type"));

        } catch (PluginAlreadyRegisteredException e) {
            // The two plugin-exists exceptions are caught ahead of VCloudAdapterException so each
            // maps to its own VcdExceptionTypes value.
            this.logger.error("Unable to register Operation Plugin in vCD due to Exception," + e);
            return (new VcdCommunicationResponse(VcdExceptionTypes.PLUGIN_ALREADY_REGISTERED,
                    LocalizedMsg._tr(adapterNamespace, "Unable to register Operation Plugin in vCD, Reason: %1", new Object[] { e.getLocalizedMessage() })));
        } catch (OtherPluginAlreadyRegisteredException e) {
            this.logger.error("Unable to register Operation Plugin in vCD due to Exception," + e);
            return (new VcdCommunicationResponse(VcdExceptionTypes.OTHER_PLUGIN_ALREADY_REGISTERED,
                    LocalizedMsg._tr(adapterNamespace, "Unable to register Operation Plugin in vCD, Reason: %1", new Object[] { e.getLocalizedMessage() })));
        } catch (VCloudAdapterException e) {
            this.logger.error("Unable to register Operation Plugin in vCD due to Exception," + e);
            return (new VcdCommunicationResponse(VcdExceptionTypes.VCD_EXCEPTION,
                    LocalizedMsg._tr(adapterNamespace, "Unable to register Operation Plugin in vCD, Reason: %1", new Object[] { e.getLocalizedMessage() })));
        } catch (UnknownHostException e) {
            // UnknownHostException is a subclass of IOException, so it must be caught first to map
            // to NO_PERMISSION rather than INVALID_REQUEST.
            this.logger.error("Unable to register Operation Plugin in vCD due to Exception," + e);
            return (new VcdCommunicationResponse(VcdExceptionTypes.NO_PERMISSION,
                    LocalizedMsg._tr(adapterNamespace, "Unable to register Operation Plugin in vCD, Reason: %1", new Object[] { e.getLocalizedMessage() })));
        } catch (IOException e) {
            this.logger.error("Unable to register Operation Plugin in vCD due to Exception," + e);
            return (new VcdCommunicationResponse(VcdExceptionTypes.INVALID_REQUEST,
                    LocalizedMsg._tr(adapterNamespace, "Unable to register Operation Plugin in vCD, Reason: %1", new Object[] { e.getLocalizedMessage() })));
        } catch (Exception e) {
            // Any other exception, runtime ones included, yields a response that has the localized
            // message but no exception type.
            this.logger.error("Unable to register Operation Plugin in vCD due to Exception," + e);
            return (new VcdCommunicationResponse(
                    LocalizedMsg._tr(adapterNamespace, "Unable to register Operation Plugin in vCD, Reason: %1", new Object[] { e.getLocalizedMessage() })));
        }

    }

    /**
     * Returns true only when the plugin is created and uploaded and the endpoint configuration
     * reports success. It returns false when creation yields no id, no upload link is obtained, or
     * the upload is not flagged successful. Without force, an existing plugin raises
     * PluginAlreadyRegisteredException if this instance's cluster owns it, and
     * OtherPluginAlreadyRegisteredException otherwise.
     */
    private boolean registerPlugin(VcdCommunicationResponse response, VcdRegistrationRequest request)
            throws VCloudAdapterException, UnknownHostException {

        boolean registerFlag = false;
        // A null JWT token stops the process before any request is made; the token value itself is
        // not otherwise used here.
        String token = this.vcdClient.getOpenApiClient().getJwtToken();
        if (token != null) {
            // remove any legacy plugin
            this.cleanupLegacyPluginIfAny();

            // Fetch info about existing Operations plugin in VCD
            UiPluginMetadataResponse pluginMetadata = this.checkExistingPlugin();
            // The name lookup runs after the legacy cleanup. If pluginName were configured as
            // "Operations Plugin", the cleanup would already have deleted the current plugin by
            // this point.
            String existingPluginId = pluginMetadata.getId();

            if (existingPluginId != null && !existingPluginId.isEmpty()) {
                // With force unset, the call never replaces an existing plugin, whichever instance
                // owns it.
                if (!request.isForce()) {
                    //check whether this instance registered the plugin
                    if(currentPluginRegistered(pluginMetadata)) {
                        final String msg = "Operation PluginId already exists,Use force option to re-register the Plugin";
                        logger.warn(msg);
                        throw new PluginAlreadyRegisteredException(msg);
                    } else {
                        final String msg = "Other Operation PluginId already exists,Use force option to re-register the Plugin";
                        logger.warn(msg);
                        throw new OtherPluginAlreadyRegisteredException(msg);
                    }
                } else {
                    // delete existing plugin in VCD
                    boolean deleteFlag = this.deleteExistingPlugin(existingPluginId);
                    if (!deleteFlag) {
                        logger.warn(" unable to delete  operation Plugin process " + existingPluginId);
                        return registerFlag;
                    } else {
                        logger.info(" Delete operation Plugin process completed :" + existingPluginId);
                    }
                }
            }

            // At this point, we either don't have a registered plugin, or it has
            // been successfully removed (if Force option is selected)
            //create new plugin
            PluginDetail pluginDetail = this.createPlugin();
            String newPluginId = pluginDetail.getPluginId();

            logger.info(" newly Created operation Plugin Id :" + newPluginId);

            // An id that is null or empty skips every later step and leaves the result false.
            if (null != newPluginId && !newPluginId.isEmpty()) {
                // plugin zip content comes with the request
                pluginDetail.setVropsPluginData(request.getVropsPlugin());
                // Prepare must come before upload, because upload reads the upload link that
                // prepare leaves in pluginDetail.
                this.prepareUpload(pluginDetail);
                String link = pluginDetail.getUploadLink();

                if (link == null || link.isEmpty()) {
                    logger.warn(" Fail to get Link for upload plugin during prepare Plugin task ");
                } else {
                    logger.info(" Upload Link for newly Created operation Plugin Id :" + link);
                    this.upload(pluginDetail);
                    if (pluginDetail.getUploadedSuccessfully()) {
                        // Start VCD External End Points Service Configuration.
                        logger.info(" Successfully uploaded Plugin ");

                        logger.info("Start VCD External End Points Service Configuration...");

                        // The overall result comes only from this call, so a plugin that uploaded
                        // successfully still reports failure if endpoint configuration returns
                        // false.
                        registerFlag = routeRegistrationflowBasedOnVersion(request);

                        logger.info("Successfully Configured VCD External End Points Service.");

                        // The VCD id is set on the response only here, after endpoint
                        // configuration returned without throwing.
                        response.setVcdUuid(this.vcloudAdapter.getVCloudId());
                    } else {
                        logger.warn(" Fail to upload plugin file during upload Plugin task ");
                    }
                }
            } else {
                logger.warn(" Fail to create new Operation plugin during Plugin Registration ");
            }
        } else {
            logger.error(" unable to start install Plugin process , Access token is null or Invalid ");
            throw new VCloudAdapterException("unable to start Register Plugin process in VCD , Access token is null or Invalid");
        }
        return registerFlag;
    }

    /**
     * Decides ownership by checking whether the plugin's link contains this instance's cluster id,
     * as written by getCustomizedLink. A null cluster id always counts as not owned.
     */
    private boolean currentPluginRegistered(UiPluginMetadataResponse pluginMetadata) {
        //get the current cluster id and compare with whatever in pluginMetadata
        String vropsClusterId = this.vcloudAdapter.getVropsClusterId();
        return (vropsClusterId != null && pluginMetadata.getLink().contains(vropsClusterId));
    }

    /**
     * Removes the plugin only when this instance owns it, unpublishing it from all tenants first
     * and then deleting it. When no plugin with the configured name exists it throws
     * PluginAlreadyRegisteredException, which the handler maps to PLUGIN_ALREADY_REGISTERED. A
     * plugin owned by another instance raises OtherPluginAlreadyRegisteredException.
     */
    public boolean unRegisterPlugin() throws VCloudAdapterException, UnknownHostException {
        /* Delete Plugin based on the details from properties file */
        String token = this.vcdClient.getOpenApiClient().getJwtToken();

        if (token != null) {
            // remove any legacy plugin
            this.cleanupLegacyPluginIfAny();
            //Fetch plugin info from VCD.
            UiPluginMetadataResponse pluginMetadata = this.checkExistingPlugin();
            String existingPluginId = pluginMetadata.getId();

            if (null == existingPluginId || existingPluginId.isEmpty()) {
                final String msg = "Operation PluginId not registered";
                logger.warn(msg);
                throw new PluginAlreadyRegisteredException(msg);
            }
            //check whether this instance registered the plugin
            if(this.currentPluginRegistered(pluginMetadata)) {
                // Unpublish runs before delete, and a failure in either throws
                // VCloudAdapterException, so true is returned only after both succeed.
                unpublish(existingPluginId);
                this.deleteExistingPlugin(existingPluginId);
                logger.info(" Successfully Un-Registered  Plugin Id:" + existingPluginId);
                return true;
            } else {
                final String msg = "Other Operation PluginId exists,Use force option to unregister the Plugin";
                logger.warn(msg);
                throw new OtherPluginAlreadyRegisteredException(msg);
            }
        } else {
            logger.error(" unable to start the unRegister Plugin process , Access token is null or Invalid ");
            throw new VCloudAdapterException("unable to start unRegister Plugin process in VCD , Access token is null or Invalid");
        }
    }

    /**
     * Chooses the endpoint setup path from the client API version. At or above
     * SUPPORTED_PROXY_VERSION it delegates to processExternalEndpointviaProxy when the request has
     * a proxy configuration, and returns false when it has none. Below that version it returns
     * true without configuring anything, and any exception raised here is rethrown as
     * VCloudAdapterException.
     */
    private boolean routeRegistrationflowBasedOnVersion(VcdRegistrationRequest request) throws UnknownHostException, VCloudAdapterException {
        boolean registerExternalEndpoinAPIFilterFlag = false;
        //Configure API Filter for proxy service.
        try {

            // The version compared is the client's API version string, parsed with
            // ApiVersion.fromValue.
            String apiVersionAsString = this.vcdClient.getOpenApiClient().getVcdClient().getClientApiVersion();
            ApiVersion apiVersion = ApiVersion.fromValue(apiVersionAsString);

            logger.info("VCD API version " + apiVersionAsString);

            //for debug
            this.exploreAPIVersion(apiVersionAsString);

            if (apiVersion.isAtLeast(VcloudExternalEndpointProxyManager.SUPPORTED_PROXY_VERSION)) {
                // At a supported version without a proxy configuration, the flag stays false and
                // registration is reported as failed.
                if (request.getProxyRegistrationConfiguration() != null) {
                    registerExternalEndpoinAPIFilterFlag = this.vCloudExternalEndpointProxyManager.processExternalEndpointviaProxy(request);
                }
            } else {
                //proxy not supported, return true as though proxy registration has succeeded
                registerExternalEndpoinAPIFilterFlag = true;
                logger.error("Unable to start the Plugin Register process via proxy , VCD API version " + apiVersion + " is no longer supported; please, use vcd API version 38.1 or greater");
            }


        } catch (Exception ex) {
            logger.error("Fail to Updating new API Filtert for proxy with VCD : " + ex);
            throw new VCloudAdapterException("Fail to process external end Point for proxy in vCloud : " + ex.getLocalizedMessage());
        }

        return registerExternalEndpoinAPIFilterFlag;
    }

    /**
     * Deletes a plugin registered under the fixed legacy name "Operations Plugin", whichever
     * instance created it; when there is none, it only logs. A failed lookup or delete throws and
     * aborts the register or unregister call that invoked it.
     */
    private void cleanupLegacyPluginIfAny() throws VCloudAdapterException {
        // Fetch info about existing Operations plugin in VCD
        UiPluginMetadataResponse pluginMetadata = this.checkExistingPlugin("Operations Plugin");
        String legacyPluginId = pluginMetadata.getId();
        /* If its a legacy plugin, remove it */
        if (legacyPluginId != null && !legacyPluginId.isEmpty())
            this.deleteExistingPlugin(legacyPluginId);
        else {
            logger.info("No legacy Plugin available !!");
            return;
        }
    }

    /**
     * Logs version details for debugging; because everything is inside the debug check, no
     * ApiVersion method is called here when debug logging is off.
     */
    private void exploreAPIVersion(String version) {
        if (this.logger.isDebugEnabled()) {
            this.logger.debug("ApiVersion.getAlphaVersion :" + ApiVersion.getAlphaVersion());
            this.logger.debug("ApiVersion.fromValue :" + ApiVersion.fromValue(version));
            this.logger.debug("ApiVersion.isValidApiVersion :" + ApiVersion.isValidApiVersion(version));
            this.logger.debug("ApiVersion.valueOf :" + ApiVersion.fromValue(version).name());

            ApiVersion apiVersion = ApiVersion.fromValue(version);
            this.logger.debug("ApiVersion.isAtLeast :" + apiVersion.isAtLeast(ApiVersion.VERSION_38_1));
        }

    }

}
