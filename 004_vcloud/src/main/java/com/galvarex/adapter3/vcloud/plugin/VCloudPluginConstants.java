/*
 * Collects the fixed strings and numbers the plugin code shares: String.format URL templates for
 * the server's cloudapi endpoints, HTTP method and header values, response field names,
 * configuration property keys with paired defaults, and two XML request bodies with their media
 * types. Every URL template takes the host as its first %s, and those with a second %s take an id
 * in the path. No member holds mutable state; the only computed value is the temporary zip path,
 * fixed when the class is initialised.
 */
package com.galvarex.adapter3.vcloud.plugin;

import com.galvarex.adapter3.vcloud.VCloudConstants;

public class VCloudPluginConstants {

   public static final String GET_CLOUDAPI_EXTENSIONS_UI = "https://%s/cloudapi/extensions/ui";
   public static final String DELETE_CLOUDAPI_EXTENSIONS_UI_PLUGGIN = "https://%s/cloudapi/extensions/ui/%s";
   public static final String PREPARE_CLOUDAPI_EXTENSIONS_UI_PLUGGIN = "https://%s/cloudapi/extensions/ui/%s/plugin";
   /**
    * Publish and unpublish act on all tenants at once through the publishAll and unpublishAll
    * segments, so each needs only the host and the extension id.
    */
   public static final String PUBLISH_CLOUDAPI_EXTENSIONS_UI_PLUGGIN = "https://%s/cloudapi/extensions/ui/%s/tenants/publishAll";
   public static final String UNPUBLISH_CLOUDAPI_EXTENSIONS_UI_PLUGGIN = "https://%s/cloudapi/extensions/ui/%s/tenants/unpublishAll";

   // backend extension service
   public static final String CREATE_BACKEND_EXTENSIONS_SERVICE = "https://%s/cloudapi/extensions/api";
   /**
    * Create and get share one URL, as do delete and put; only the HTTP method tells those requests
    * apart.
    */
   public static final String GET_BACKEND_EXTENSIONS_SERVICE = "https://%s/cloudapi/extensions/api";
   public static final String DELETE_BACKEND_EXTENSIONS_SERVICE = "https://%s/cloudapi/extensions/api/%s";
   public static final String PUT_BACKEND_EXTENSIONS_SERVICE = "https://%s/cloudapi/extensions/api/%s";

   public static final String GET_CURRENT_SESSION_SERVICE = "https://%s/cloudapi/1.0.0/sessions/current";
   /**
    * The query string fixes each request to page 1 with 25 entries, so one request through this
    * template returns at most 25 external endpoints.
    */
   public static final String GET_EXTERNAL_ENPOINTS_PROXY_SERVICE = "https://%s/cloudapi/1.0.0/externalEndpoints?page=1&pageSize=25";
   /**
    * Post carries no id; put and delete address a single endpoint by the id in the second %s.
    */
   public static final String POST_EXTERNAL_ENPOINTS_PROXY_SERVICE = "https://%s/cloudapi/1.0.0/externalEndpoints";
   public static final String PUT_EXTERNAL_ENPOINTS_PROXY_SERVICE = "https://%s/cloudapi/1.0.0/externalEndpoints/%s";
   public static final String DELETE_EXTERNAL_ENPOINTS_PROXY_SERVICE = "https://%s/cloudapi/1.0.0/externalEndpoints/%s";

   /**
    * Same fixed paging as the external endpoint list: page 1, at most 25 filters per request.
    */
   public static final String GET_API_FILTERS_PROXY_SERVICE = "https://%s/cloudapi/1.0.0/apiFilters?page=1&pageSize=25";
   public static final String POST_API_FILTERS_PROXY_SERVICE = "https://%s/cloudapi/1.0.0/apiFilters";
   public static final String PUT_API_FILTERS_PROXY_SERVICE = "https://%s/cloudapi/1.0.0/apiFilters/%s";
   public static final String DELETE_API_FILTERS_PROXY_SERVICE = "https://%s/cloudapi/1.0.0/apiFilters/%s";


   /**
    * Page size held apart from the page sizes written into the list URLs above.
    */
   public static final int VCLOUD_PLUGIN_PAGE_SIZE = 100;

   /**
    * HTTP method names in upper case, since method tokens are case-sensitive.
    */
   public static final String PLUGIN_REQUEST_POST_METHOD = "POST";
   public static final String PLUGIN_REQUEST_PUT_METHOD = "PUT";
   public static final String PLUGIN_REQUEST_GET_METHOD = "GET";
   public static final String PLUGIN_REQUEST_DELETE_METHOD = "DELETE";
   public static final String PLUGIN_REQUEST_USER_AGENT = "User-Agent";
   public static final String PLUGIN_REQUEST_USER_AGENT_VALUE = "curl/7.37.0";

