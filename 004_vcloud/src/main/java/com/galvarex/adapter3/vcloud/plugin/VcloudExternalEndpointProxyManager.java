/*
 * Registers and unregisters external endpoints and their API filters in vCD through the cloudapi
 * 1.0.0 REST paths. Each request goes through VCloudPluginClient, and its outcome is read from a
 * fresh ExtensionEndpointDetail. Registration first looks up existing endpoints by a
 * name_version_vendor key, then creates or updates each one and adds new ids to that same
 * key-to-id map. Only after that does it look up existing filters by endpoint id and create or
 * update one filter per endpoint. Unregistration reuses both lookups but deletes the filters
 * before the endpoints, and every failure surfaces as VCloudAdapterException.
 */
package com.galvarex.adapter3.vcloud.plugin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.exceptions.VCloudAdapterException;
import com.galvarex.adapter3.vcloud.plugin.model.APIFilterPayload;
import com.galvarex.adapter3.vcloud.plugin.model.ExtensionEndpointDetail;
import com.galvarex.adapter3.vcloud.plugin.model.ExternalEndpointPayload;
import com.galvarex.adapter3.vcloud.plugin.model.ExternalSystemPayload;
import com.galvarex.adapter3.vcloud.plugin.model.UrlMatcherPayload;
import com.galvarex.adapter3.vcloud.properties.PluginConfigProperties;
import com.galvarex.alive.common.adapter3.Logger;
import com.galvarex.alive.common.vcd.VcdProxyRegistrationConfiguration.ExternalEndpoint;
import com.galvarex.alive.common.vcd.VcdRegistrationRequest;
import com.vmware.vcloud.api.rest.client.VcdClient;
import com.vmware.vcloud.api.rest.version.ApiVersion;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 *This class interacts with the VCD OpenAPI to CREATE/UPDATE and DELETE Proxy EndPoint Details and API Filters.
 */
public class VcloudExternalEndpointProxyManager {
	
    public static final ApiVersion SUPPORTED_PROXY_VERSION = ApiVersion.VERSION_38_1;
    
    private final Logger logger;
    
    private final String vcloudEndpointHost;

    /**
     * Executes each REST call. Callers pass a fresh ExtensionEndpointDetail and afterwards read
     * the response code, JSON body, error message and created ids from it.
     */
    private final VCloudPluginClient vcloudPluginClient;
    
    private final VcdClient vcdClient;
    
    private final PluginConfigProperties pluginConfigProperties;

	/**
	 * Constructor for VcloudExternalEndpointProxyManager
	 * @param vcloudAdapter
	 * @param vcloudPluginClient
	 * @param vcdClient
	 */
    public VcloudExternalEndpointProxyManager(VCloudAdapter vcloudAdapter, VCloudPluginClient vcloudPluginClient, VcdClient vcdClient) {
        // Takes the logger from the adapter's factory and the host for URL building from the
        // VcdClient. It also fetches the shared PluginConfigProperties instance, which supplies
        // the endpoint enabled flag.
        this.logger = vcloudAdapter.getAdapterLoggerFactory().getLogger(getClass());
		this.vcloudEndpointHost = vcdClient.getEndpoint().getHost();
        this.vcloudPluginClient = vcloudPluginClient; 
        this.vcdClient = vcdClient; 
        this.pluginConfigProperties = PluginConfigProperties.getInstance();
    }

