/*
 * Static helpers for the vCloud adapter. They turn vCloud hrefs and ids into
 * "urn:vcloud:type:uuid" strings or bare UUIDs, and translate between entities, API resource keys
 * and adapter ResourceKeys. They also build REST clients from the adapter's settings, split arrays
 * into batches, and parse or resolve host addresses. The methods do not depend on each other's
 * state. Batching is a pair: loop i from 0 to getRequiredSplits minus one and pass each i to
 * getBatch with the same batchSize.
 */
package com.galvarex.adapter3.vcloud.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.model.nsx.Statistics;
import com.galvarex.adapter3.vcloud.vmentity.DatastoreVMEntity;
import com.galvarex.adapter3.vcloud.vmentity.HostVMEntity;
import com.galvarex.adapter3.vcloud.vmentity.VCenterVMEntity;
import com.galvarex.adapter3.vcloud.vmentity.VCloudEntity;
import com.galvarex.adapter3.vcloud.vmentity.VMEntity;
import com.galvarex.alive.common.adapter3.Logger;
import com.galvarex.alive.common.adapter3.ResourceKey;
import com.galvarex.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.vmware.ops.api.client.Client;
import com.vmware.ops.api.internalclient.ClientFactory;
import com.vmware.ops.api.internalclient.controllers.ResourceClient;
import com.vmware.ops.api.model.auth.AuthToken;
import com.vmware.ops.api.model.auth.UsernamePassword;
import com.vmware.ops.api.model.resource.ResourceDto;
import com.vmware.ops.api.model.resource.ResourceIdentifier;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MiscUtils {
	private static Client client = null;
	private static AuthToken authToken = null;
	/**
	 * Create a resource key based on the VCloudEntity.
	 *
	 * @param vEntity
	 * @param adapterKind
	 * @return
	 */
	public static ResourceKey createResourceKey (VCloudEntity vEntity, String adapterKind) {
		String resName = vEntity.getName();
		String resKind = vEntity.getType();
		ResourceKey resKey = new ResourceKey(resName, resKind, adapterKind);
		// Only the UUID identifier is marked uniquely identifying, so two entities with the same
		// UUID map to the same resource whatever their names.
		String key = "UUID";
		String value = vEntity.getUuid();
		resKey.addIdentifier (new ResourceIdentifierConfig(key, value, true));
		return resKey;
	}

	/**
	 * Builds a vCloud urn from the last two href segments. For example ".../edgeGateway/<36-char
	 * id>" gives "urn:vcloud:gateway:<id>". If the last segment is shorter than 36 characters,
	 * substring throws StringIndexOutOfBoundsException.
	 */
	public static String parseIdFromHref (String href) {
		if ( href == null)
			return null;

		String[] parts = href.split("/");
		String uuid = parts[parts.length-1];
		uuid = uuid.substring(uuid.length()-36); // keep only the trailing 36-character UUID
		String type = parts[parts.length-2];
		// Renames two href path types to the spelling used in urns, so the result matches ids
		// returned elsewhere.
		if (type.equals ("edgeGateway")) {
			type = "gateway";
		} else if (type.equals("vdcStorageProfile")) {
			type = "vdcstorageProfile";
		}
		String id = "urn:vcloud:" + type + ":" + uuid;

		return id;
	}
	/**
	 * Does the reverse of getUUIDFromId: it prefixes a bare id with the urn scheme and the given
	 * type, and returns null for a null id.
	 */
	public static String getUUID(String id, String type) {
		if ( id == null )
			return null;
		return "urn:vcloud:" + type + ":" + id;
	}
	/**
	 * Same slicing as parseIdFromHref, but it returns only the bare UUID without building a urn.
	 */
	public static String parseUUIdFromHref (String href) {
		if ( href == null)
			return null;

		String[] parts = href.split("/");
		String uuid = parts[parts.length-1];
		uuid = uuid.substring(uuid.length()-36); // keep only the trailing 36-character UUID

		return uuid;
	}

	/**
	 * This also works on urns. "urn:vcloud:vm:<uuid>" has no slash, so the whole string is the
	 * last part, and its trailing 36 characters are the UUID.
	 */
	public static String getUUIDFromId (String id) {
		if ( id == null) {
			return null;
		}

		String[] parts = id.split("/");
		String uuid = parts[parts.length-1];
		uuid = uuid.substring(uuid.length()-36); // keep only the trailing 36-character UUID

		return uuid;
	}
	/**
	 * Creates a ResourceKey from a given VMEntity.
	 * @param vmEntity
	 * @param adapterKind
	 * @return ResourceKey
	 */
	public static ResourceKey createResourceKey (VMEntity vmEntity, String adapterKind) {
		String resName = vmEntity.getName();
		String resKind = vmEntity.getType();
		ResourceKey resKey = new ResourceKey(resName, resKind, adapterKind);
		// The name is stored but not unique. Object id and vCenter UUID are both unique, so the
		// same object id under different vCenters stays distinct.
		resKey.addIdentifier (new ResourceIdentifierConfig("VMEntityName", resName, false));
		resKey.addIdentifier (new ResourceIdentifierConfig("VMEntityObjectID", vmEntity.getMorIdentVal(), true));
		resKey.addIdentifier (new ResourceIdentifierConfig("VMEntityVCID", vmEntity.getVcUUID(), true));
		if (vmEntity instanceof DatastoreVMEntity) {
			// Datastore keys get an extra non-unique identifier with an empty value. It does not
			// affect identity.
			resKey.addIdentifier (new ResourceIdentifierConfig ("DataStrorePath", "", false));
		}
		return resKey;
	}

	/**
	 * Creates a VMEntity from a given ResourceKey.
	 * @param resKey
	 * @param type
	 * @return
	 */
	public static VMEntity createVMEntity (ResourceKey resKey, String type) {
		List<ResourceIdentifierConfig> resourceIdentifiers = resKey.getIdentifiers();
		String vmEntityVCID = null;
		String vmEntityObjectID = null;
		String vmEntityName = null;
		String vmEntityVCURL = null;

		// Identifier keys are matched ignoring case, and unknown keys are skipped. If a key
		// repeats, the last value wins, and any key not found leaves its variable null.
		for (ResourceIdentifierConfig resourceIdentifier : resourceIdentifiers) {
			if ("VMEntityVCID".equalsIgnoreCase(resourceIdentifier.getKey())){
				vmEntityVCID = resourceIdentifier.getValue();
			} else if ("VMEntityObjectID".equalsIgnoreCase(resourceIdentifier.getKey())){
				vmEntityObjectID = resourceIdentifier.getValue();
			} else if ("VMEntityName".equalsIgnoreCase(resourceIdentifier.getKey())) {
				vmEntityName = resourceIdentifier.getValue();
			} else if ("VCURL".equalsIgnoreCase(resourceIdentifier.getKey())) {
				vmEntityVCURL = resourceIdentifier.getValue();
			}
		}

		VMEntity vmEntity = null;
		// A VC entity takes the VCURL identifier and keeps the source key. A Host takes the VCID
		// identifier. Any other type returns null.
		if ("VC".equalsIgnoreCase(type)) {
			vmEntity = new VCenterVMEntity(vmEntityObjectID, vmEntityName, vmEntityVCURL);
			((VCenterVMEntity)vmEntity).setResourceKey(resKey);
		} else if ("Host".equalsIgnoreCase(type)) {
			vmEntity = new HostVMEntity(vmEntityObjectID, vmEntityName, vmEntityVCID);
		}
		return vmEntity;
	}

	/**
	 * Maps a vCloud entity type to an adapter resource kind, ignoring case; an unmatched type
	 * returns null and a null type throws NullPointerException.
	 */
	public static String getResourceKindFromEntityType(String entityType) {
		String resKind = null;
		if (entityType.equalsIgnoreCase("vapp")) {
			resKind = "VAPP";
		} else if (entityType.equalsIgnoreCase("vdc")) {
			resKind = "ORG_VDC";
		} else if (entityType.equalsIgnoreCase("org")) {
			resKind = "ORG";
		} else if (entityType.equalsIgnoreCase("providervdc")) {
			resKind = "PRO_VDC";
		} else if (entityType.equalsIgnoreCase("datastore")) {
			resKind = "DATASTORE";
		} else if (entityType.equalsIgnoreCase("vdcstorageProfile")) {
			resKind = "ORG_VDC_STORAGE_PROFILE";
		} else if (entityType.equalsIgnoreCase("providervdcstorageprofile")) {
			resKind = "PRO_VDC_STORAGE_PROFILE";
		} else if(entityType.equalsIgnoreCase("host")) {
			resKind = "HOST";
		} else if (entityType.equalsIgnoreCase("network")) {
			resKind = "ORG_VDC_NETWORK";
		} else if (entityType.equalsIgnoreCase("networkpool")) {
			resKind = "NETWORK_POOL";
		} else if (entityType.equalsIgnoreCase("cell")) {
			resKind = "CLOUD_CELL";
		} else if (entityType.equalsIgnoreCase("edgegateway")) {
			resKind = "EDGEGATEWAY";
		} else if (entityType.equalsIgnoreCase("vimserver")){
			resKind = "VCENTER";
		} else if (entityType.equalsIgnoreCase("vm")) {
			resKind = "VIRTUAL_MACHINE";
		}
		return resKind;
	}

	/**
	 * Copies an API ResourceKey into the adapter's own ResourceKey. Each identifier keeps its
	 * name, value and uniqueness flag, and a null input gives null.
	 */
	public static ResourceKey getResourceKey(com.vmware.ops.api.model.resource.ResourceKey resourceKey) {
		if( resourceKey == null) {
			return null;
		}
		ResourceKey rk = new ResourceKey(resourceKey.getName(),resourceKey.getResourceKindKey(),resourceKey.getAdapterKindKey());
		for (ResourceIdentifier ri : resourceKey.getResourceIdentifiers()) {
			rk.addIdentifier(new ResourceIdentifierConfig(ri.getName(), ri.getValue(), ri.isUniquelyIdentifying()));
		}
		return rk;
	}

	/**
	 * Reads URL and credentials on every call and returns a new client each time. The credentials
	 * are captured in the token supplier, so the client uses the values read at creation.
	 * Certificates are checked against the cluster truststore, but the host name is not matched.
	 */
	public static Client createVRopsClient(VCloudAdapter adapter) {

		String url = adapter.getSettings().getRestApiUrl();
		String username = adapter.getSettings().getUsername();
		String password = adapter.getSettings().getPassword();
  	    Client.ClientConfig conf = Client.ClientConfig.builder()
    		.verify ("true")
    		.useClusterTruststore(true)
    	    .tokenAuth(() -> new UsernamePassword(username, password))
    	    .ignoreHostName(true)
    	    .allowClientToCommunicateWithOlderServers(true)
    	    .serverUrl(url)
    	    .useInternalApis(true)
    	    .build();
      return Client.newClient(conf);
	}

	/**
	 * Ceiling division. For example, 10 entities with batchSize 4 give 3 splits, 8 give 2, and an
	 * empty array gives 0. A batchSize of 0 throws ArithmeticException.
	 */
	public static int getRequiredSplits(Object[] entities,  int batchSize) {
		return ((entities.length % batchSize) == 0) ? (entities.length / batchSize) : (entities.length / batchSize) + 1;
	}

	/**
	 * Batch i covers indexes from batchSize*i up to batchSize*(i+1), with the end clamped to the
	 * length. With 10 entities and size 4, batch 2 is indexes 8 and 9. An i past the last split
	 * makes copyOfRange throw.
	 */
	public static <T> T[] getBatch(T[] entities, int i, int batchSize) {
		int startIndex = batchSize * i;
		int endIndex = batchSize * (i+1);
		if (endIndex > entities.length) {
			endIndex = entities.length;
		}
		return Arrays.copyOfRange(entities, startIndex, endIndex);
	}
	/**
	 * Parse out the UUID from an identifier such as urn:vcloud:provider:{UUID}.
	 * @param identifier
	 * @return
	 */
	public static String extractUUIDFromIdentifier(String identifier) {
		// Returns the text after the last colon. Input with no colon comes back whole.
		String[] parts = identifier.split(":");
		return parts[parts.length-1];
	}

	/**
	 * Parses with a new Jackson ObjectMapper. On an IOException it logs the failing JSON and
	 * returns null, so callers must check for null.
	 */
	public static <T> T jsonToObject(Logger logger, String json, Class<Statistics> clazz) {
		ObjectMapper om = new ObjectMapper();

		try {
			 T obj = om.readValue(json, (Class<T>)clazz);
			 return obj;
		} catch (IOException e) {
			logger.error("Failed to convert to java object.\n" + json, e);
		}
		return null;
	}

	/**
	 * Uses the same connection settings as createVRopsClient but returns only the resource
	 * controller of an internal-API client.
	 */
	public static ResourceClient createVRopsInternalClient(VCloudAdapter adapter) {

		String url = adapter.getSettings().getRestApiUrl();
		String username = adapter.getSettings().getUsername();
		String password = adapter.getSettings().getPassword();
  	    Client.ClientConfig conf = Client.ClientConfig.builder()
    		.verify ("true")
    		.useClusterTruststore(true)
    	    .tokenAuth(() -> new UsernamePassword(username, password))
    	    .ignoreHostName(true)
    	    .allowClientToCommunicateWithOlderServers(true)
    	    .serverUrl(url)
    	    .useInternalApis(true)
    	    .build();
      return ClientFactory.newClient(conf).resourceClient();
	}

	/**
	 * Parse identifierInternalID from statKey that is appropriate for datastore metric.
	 * @param logger
	 * @param statKey
	 * @return
	 */
	public static String parseDataStoreInternalID (Logger logger, String statKey) {
		if (statKey == null) {
			logger.error("Failed to parse null stateKey");
			return null;
		}

		// Splits on any of ":", "*", "?" or "|", keeping at most three parts. "ds:abc|rest:more"
		// gives "abc", while "ds:abc" has only two parts and returns null.
		String[] splitResult = statKey.split("[:*?|]", 3);
		if (splitResult.length == 3) {
			return splitResult[1];
		}

		return null;
	}

	/**
	 * Validate given IPv4 address.
	 *
	 * @param ip
	 * @return
	 */
	public static boolean isValidIPAddress(String ip) {
		String zeroTo255 = "(\\d{1,2}|(0|1)\\" +
               "d{2}|2[0-4]\\d|25[0-5])";
		String regex  = zeroTo255 + "\\." + zeroTo255 + "\\." + zeroTo255 + "\\." + zeroTo255;
        Pattern p = Pattern.compile(regex);
        if (ip == null) {
            return false;
        }
        Matcher m = p.matcher(ip);
        return m.matches();
	}

	/**
	 * A literal IPv4 address is returned unchanged. Anything else is resolved through DNS to its
	 * first address's text, and the method throws UnknownHostException if the name cannot be
	 * resolved.
	 */
	public static String getHostIpAddress(String host) throws UnknownHostException {
		String host_IpAddress = host;
		if(!isValidIPAddress(host)) {
		     InetAddress iaddress = InetAddress.getByName(host);
		     host_IpAddress = iaddress.getHostAddress();
		}
		return host_IpAddress;
	}

	/**
	 * Collects each resource's identifier in the collection's iteration order. An empty collection
	 * gives an empty list.
	 */
	public static List<UUID> vCentersInstancesUUIDs(Collection<ResourceDto> vCAIResourceDto) {
		List<UUID> vCentersInstancesUUID = new ArrayList<UUID>();
		ArrayList<ResourceDto> listvCAIResourceDtoValues = new ArrayList<ResourceDto> (vCAIResourceDto);
		for (ResourceDto resDto : listvCAIResourceDtoValues) {
			vCentersInstancesUUID.add(resDto.getIdentifier());
		}
		return vCentersInstancesUUID;
	}
}