   /**
    * Response field names, matched as written, so StatusCode keeps its capital letters while the
    * others do not.
    */
   public static final String PLUGIN_RESPONSE_PLUGIN_ID = "id"; 
   public static final String PLUGIN_RESPONSE_PLUGIN_NAME = "pluginName"; 
   public static final String PLUGIN_RESPONSE_LINK = "link"; 
   public static final String PLUGIN_RESPONSE_STATUSCODE = "StatusCode"; 

   public static final String PLUGIN_ZIP_FILE_NAME = "plugin.zip";
   /**
    * Built once during class initialisation by appending tmp/ directly to the conf folder path
    * with no separator added, so that path must end in a separator for tmp/ to be a subfolder;
    * PLUGIN_ZIP_FILE_NAME is the file within it.
    */
   public static final String PLUGIN_ZIP_FILE_PATH = VCloudConstants.getConfFolderPath() + "tmp/";

   /**
    * Property keys in this file are paired with a NAME_DEFAULT or NAME_DEFAULT_VALUE constant
    * holding the fallback value.
    */
   public static final String PLUGIN_API_READ_TIME_OUT = "vcd.plugin.api.read.time.out";
   public static final int PLUGIN_API_READ_TIME_OUT_DEFAULT_VALUE = 30000;

   public static final String PLUGIN_API_CONNECT_TIME_OUT = "vcd.plugin.api.connect.time.out";
   public static final int PLUGIN_API_CONNECT_TIME_OUT_DEFAULT_VALUE = 30000;

   /**
    * Descriptive settings for the UI plugin; the enabled and scope flags are held as the strings
    * true or false, not as booleans.
    */
   public static final String VCD_OPERATION_PLUGIN_DESCRIPTION = "vcd.operation.plugin.description";
   public static final String VCD_OPERATION_PLUGIN_DESCRIPTION_DEFAULT = "Aria Operations Tenant App for VMware Cloud Director extension.";

   public static final String VCD_OPERATION_PLUGIN_ENABLED = "vcd.operation.plugin.enabled";
   public static final String VCD_OPERATION_PLUGIN_ENABLED_DEFAULT = "true";

   public static final String VCD_OPERATION_PLUGIN_LICENSE = "vcd.operation.plugin.license";
   public static final String VCD_OPERATION_PLUGIN_LICENSE_DEFAULT = "Copyright (C) VMware 2022.  All rights reserved.";

   public static final String VCD_OPERATION_PLUGIN_LINK = "vcd.operation.plugin.link";
   public static final String VCD_OPERATION_PLUGIN_LINK_DEFAULT = "http://www.vmware.com/support";

   public static final String VCD_OPERATION_PLUGIN_PLUGINNAME = "vcd.operation.plugin.pluginName";
   public static final String VCD_OPERATION_PLUGIN_PLUGINNAME_DEFAULT = "Aria Operations Plugin";

   public static final String VCD_OPERATION_PLUGIN_PROVIDER_SCOPED = "vcd.operation.plugin.provider.scoped";
   public static final String VCD_OPERATION_PLUGIN_PROVIDER_SCOPED_DEFAULT = "false";

   public static final String VCD_OPERATION_PLUGIN_TENANT_SCOPED = "vcd.operation.plugin.tenant.scoped";
   public static final String VCD_OPERATION_PLUGIN_TENANT_SCOPED_DEFAULT = "true";

   public static final String VCD_OPERATION_PLUGIN_VENDOR = "vcd.operation.plugin.vendor";
   public static final String VCD_OPERATION_PLUGIN_VENDOR_DEFAULT = "VMware";

   public static final String VCD_OPERATION_PLUGIN_version = "vcd.operation.plugin.version";
   public static final String VCD_OPERATION_PLUGIN_version_DEFAULT = "10.0.0";

   /**
    * Field names in the current-session response, including the role lists under roles and
    * roleRefs.
    */
   public static final String VCD_SESSION_SERVICE_RESPONSE_Id = "id"; 
   public static final String VCD_SESSION_SERVICE_RESPONSE_NAME = "name"; 
   public static final String VCD_SESSION_SERVICE_RESPONSE_USER = "user"; 
   public static final String VCD_SESSION_SERVICE_RESPONSE_ORG = "org"; 
   public static final String VCD_SESSION_SERVICE_RESPONSE_ROLE = "roles"; 
   public static final String VCD_SESSION_SERVICE_RESPONSE_ROLEREF = "roleRefs"; 
   public static final String VCD_SESSION_SERVICE_RESPONSE_LOCATIONS = "location";
   public static final String VCD_SESSION_SERVICE_RESPONSE_SESSIONIDLETIMEOUT_MINUTES = "sessionIdleTimeoutMinutes";

   /**
    * Settings for the backend extension, in the same key-plus-default pattern as the UI plugin
    * settings above.
    */
   public static final String VCD_BACKEND_EXTENSION_NAME = "vcd.backend.extension.name";
   public static final String VCD_BACKEND_EXTENSION_NAME_DEFAULT = "TA_EXTENSION";