    /**
     * This method will validate the External EndPoints (already available in the vCD) and return the List Of EndPoints. 
     * @param externalEndpoints
     * @return
     * @throws VCloudAdapterException
     */
	private Map<String, String>  getExistsExternalEndpoint(List<ExternalEndpoint> externalEndpoints) throws VCloudAdapterException {
    	 
    	 // Builds a map from composite key (name_version_vendor, vendor stripped of whitespace and
    	 // dots) to vCD id. An entry is added for each listed vCD endpoint whose name, version and
    	 // normalized vendor match a requested endpoint, ignoring case. Requested endpoints with
    	 // no match get no entry, so callers treat a missing key as "create".
    	 logger.info("checking External endPoints already exists");
    	 Map<String, String> externalEndpointIds = new HashMap<>();
    	 try 
    	 {
    		 int responseStatusCode = 0;
    		 String responseErrorStatusInfo = "";
    		 ExtensionEndpointDetail externalEndpointDetail = new ExtensionEndpointDetail();
    		 
    		 // A single GET for page 1 with page size 25; the method reads only this one response
    		 // and requests no later pages.
    		 String url = String.format("https://%s/cloudapi/1.0.0/externalEndpoints?page=1&pageSize=25", vcloudEndpointHost);
    		 
    		 //execute command and get response
    		 vcloudPluginClient.executeCommand(url, null, "ExternalEndpoint", externalEndpointDetail, "GET");
    		 logger.info("Status  Response :"+externalEndpointDetail.getResponseCode());
    		    		 
    		 // Any status other than 200 throws here. That throw lands in the catch below, which
    		 // replaces it with a generic message.
    		 if(200 != externalEndpointDetail.getResponseCode())
    		 {
    			 logger.error("Fail to Get a list of all existing VCD External endpoint proxy with Exception:: Code" +responseStatusCode+ " Error Info : "+responseErrorStatusInfo);
    		 	 throw new VCloudAdapterException("Fail to Get a list of all existing VCD External endpoint for proxy with Exception:: Code" +responseStatusCode+ " Error Info : "+responseErrorStatusInfo);
    		 }
    		 else
    		 {
    			 JSONObject obj = externalEndpointDetail.getJsonObject();
    			 // The list response carries its records in the values array; each record is read
    			 // for name, version, vendor and id.
    			 JSONArray jsonObjectArray = (JSONArray)obj.get("values");
    			 int size = jsonObjectArray.size();
    			 for (int i = 0; i < size; i++) { 
    			     JSONObject jsonObj = (JSONObject)jsonObjectArray.get(i);
    			     String externalEndpointName = (String) jsonObj.get("name");
    			     String externalEndpointVersion = (String) jsonObj.get("version");
    			     String externalEndpointVendor = (String) jsonObj.get("vendor");
    			     // The vendor is normalized by removing whitespace and dots, e.g. "My Vendor
    			     // 1.0" becomes "MyVendor10". The requested vendor is normalized the same way
    			     // before comparing.
    			     String finalExternalEndpointVendor = externalEndpointVendor.replaceAll("[\\s.]", "");
    			     externalEndpoints.forEach((externalEndpoint)-> 
    			     {
    			    	 if(null != externalEndpointName && externalEndpointName.equalsIgnoreCase(externalEndpoint.getName())  &&
    			    	    null != externalEndpointVersion && externalEndpointVersion.equalsIgnoreCase(externalEndpoint.getVersion()) &&
    			    	    null != finalExternalEndpointVendor && finalExternalEndpointVendor.equalsIgnoreCase(externalEndpoint.getVendor().replaceAll("[\\s.]", ""))) 
    			    	 {
    			    		 String externalEndpointId = (String) jsonObj.get("id");
        			    	 // The key uses the name and version as returned by vCD plus the
        			    	 // normalized vendor. getEndPointKey strips the vendor again, which
        			    	 // changes nothing here. A later record with the same key overwrites
        			    	 // the earlier id.
        			    	 externalEndpointIds.put(getEndPointKey(externalEndpointName, externalEndpointVersion, finalExternalEndpointVendor),externalEndpointId );
    			    	 }
    			    	 
    			     });
    			 }
    			 
    		    logger.info(" # of External Endpoint exist Exising with Id : "+externalEndpointIds.size());
    			return externalEndpointIds;
    		 }
    		 
 		 }
    	 catch(Exception e)
    	 {
    		 logger.error("Fail to Checking Existing VCD External endpoint for proxy : "+e);
    		 // Every failure in the try ends here, including the non-200 throw above and any cast
    		 // or null-field error while walking the JSON. The cause is only logged, and the new
    		 // exception carries a fixed message.
    		 throw new VCloudAdapterException("Fail to Checking Existing VCD External endpoint for proxy");
    	 }
	}


	/**
	 * This method will create new External EndPoint in vCD.
	 * 
	 * @param externalEndpointDto
	 * @throws VCloudAdapterException
	 */
	private void createExternalEndpoint( ExternalEndpointPayload externalEndpointDto) throws VCloudAdapterException {
		
		// POSTs the payload and, on 200, writes the returned id into the payload so the caller can
		// record it in its key-to-id map. Any other status throws.
		logger.info("Creating External Endpoint : "+ externalEndpointDto.getName() +" in VCD ");
		ExtensionEndpointDetail externalEndpointDetail = new ExtensionEndpointDetail();
		try
		{
			String url = String.format("https://%s/cloudapi/1.0.0/externalEndpoints", vcloudEndpointHost);
			vcloudPluginClient.executeCommand(url, externalEndpointDto, "id", externalEndpointDetail, "POST");
			// The id is read before the status check but stored on the payload only after a 200.
			String id = externalEndpointDetail.getExtensionEndpointId();
			
			if(200 != externalEndpointDetail.getResponseCode())
			{
				logger.error("Fail to Creating new External Endpoint : "+ externalEndpointDto.getName() +" in VCD with response code :"+externalEndpointDetail.getResponseCode()+" Error Message : "+externalEndpointDetail.getResponseErrorMessage());
				throw new VCloudAdapterException("Fail to Creating new External Endpoint for proxy in vCloud with response code :"+externalEndpointDetail.getResponseCode()+" Error Message : "+externalEndpointDetail.getResponseErrorMessage());
			}
			else
			{
				externalEndpointDto.setId(id);
				logger.info("Created new External Endpoint : "+ externalEndpointDto.getName() +" in VCD successfully :  "+id);
			}
		}
		catch(Exception e)
		{
			logger.error("Fail to Creating new External Endpoint : "+ externalEndpointDto.getName() +" with VCD : "+e); 
			// The non-200 exception above is caught here too and rewrapped, keeping its text
			// through getLocalizedMessage.
			throw new VCloudAdapterException("Fail to Creating new External Endpoint for proxy in vCloud : "+e.getLocalizedMessage());
		}
	}
	
	
	/**
	 * This method will update existing External EndPoint in vCD. 
	 * 
	 * @param externalEndpointDto
	 * @throws VCloudAdapterException
	 */
	private void updateExternalEndpoint(ExternalEndpointPayload externalEndpointDto) throws VCloudAdapterException {
		
		// PUTs the full payload to the endpoint's own URL. The caller must set the id first, since
		// it forms the last path segment.
		logger.info("updating External Endpoint  : "+ externalEndpointDto.getName()+" in VCD ");
		ExtensionEndpointDetail externalEndpointDetail = new ExtensionEndpointDetail();
		try
		{
			String url = String.format("https://%s/cloudapi/1.0.0/externalEndpoints/%s", vcloudEndpointHost, externalEndpointDto.getId());
			vcloudPluginClient.executeCommand(url, externalEndpointDto, "id", externalEndpointDetail, "PUT");
			
			if(200 != externalEndpointDetail.getResponseCode())
			{
				logger.error("Fail to Updating External Endpoint   : "+ externalEndpointDto.getName() +" : "+externalEndpointDto.getId()+" in VCD with response code :"+externalEndpointDetail.getResponseCode()+" Error Message : "+externalEndpointDetail.getResponseErrorMessage());
				throw new VCloudAdapterException("Fail to Updating External Endpoint for proxy in vCloud with response code :"+externalEndpointDetail.getResponseCode()+" Error Message : "+externalEndpointDetail.getResponseErrorMessage());
			}
			else
			{
				logger.info("Updated  External Endpoint   : "+ externalEndpointDto.getName() +" in VCD successfully :  "+externalEndpointDto.getId());
			}
		}
		catch(Exception e)
		{
			logger.error("Fail to Updating External Endpoint : "+ externalEndpointDto.getName() +" via proxy with VCD : "+e); 
			throw new VCloudAdapterException("Fail to Updating External Endpoint for proxy in vCloud : "+e.getLocalizedMessage());
		}
	}
	
	
	/**
	 * This method will delete existing External EndPoint in vCD.
	 * 
	 * @param externalEndpointDto
	 * @return
	 * @throws VCloudAdapterException
	 */
	private boolean deleteExternalEndpoint(ExternalEndpointPayload externalEndpointDto) throws VCloudAdapterException {
		
		// Sends DELETE to externalEndpoints/<id> with the payload as body. It returns true on 200
		// and throws on anything else, so it never returns false.
		logger.info("Deleting API Filter for  external Endpoint : "+ externalEndpointDto.getId() +" in VCD ");
		ExtensionEndpointDetail apiFiltersDetail = new ExtensionEndpointDetail();
		boolean registerFlag = false;
		try
		{
			String url = String.format("https://%s/cloudapi/1.0.0/externalEndpoints/%s", vcloudEndpointHost, externalEndpointDto.getId());
			vcloudPluginClient.executeCommand(url, externalEndpointDto, "id", apiFiltersDetail, "DELETE");
			
			if(200 != apiFiltersDetail.getResponseCode())
			{
				logger.error("Fail to DELETE API Filter for external Endpoint : "+ externalEndpointDto.getId() + "  in VCD with response code :"+apiFiltersDetail.getResponseCode()+" Error Message : "+apiFiltersDetail.getResponseErrorMessage());
				throw new VCloudAdapterException("Fail to Deleting API Filter for external Endpoint : "+externalEndpointDto.getId()+"  in vCloud with response code :"+apiFiltersDetail.getResponseCode()+" Error Message : "+apiFiltersDetail.getResponseErrorMessage());
			}
			else
			{
				logger.info("DELETE API Filter for  external Endpoint : "+ externalEndpointDto.getId()+"  in VCD successfully :  "+externalEndpointDto.getId());
				registerFlag = true;
				return registerFlag;
			}
		}
		catch(Exception e)
		{
			logger.error("Fail to DELETE new API Filtert for proxy with VCD : "+e); 
			throw new VCloudAdapterException("Fail to Deleting new API Filter for proxy in vCloud : "+e.getLocalizedMessage());
		}
	}
	
	
	/**
	 * This method will validate the APIs (already available in the vCD) and return the List Of APIs. 
	 * 
	 * @param externalEndpointSystemIds
	 * @return
	 * @throws VCloudAdapterException
	 */
	private Map<String, String> getExistsVcdApiFilters(Map<String, String> externalEndpointSystemIds) throws VCloudAdapterException {
		 
		// Maps vCD external system id to API filter id for each listed filter whose externalSystem
		// id equals one of the given endpoint ids, ignoring case. Only the values of the given map
		// are used; its composite keys play no part.
		logger.info("checking vCD APIFilters exists for external System Id: ");
   	    Map<String, String> apiFilterIds = new HashMap<>();
   	    List<String> externalSystemIds = externalEndpointSystemIds.values().stream().collect(Collectors.toList());
   	 
		 try 
		 {
			 int responseStatusCode = 0;
			 String responseErrorStatusInfo = "";
			 ExtensionEndpointDetail externalEndpointDetail = new ExtensionEndpointDetail();
			 
			 // Like the endpoint lookup, only page 1 with up to 25 filters is fetched.
			 String url = String.format("https://%s/cloudapi/1.0.0/apiFilters?page=1&pageSize=25", vcloudEndpointHost);
			 
			 //execute command and get response
			 vcloudPluginClient.executeCommand(url, null, "APIFilter", externalEndpointDetail, "GET");
			 responseStatusCode = externalEndpointDetail.getResponseCode();
			 logger.info("Status  Response :"+responseStatusCode);

			 if(200 != responseStatusCode)
			 {
				 logger.error("Fail to Get a list of all existing VCD APIFilters for external endpoint for proxy  with Exception:: Code: "+responseStatusCode+" Error Info : "+responseErrorStatusInfo);
				 throw new VCloudAdapterException("Fail to Get a list of all existing APIFilters for VCD External endpoint for proxy with Exception:: Code: "+responseStatusCode+" Error Info : "+responseErrorStatusInfo);
			 }
			 else
			 {
				JSONObject obj = externalEndpointDetail.getJsonObject();
				// Same values-array shape as the endpoint listing; each filter's externalSystem
				// object links it to an endpoint.
				JSONArray jsonObjectArray = (JSONArray)obj.get("values");
				int size = jsonObjectArray.size();
				
				for (int i = 0; i < size; i++) 
				{ 
				     JSONObject jsonObj = (JSONObject)jsonObjectArray.get(i);
				     JSONObject externalSystemJson = (JSONObject) jsonObj.get("externalSystem");
				     // Filters not tied to an external system have no externalSystem object and
				     // are skipped.
				     if(null != externalSystemJson) 
				     {
				    	 String existingExternalSystemName = (String) externalSystemJson.get("name");
					     String existingExternalSystemId = (String) externalSystemJson.get("id");
					     externalSystemIds.forEach((exExternalSystemId)-> 
					     {
					    	 if(existingExternalSystemId.equalsIgnoreCase(exExternalSystemId)) 
					    	 {
					    		 String apiFilterId = (String) jsonObj.get("id");
				    			 // The map is keyed by the id exactly as vCD returned it. If one
				    			 // external system has several filters, the last one listed wins.
				    			 apiFilterIds.put(existingExternalSystemId, apiFilterId);
					    	 }
					     });
				     }
				}
				   
				logger.info("vCD APIFilters Exising with API Filter ");
				return apiFilterIds;
			 }
		 }
		 catch(Exception e)
		 {
			 logger.error("Fail to Checking Existing VCD APIFilters for External endpoint for proxy  with ERROR ::: "+e);
			 // All failures, status or parsing, are rethrown here with a fixed message; the cause
			 // is only logged.
			 throw new VCloudAdapterException("Fail to Checking Existing VCD External endpoint for proxy");
		 }
	 }