   public static final String VCD_BACKEND_EXTENSION_VENDOR_NAME_DEFAULT = "VMware";
   public static final String VCD_BACKEND_EXTENSION_ENABLED_DEFAULT = "true";
   public static final String VCD_BACKEND_EXTENSION_VENDOR_NAME = "vcd.backend.extension.vender.name";
   public static final String VCD_BACKEND_EXTENSION_VERSION_NAME = "vcd.operation.plugin.version";
   public static final String VCD_BACKEND_EXTENSION_VERSION_NAME_DEFAULT = "9.10.0";
   /**
    * Key and default for the legacy plugin name, kept apart from VCD_OPERATION_PLUGIN_PLUGINNAME.
    */
   public static final String VCD_OPERATION_PLUGIN_LEGACY_PLUGINNAME = "vcd.operation.plugin.legacy.pluginName";
   public static final String VCD_OPERATION_PLUGIN_LEGACY_PLUGINNAME_DEFAULT = "Operations Plugin";
   public static final String VCD_BACKEND_EXTENSION_ENABLED = "vcd.backend.extension.enabled";

   public static final String VCD_BACKEND_EXTENSION_DESCRIPTION_DEFAULT = "vRealize Operations Tenant App for VMware Cloud Director extension.";
   public static final String VCD_BACKEND_EXTENSION_DESCRIPTION = "vcd.backend.extension.description";

   public static final String VCD_BACKEND_EXTENSION_ROOTURL_DEFAULT = "http://www.vmware.com/support";
   public static final String VCD_BACKEND_EXTENSION_ROOTURL = "vcd.backend.extension.rootUrl";


   public static final String VCD_BACKEND_EXTENSION_TRIGGER_ENDPOINT_PAYLOAD = "<?xml version='1.0' encoding='UTF-8' standalone='yes'?><ns2:ServiceLink xmlns='http://www.vmware.com/vcloud/v1.5' xmlns:ns2='http://www.vmware.com/vcloud/extension/v1.5' xmlns:ns3='http://schemas.dmtf.org/wbem/wscim/1/cim-schema/2/CIM_ResourceAllocationSettingData' xmlns:ns4='http://schemas.dmtf.org/ovf/envelope/1' xmlns:ns5='http://schemas.dmtf.org/wbem/wscim/1/cim-schema/2/CIM_VirtualSystemSettingData' xmlns:ns6='http://schemas.dmtf.org/wbem/wscim/1/common' xmlns:ns7='http://www.vmware.com/schema/ovf' xmlns:ns8='http://schemas.dmtf.org/ovf/environment/1' xmlns:ns9='http://www.vmware.com/vcloud/versions'><ns2:LinkHref>{baseUri}org/{resourceId}/tenantapp</ns2:LinkHref><ns2:MimeType>text/plain</ns2:MimeType><ns2:Rel>down:tenantapp</ns2:Rel><ns2:ResourceType>application/vnd.vmware.vcloud.org+xml</ns2:ResourceType></ns2:ServiceLink>";
   public static final String VCD_BACKEND_EXTENSION_TRIGGER_ENDPOINT_ACCEPT = "application/vnd.vmware.admin.serviceLink+xml";

   /**
    * No placeholders here; UrlPattern is a regular expression matching the path shape of the link
    * above, such as /api/org/abc/tenantapp, and because .* also matches slashes,
    * /api/org/a/b/tenantapp matches too.
    */
   public static final String VCD_BACKEND_EXTENSION_API_ENDPOINT_PAYLOAD = "<?xml version='1.0' encoding='UTF-8' standalone='yes'?><ns2:ApiFilter xmlns='http://www.vmware.com/vcloud/v1.5' xmlns:ns2='http://www.vmware.com/vcloud/extension/v1.5' xmlns:ns3='http://schemas.dmtf.org/wbem/wscim/1/cim-schema/2/CIM_ResourceAllocationSettingData' xmlns:ns4='http://schemas.dmtf.org/ovf/envelope/1' xmlns:ns5='http://schemas.dmtf.org/wbem/wscim/1/cim-schema/2/CIM_VirtualSystemSettingData' xmlns:ns6='http://schemas.dmtf.org/wbem/wscim/1/common' xmlns:ns7='http://www.vmware.com/schema/ovf' xmlns:ns8='http://schemas.dmtf.org/ovf/environment/1' xmlns:ns9='http://www.vmware.com/vcloud/versions'><ns2:UrlPattern>/api/org/.*/tenantapp</ns2:UrlPattern></ns2:ApiFilter>";
   public static final String VCD_BACKEND_EXTENSION_API_ENDPOINT_ACCEPT = "application/vnd.vmware.admin.apiFilter+xml";

}