	/**
	 * This method will create new API Filters in vCD.
	 * 
	 * @param externalApiFiltersDto
	 * @throws VCloudAdapterException
	 */
	private void createVcdApiFilters( APIFilterPayload externalApiFiltersDto) throws VCloudAdapterException {
		
		// POSTs a new filter and, on 200, stores the returned filter id on the payload. This line
		// already dereferences getExternalSystem(), so that object must be non-null.
		logger.info("Creating API Filters for  external Endpoint : "+ externalApiFiltersDto.getExternalSystem().getId()+" in VCD ");
		ExtensionEndpointDetail apiFiltersDetail = new ExtensionEndpointDetail();
		
		try
		{
			// With no endpoint id, the method logs at debug level and returns normally without any
			// request. processAPIFilter therefore still counts that endpoint as processed.
			if(null != externalApiFiltersDto.getExternalSystem().getId())
			{
				String url = String.format("https://%s/cloudapi/1.0.0/apiFilters", vcloudEndpointHost);
				vcloudPluginClient.executeCommand(url, externalApiFiltersDto, "id", apiFiltersDetail, "POST");
				String id = apiFiltersDetail.getApiFilterId();
				
				if(200 != apiFiltersDetail.getResponseCode())
				{
					logger.error("Fail to Creating new API Filters for external Endpoint : "+ externalApiFiltersDto.getExternalSystem().getId() +" in VCD with response code :"+apiFiltersDetail.getResponseCode()+" Error Message : "+apiFiltersDetail.getResponseErrorMessage());
					throw new VCloudAdapterException("Fail to Creating new API Filters for proxy in vCloud with response code :"+apiFiltersDetail.getResponseCode()+" Error Message : "+apiFiltersDetail.getResponseErrorMessage());
				}
				else
				{
					externalApiFiltersDto.setId(id);
					logger.info("Created new API Filters for proxy for endpoint : "+ externalApiFiltersDto.getExternalSystem().getId() +" in VCD successfully :  "+id);
				}
			}
			else 
			{
				logger.debug("Creating API Filters fail : External EndPoint Id is null.");
			}
		}
		catch(Exception e)
		{
			logger.error("Fail to Creating new API Filters for proxy with VCD : "+e); 
			throw new VCloudAdapterException("Fail to Creating new API Filters for proxy in vCloud : "+e.getLocalizedMessage());
		}
	}
	
	
	/**
	 * This method will update existing API Filters in vCD.
	 * 
	 * @param externalApiFiltersDto
	 * @throws VCloudAdapterException
	 */
	private void updatevCDAPIFilters(APIFilterPayload externalApiFiltersDto) throws VCloudAdapterException {
		
		// PUTs the filter payload to apiFilters/<id>. The id must already have been copied from
		// the existing-filter map before the call.
		logger.info("updating API Filter for  external Endpoint : "+ externalApiFiltersDto.getExternalSystem().getId()+" in VCD ");
		ExtensionEndpointDetail apiFiltersDetail = new ExtensionEndpointDetail();
		try
		{

			String url = String.format("https://%s/cloudapi/1.0.0/apiFilters/%s", vcloudEndpointHost, externalApiFiltersDto.getId());
			vcloudPluginClient.executeCommand(url, externalApiFiltersDto, "id", apiFiltersDetail, "PUT");
			
			if(200 != apiFiltersDetail.getResponseCode())
			{
				logger.error("Fail to Updating API Filter for external Endpoint : "+ externalApiFiltersDto.getExternalSystem().getId() + "  in VCD with response code :"+apiFiltersDetail.getResponseCode()+" Error Message : "+apiFiltersDetail.getResponseErrorMessage());
				throw new VCloudAdapterException("Fail to Updating API Filter for external Endpoint : "+externalApiFiltersDto.getExternalSystem().getId()+"  in vCloud with response code :"+apiFiltersDetail.getResponseCode()+" Error Message : "+apiFiltersDetail.getResponseErrorMessage());
			}
			else
			{
				logger.info("Updated API Filter for  external Endpoint : "+ externalApiFiltersDto.getExternalSystem().getId()+"  in VCD successfully :  "+externalApiFiltersDto.getId());
			}
		}
		catch(Exception e)
		{
			logger.error("Fail to Updating new API Filtert for proxy with VCD : "+e); 
			throw new VCloudAdapterException("Fail to Updating new API Filter for proxy in vCloud : "+e.getLocalizedMessage());
		}

	}
	
	/**
	 * This method will delete existing API Filters in vCD. 
	 * 
	 * @param externalApiFiltersDto
	 * @return
	 * @throws VCloudAdapterException
	 */
	private boolean deletevCDAPIFilters(APIFilterPayload externalApiFiltersDto) throws VCloudAdapterException {
		
		// DELETEs apiFilters/<id>, sending the payload as body. It returns true on 200 and
		// otherwise throws, so it never returns false.
		logger.info("Deleting API Filter for  external Endpoint : "+ externalApiFiltersDto.getExternalSystem().getId() +" in VCD ");
		ExtensionEndpointDetail apiFiltersDetail = new ExtensionEndpointDetail();
		boolean registerFlag = false;
		try
		{

			String url = String.format("https://%s/cloudapi/1.0.0/apiFilters/%s", vcloudEndpointHost, externalApiFiltersDto.getId());
			vcloudPluginClient.executeCommand(url, externalApiFiltersDto, "id", apiFiltersDetail, "DELETE");
			
			if(200 != apiFiltersDetail.getResponseCode())
			{
				logger.error("Fail to DELETE API Filter for external Endpoint : "+ externalApiFiltersDto.getExternalSystem().getId() + "  in VCD with response code :"+apiFiltersDetail.getResponseCode()+" Error Message : "+apiFiltersDetail.getResponseErrorMessage());
				throw new VCloudAdapterException("Fail to Deleting API Filter for external Endpoint : "+externalApiFiltersDto.getExternalSystem().getId()+"  in vCloud with response code :"+apiFiltersDetail.getResponseCode()+" Error Message : "+apiFiltersDetail.getResponseErrorMessage());
			}
			else
			{
				logger.info("DELETE API Filter for  external Endpoint : "+ externalApiFiltersDto.getExternalSystem().getId() +"  in VCD successfully :  "+externalApiFiltersDto.getId());
				registerFlag = true;
				return registerFlag;
			}
		}
		catch(Exception e)
		{
			logger.error("Fail to DELETE new API Filtert for proxy with VCD : "+e); 
			throw new VCloudAdapterException("Fail to Deleting new API Filter for proxy in vCloud : "+e.getLocalizedMessage());
		}
	}
	
	
	/**
	 * This method will create new or update existing external Endpoints in vCD.
	 * 
	 * @param request
	 * @return
	 * @throws VCloudAdapterException
	 */
	  public boolean processExternalEndpointviaProxy(VcdRegistrationRequest request) throws VCloudAdapterException {

		    // flag holds the method's result; AtomicBoolean is used because the lambdas below may
		    // only capture effectively final locals. A null or empty endpoint list leaves it false
		    // and makes no REST call.
		    AtomicBoolean flag = new AtomicBoolean(false);	

		    List<ExternalEndpoint> externalEndpoints = request.getProxyRegistrationConfiguration().getExternalEndpoints();

		    if ((externalEndpoints != null) && (!externalEndpoints.isEmpty())) 
		    {
		    	//Checking External Endpoints already exists 
		    	Map<String, String> existingExternalEndpointIds = getExistsExternalEndpoint(externalEndpoints);
		    	
		    	// The endpoint lookup just above sits outside this try, so its exception reaches
		    	// the caller unchanged. Everything after it is wrapped.
		    	try
		    	{
		    		// endpointFailed remembers any failure, because flag alone is overwritten per
		    		// endpoint. With endpoint A failing and B succeeding, flag ends true after B,
		    		// and this marker turns it back to false.
		    		AtomicBoolean endpointFailed = new AtomicBoolean(false);
		    		//Creating External Endpoints not yet existing, updating the others
		    		externalEndpoints.forEach((externalEndpoint)-> 
		    	 	{
		    	 		ExternalEndpointPayload externalEndpointDto =  getExternalEndpointDto(externalEndpoint);
		    	 		// The key is built from the payload, whose vendor is already stripped. It
		    	 		// matches keys from getExistsExternalEndpoint when name and version agree
		    	 		// in case.
		    	 		String existingExternalEndpointId = existingExternalEndpointIds.get(getEndPointKey(externalEndpointDto.getName(),externalEndpointDto.getVersion(),externalEndpointDto.getVendor()));
		    	 		
		    	 		try
		    	 		{
		    		 		// A missing or empty id means no match in vCD, so the endpoint is
		    		 		// created. Otherwise the existing id is copied onto the payload and
		    		 		// the endpoint is updated in place.
		    		 		if((null==existingExternalEndpointId) || (existingExternalEndpointId.isEmpty()))
		    		 		{
		    		 			createExternalEndpoint(externalEndpointDto);
				    			// Recording the new id lets processAPIFilter find this endpoint
				    			// and bind its API filter to it.
				    			existingExternalEndpointIds.put(getEndPointKey(externalEndpointDto.getName(),externalEndpointDto.getVersion(),externalEndpointDto.getVendor()), externalEndpointDto.getId());
				    			logger.info("** Successfully created External Endpoint in VCD : "+externalEndpointDto.getId());
		    		 		}
		    		 		else
		    		 		{
		    		 			externalEndpointDto.setId(existingExternalEndpointId);
		    		 			updateExternalEndpoint(externalEndpointDto);
		    		 			logger.info("** Successfully updated External Endpoint in VCD");
		    		 		}
		    		 		
		    		 		flag.set(true);
		    	 		}
		    	 		catch(VCloudAdapterException e1)
		    	 		{
		    	 			// A failure for one endpoint is logged and the loop continues with the
		    	 			// rest. Nothing already created or updated is rolled back.
		    	 			logger.error(" unable to process External Endpoint for proxy process ");
		    	 			flag.set(false);
		    	 			endpointFailed.set(true);
		    	 		}
		    	 	});
		    		
		    		if(endpointFailed.get())
		    		{
		    			flag.set(false);
		    		}
		    		//processing APIs if External Endpoints processed successfully
		    		if(flag.get())
		    		{
		    			// API filters are touched only when every endpoint succeeded; their
		    			// outcome becomes the final result.
		    			flag.set(processAPIFilter(existingExternalEndpointIds, request));
		    		}
		    	}
		    	catch(Exception e)
		    	{
		    		flag.set(false);
		    		logger.error(" unable to process External Endpoint for proxy process ");
		 			// Exceptions from processAPIFilter also land here and are rethrown with a
		 			// generic message.
		 			throw new VCloudAdapterException("unable to process External Endpoint for proxy process in VCD");
		    	}
		    	
		    }
		    
		    return flag.get();
	  }
	 
	/**
	 * This method to create and update API Filters in vCD
	 * 
	 * @param externalEndpointIds
	 * @param request
	 * @return
	 * @throws VCloudAdapterException
	 */
	private boolean processAPIFilter(Map<String, String> externalEndpointIds, VcdRegistrationRequest request) throws VCloudAdapterException {
		
		// Reads the endpoint list from the request again. It relies on the caller having already
		// checked that the list is non-null and non-empty.
		AtomicBoolean apiFilterFlag = new AtomicBoolean(false);	
		
		List<ExternalEndpoint> externalEndpoints = request.getProxyRegistrationConfiguration().getExternalEndpoints();
		
		
		try
		{
			AtomicBoolean apiFilterFailed = new AtomicBoolean(false);
			// One lookup of all existing filters, keyed by endpoint id, runs before the loop. If
			// it fails, the loop is skipped and the catch below rethrows.
			Map<String,String> existingAPIFilterIds = getExistsVcdApiFilters(externalEndpointIds);
			
			externalEndpoints.forEach((externalEndpoint)->
			{
				try
				{
					// If the key is absent, the endpoint id is null and HashMap returns null for
					// the filter lookup. The create path is then taken, and createVcdApiFilters
					// skips the request because the id is null.
					String externalEndpointId = externalEndpointIds.get(getEndPointKey(externalEndpoint.getName(),externalEndpoint.getVersion(),externalEndpoint.getVendor()));
					// Patterns are joined with commas into one string, e.g. ["/a/.*", "/b/.*"]
					// gives "/a/.*,/b/.*".
					String urlpatterns = String.join(",",externalEndpoint.getApiFilters());
					APIFilterPayload apiFiltersDto = getAPIFiltersDto(externalEndpoint.getName(), externalEndpointId,urlpatterns,externalEndpoint.getUrlScope());
					// An existing filter for this endpoint id means update; otherwise a new filter
					// is created.
					String apiFilterId = existingAPIFilterIds.get(externalEndpointId);
		    		if(null != apiFilterId)
		    		{
		    			apiFiltersDto.setId(apiFilterId);
		    			updatevCDAPIFilters( apiFiltersDto);
		    			logger.info("** Sucessfully updated  External API Filter in VCD");
		    		}
		    		else
		    		{
		    			createVcdApiFilters( apiFiltersDto);
		    			logger.info("** Sucessfully created External API Filter in VCD");
		    		}
		    		apiFilterFlag.set(true);
		    		
				}catch(VCloudAdapterException e)
	 			{
	 				logger.error(" unable to process External API Filter for proxy process ");
	 				apiFilterFlag.set(false);
	 				// As in the endpoint loop, apiFilterFailed keeps a failure from being masked
	 				// by a later success.
	 				apiFilterFailed.set(true);
	 			}
			});
			if(apiFilterFailed.get())
			{
				apiFilterFlag.set(false);
			}
		}
		catch(Exception ex)
		{
			apiFilterFlag.set(false);
			logger.error(" unable to process External API Filter for proxy process ");
			throw new VCloudAdapterException("unable to process External API Filter for proxy process in VCD");
		}

		return apiFilterFlag.get();
	}
	  
	private ExternalEndpointPayload getExternalEndpointDto(ExternalEndpoint externalEndpoint) {
			 
		// Copies the request fields into a payload and strips whitespace and dots from the vendor.
		// The enabled flag is taken as a string from vcd.backend.extension.enabled, defaulting to
		// "true".
		ExternalEndpointPayload externalEndpointDto = new ExternalEndpointPayload();

		externalEndpointDto.setEnabled(pluginConfigProperties.getProperty("vcd.backend.extension.enabled", "true"));
		externalEndpointDto.setName(externalEndpoint.getName());
		externalEndpointDto.setVendor(externalEndpoint.getVendor().replaceAll("[\\s.]", ""));
		externalEndpointDto.setVersion(externalEndpoint.getVersion());
		externalEndpointDto.setRootUrl(externalEndpoint.getRootUrl());
		externalEndpointDto.setDescription(externalEndpoint.getDescription());
			logger.debug( " External EndPoint Payload Name: "+externalEndpointDto.getName() +" Version: "+externalEndpointDto.getVersion()+" Vendor: "+externalEndpointDto.getVendor()+" Root URL : "+externalEndpointDto.getRootUrl()+" Description : "+externalEndpointDto.getDescription()+" Enabled "+externalEndpointDto.getEnabled());
		    return externalEndpointDto;
	}
	  
	private APIFilterPayload getAPIFiltersDto(String name, String externalEPId, String urlPatterns, String scope) {
		 
		// The filter's externalSystem carries the endpoint name and id, and its url matcher holds
		// the comma-joined patterns and the scope mapped by getUrlScope. Callers set the filter id
		// only when updating or deleting.
		APIFilterPayload apiFilterPayloadDTO = new APIFilterPayload();

		ExternalSystemPayload externalSystemPayload = new ExternalSystemPayload();
		externalSystemPayload.setName(name);
		externalSystemPayload.setId(externalEPId);
		apiFilterPayloadDTO.setExternalSystem(externalSystemPayload);
		UrlMatcherPayload urlMatcherPayload = new UrlMatcherPayload();
		urlMatcherPayload.setUrlPattern(urlPatterns);
		urlMatcherPayload.setUrlScope(getUrlScope(scope));
		apiFilterPayloadDTO.setUrlMatcher(urlMatcherPayload);
		
		logger.debug( " API Filter Payload UrlPatterns: "+apiFilterPayloadDTO.getUrlMatcher().getUrlPattern()+" : "+apiFilterPayloadDTO.getUrlMatcher().getUrlScope()+" External SystemId: "+apiFilterPayloadDTO.getExternalSystem().getId()+" :: "+apiFilterPayloadDTO.getExternalSystem().getName()+" ResponseContentType: "+apiFilterPayloadDTO.getResponseContentType());
		return apiFilterPayloadDTO;
	  }
	
	private String getEndPointKey(String endpointName, String endpointVersion, String endpointVendor) {
		// Joins the parts with underscores and strips whitespace and dots from the vendor only,
		// e.g. ("ui", "1.0", "My Co.") gives "ui_1.0_MyCo". Stripping is idempotent, so raw and
		// already-stripped vendors give the same key.
		return endpointName + "_" + endpointVersion + "_" + endpointVendor.replaceAll("[\\s.]", "");
	}
	
	// Any tenant scope is mapped to EXT_UI_TENANT
	private String getUrlScope(String urlScope) {
		// The match is a case-sensitive substring test. "X_TENANT_Y" becomes EXT_UI_TENANT, while
		// "x_tenant" and null pass through unchanged.
		String finalurlScope = urlScope;
		if((null != urlScope) && (urlScope.contains("TENANT"))) 
		{
			finalurlScope = "EXT_UI_TENANT";
		}
		return finalurlScope;
	}

	/**
	 * Unregister endpoint from vCD
	 * @param request
	 * @return
	 * @throws VCloudAdapterException
	 * @throws UnknownHostException
	 */
  	public boolean unRegisterExternalAPIFilter(VcdRegistrationRequest request) throws VCloudAdapterException, UnknownHostException {

  		// Without a JWT token from the OpenAPI client, or with a null or empty endpoint list, the
  		// method returns false and makes no REST call. Otherwise it removes the API filters first
  		// and then the endpoints they reference.
  		boolean registerFlag = false;
  		String token = vcdClient.getOpenApiClient().getJwtToken();
  		if (null != token) 
  		{
  			List<ExternalEndpoint> externalEndpoints = request.getProxyRegistrationConfiguration().getExternalEndpoints();
  			if ((externalEndpoints != null) && (!externalEndpoints.isEmpty()))
  			{
  				//Checking External Endpoints already exists 
  				Map<String, String> existingExternalEndpointIds = getExistsExternalEndpoint(externalEndpoints);

  				// The endpoint lookup above is outside this try and throws to the caller as is.
  				// The filter lookup and both delete loops are inside it.
  				try
  				{
					//Getting Existing API Filters
					Map<String,String> existingAPIFilterIds = getExistsVcdApiFilters(existingExternalEndpointIds);
							
					// Any endpoint without an existing filter throws and stops this loop. Filters
					// already deleted for earlier endpoints stay deleted, and no endpoint is
					// removed.
					for(ExternalEndpoint externalEndpoint: externalEndpoints)
					{
							String externalEndpointId = existingExternalEndpointIds.get(getEndPointKey(externalEndpoint.getName(),externalEndpoint.getVersion(),externalEndpoint.getVendor()));
							String urlpatterns = String.join(",",externalEndpoint.getApiFilters());
							APIFilterPayload apiFiltersDto = getAPIFiltersDto(externalEndpoint.getName(), externalEndpointId,urlpatterns,externalEndpoint.getUrlScope());
							String apiFilterId = existingAPIFilterIds.get(externalEndpointId);
							
							if(null != apiFilterId)
							{
								apiFiltersDto.setId(apiFilterId);
								boolean deleteFlag = deletevCDAPIFilters(apiFiltersDto);
								
								if (deleteFlag)
								{
									registerFlag = true;
									logger.info(" Successfully Un-Registered  API Filter Id:"+apiFilterId);
								}
								else
								{
									logger.warn(" unable to delete operation Existing API Filter Id process during unRegister"+apiFilterId);
								}
							}
							else
							{
								logger.error(" unable to find already registered Operation API Filter in VCD during unRegister ");
							 	throw new VCloudAdapterException("Unable to find already registered Operation API Filter in VCD during unRegister ");
							}
						}
  						
					// The result is reset so it reflects only the endpoint deletions; the filter
					// loop sets it but does not decide it.
					registerFlag = false;
							
  					// Each delete either returns true or throws, so reaching the return with true
  					// means every listed endpoint was deleted.
  					for(ExternalEndpoint externalEndpoint: externalEndpoints)
  					{
  						ExternalEndpointPayload externalEndpointDto =  getExternalEndpointDto(externalEndpoint);
  						String existingExternalEndpointId = existingExternalEndpointIds.get(getEndPointKey(externalEndpointDto.getName(),externalEndpointDto.getVersion(),externalEndpointDto.getVendor()));
							// An endpoint missing from the lookup map aborts with an exception.
							// Endpoints deleted earlier in this loop stay removed.
							if((null==existingExternalEndpointId) || (existingExternalEndpointId.isEmpty()))
							{
								logger.error(" unable to find already registered Operation ExternalEndpoint in VCD during unRegister ");
			 					throw new VCloudAdapterException("Unable to find already registered Operation ExternalEndpoint in VCD during unRegister ");
							}
							else
							{
								externalEndpointDto.setId(existingExternalEndpointId);
								boolean deleteFlag = deleteExternalEndpoint(externalEndpointDto);
								
								if (deleteFlag)
								{
									registerFlag = true;
									logger.info(" Successfully Un-Registered  ExternalEndpoint Id:"+existingExternalEndpointId);
								}
								else
								{
									logger.warn(" unable to delete operation Existing ExternalEndpoint Id process during unRegister"+existingExternalEndpointId);
								}
							}
						}
  					}
  					catch(Exception ex)
  					{
  						logger.error(" unable to find already registered Operation ExternalEndpoint and API Filter in VCD during unRegister ");
  						// Every failure in both loops is rethrown with this one generic message,
  						// including the not-found exceptions above. The original exception is
  						// neither logged nor attached.
  						throw new VCloudAdapterException("Unable to find already registered Operation ExternalEndpoint and API Filter in VCD during unRegister ");
  					}
  				}
  			}

  			return registerFlag;
  		}

}
