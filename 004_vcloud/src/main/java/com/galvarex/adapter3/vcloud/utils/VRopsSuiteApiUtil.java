/*
 * Runs paged lookups through the Suite API client. It lists resources filtered by adapter kind,
 * resource kind, name or adapter instance, fetches resources by id, and builds a map from each
 * related resource id to the resources whose relations list it. Every paged lookup starts at page
 * 0, asks for 1000 items per page, and requests the next page while the returned page is full.
 * createClient keeps one static client and auth token shared by all callers, rebuilding both when
 * there is none or the token is within an hour of its validity. The overloads taking single kinds
 * or collections build arrays and delegate to the array version.
 */
package com.galvarex.adapter3.vcloud.utils;

import com.galvarex.alive.common.adapter3.Logger;
import com.vmware.ops.api.client.Client;
import com.vmware.ops.api.client.controllers.ResourcesClient;
import com.vmware.ops.api.model.auth.AuthToken;
import com.vmware.ops.api.model.auth.UsernamePassword;
import com.vmware.ops.api.model.common.PageInfo;
import com.vmware.ops.api.model.common.types.RelationshipType;
import com.vmware.ops.api.model.resource.ResourceDto;
import com.vmware.ops.api.model.resource.ResourceQuery;
import com.vmware.ops.api.model.resource.ResourceRelations;
import com.vmware.ops.api.model.resource.ResourceRelationshipsQuery;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Static utility methods for querying resource using the vRops Suite SDK
 */
public class VRopsSuiteApiUtil {

    public static AdapterLoggerFactory loggerFactory;
    public static Logger logger;
    /**
     * Cached by createClient and returned to every caller until its token nears expiry. The client
     * parameters of the other methods are independent of it.
     */
    private static Client client = null;
    /**
     * The token behind the cached client. createClient reads its validity only when a client is
     * already set.
     */
    private static AuthToken authToken = null;


    /**
     * Passes a null name filter, so only the kinds narrow the query.
     */
    public static List<ResourceDto> queryAllResources(Client client, String[] adapterKinds, String[] resourceKinds) {
        return queryAllResources(client, adapterKinds, resourceKinds, null);
    }

    /**
     * Returns a map keyed by related resource id. Each value holds the resources whose relation
     * entries list that id for the given relationship type. A null kind array leaves that filter
     * unset.
     */
    public static Map<UUID, Set<ResourceDto>> queryAllRelatedResources(Client client, Set<UUID> resourceIds,
                                                                       String[] adapterKinds, String[] resourceKinds, RelationshipType relationshipType) {
        Map<UUID, Set<ResourceDto>> resources = new HashMap<>();
        ResourcesClient resourceClient = client.resourcesClient();
        int page = 0;
        PageInfo pageInfo = new PageInfo();
        pageInfo.setPage(page);
        pageInfo.setPageSize(1000);
        ResourceQuery resourceQuery = new ResourceQuery();
        if (adapterKinds != null) {
            resourceQuery.setAdapterKind(adapterKinds);
        }
        if (resourceKinds != null) {
            resourceQuery.setResourceKind(resourceKinds);
        }
        ResourceRelationshipsQuery relationshipQuery = new ResourceRelationshipsQuery();
        relationshipQuery.setResourceQuery(resourceQuery);
        relationshipQuery.setRelationshipType(relationshipType);
        relationshipQuery.setResourceIds(resourceIds);

        ResourceRelations.ResourcesRelations pagedRelationships;
        // Example: with 2500 matches and a page size of 1000, pages 0, 1 and 2 return 1000, 1000
        // and 500 items, and the short last page ends the loop. With exactly 2000 matches, a third
        // request returns 0 items before the loop stops. The check uses the page size the server
        // reports.
        do {
            pagedRelationships = resourceClient.getResourcesRelationships(relationshipQuery, pageInfo);
            fillRelationships(resources, pagedRelationships);
            page++;
            pageInfo.setPage(page);
        } while (pagedRelationships.getResourcesRelations().size() == pagedRelationships.getPageInfo().getPageSize());

        return resources;
    }

    /**
     * Inverts each relation entry: the entry's own resource is added to the set of every id it
     * lists as related. A resource related to two ids therefore appears under both keys.
     */
    private static void fillRelationships(Map<UUID, Set<ResourceDto>> resources, ResourceRelations.ResourcesRelations pagedRelationships) {
        List<ResourceRelations> relations = pagedRelationships.getResourcesRelations();
        for (ResourceRelations resourceRelation : relations) {
            Set<UUID> relatedResources = resourceRelation.getRelatedResources();
            for (UUID uuid : relatedResources) {
                Set<ResourceDto> existing = resources.get(uuid);
                if (existing == null) {
                    existing = new HashSet<>();
                }
                existing.add(resourceRelation.getResource());
                // For a set that already exists, this stores the same reference again; it only
                // matters for a newly created set.
                resources.put(uuid, existing);
            }
        }
    }

    /**
     * Each non-null array is set as a filter on the query. A null array leaves that filter unset.
     */
    public static List<ResourceDto> queryAllResources(Client client, String[] adapterKinds, String[] resourceKinds, String[] resourceNames) {
        List<ResourceDto> resources = new ArrayList<>();
        ResourcesClient resourceClient = client.resourcesClient();
        int page = 0;
        PageInfo pageInfo = new PageInfo();
        pageInfo.setPage(page);
        pageInfo.setPageSize(1000);
        ResourceQuery resourceQuery = new ResourceQuery();
        if (adapterKinds != null) {
            resourceQuery.setAdapterKind(adapterKinds);
        }
        if (resourceKinds != null) {
            resourceQuery.setResourceKind(resourceKinds);
        }
        if (resourceNames != null) {
            resourceQuery.setName(resourceNames);
        }

        ResourceDto.ResourceDtoList pagedResources;
        do {
            pagedResources = resourceClient.lookupResources(resourceQuery, pageInfo);
            resources.addAll(pagedResources.getResourceList());
            page++;
            pageInfo.setPage(page);
        } while (pagedResources.getResourceList().size() == pagedResources.getPageInfo().getPageSize());

        return resources;
    }

    /**
     * Same as the four-argument version, with vcUuids added as an adapter instance id filter.
     */
    public static List<ResourceDto> queryAllResources(Client client, String[] adapterKinds, String[] resourceKinds,
                                                      String[] resourceNames, UUID[] vcUuids) {
        List<ResourceDto> resources = new ArrayList<>();
        ResourcesClient resourceClient = client.resourcesClient();
        int page = 0;
        PageInfo pageInfo = new PageInfo();
        pageInfo.setPage(page);
        pageInfo.setPageSize(1000);
        ResourceQuery resourceQuery = new ResourceQuery();
        if (adapterKinds != null) {
            resourceQuery.setAdapterKind(adapterKinds);
        }
        if (resourceKinds != null) {
            resourceQuery.setResourceKind(resourceKinds);
        }
        if (resourceNames != null) {
            resourceQuery.setName(resourceNames);
        }
        if (vcUuids != null) {
            resourceQuery.setAdapterInstanceId(vcUuids);
        }

        ResourceDto.ResourceDtoList pagedResources;
        do {
            pagedResources = resourceClient.lookupResources(resourceQuery, pageInfo);
            resources.addAll(pagedResources.getResourceList());
            page++;
            pageInfo.setPage(page);
        } while (pagedResources.getResourceList().size() == pagedResources.getPageInfo().getPageSize());

        return resources;
    }


    public static List<ResourceDto> queryResource(Client client, String adapterKind, String resourceKind, String resourceName) {
        // Each argument is wrapped in a one-element array, so a null argument becomes an array
        // holding null. That is not null, so queryAllResources still sets it as a filter.
        return queryAllResources(client, new String[]{adapterKind}, new String[]{resourceKind}, new String[]{resourceName});
    }

    public static List<ResourceDto> queryAllResources(Client client, String adapterKind, String resourceKind) {
        return queryAllResources(client, new String[]{adapterKind}, new String[]{resourceKind});
    }

    public static List<ResourceDto> queryAllResources(Client client, Collection<String> adapterKinds, Collection<String> resourceKinds) {
        // Both collections must be non-null, since toArray is called on each. An empty collection
        // gives an empty array, which is still set as a filter.
        return queryAllResources(client, adapterKinds.toArray(new String[0]), resourceKinds.toArray(new String[0]));
    }


    /***
     * Returns the shared client, creating a new token-authenticated one when
     * there is none yet or its token expires within an hour.
     * @param url  base url of the server 
     * @param username user to acquire token 
     * @param password  user password
     * @return Client  object 
     */

    public static Client createClient(String url, String username,String password) {
    	long oneHour =3600000L; // one hour in milli seconds
    	// The short circuit reads authToken only when client is set, and the two are assigned
    	// together below. Validity is in epoch milliseconds: with validity T, a new token is
    	// fetched once now reaches T minus 3600000. While the cached client is kept, url, username
    	// and password are ignored.
    	if (null==client || (authToken.getValidity()-oneHour<=Instant.now().toEpochMilli()) ) {
    			
    		
    	
	       // This client carries no credentials and is used only to exchange the username and
	       // password for a token.
	       Client clientToAquireToken = Client.ClientConfig.builder()
	                .verify("true")
	                .useClusterTruststore(true)
	                .useJson()
	                .serverUrl(url)
	                .ignoreHostName(true)
	                .verify("true")
	                .build().newClient();
	       
	       UsernamePassword  cred =new  UsernamePassword();
	       cred.setUsername(username);
	       cred.setPassword(password);
	       authToken =clientToAquireToken.userAndAuthManagementClient().acquireToken(cred);
	       
	        // The returned client sends the acquired token with its requests and replaces the
	        // cached one. The credential-only client above is not kept.
	        Client.ClientConfig.Builder builder= Client.ClientConfig.builder()
	                .verify("true")
	                .useClusterTruststore(true)
	                .tokenAuth(authToken.getToken())
	                .useJson()
	                .serverUrl(url)
	                .verify("true")
	                .ignoreHostName(true);
	        client =builder.build().newClient();
	        
    	}
    	
        return client;
    }

    /**
     * Fetches a single resource by id, without paging.
     */
    public static ResourceDto queryResource(Client client, UUID resourceUUID) {
        return client.resourcesClient().get(resourceUUID);
    }

    /**
     * Looks up resources by id in pages and keys each page's results by identifier.
     * Collectors.toMap throws IllegalStateException if one page holds two entries with the same
     * identifier. Across pages, putAll lets a later page replace an earlier entry for the same id.
     */
    public static Map<UUID,ResourceDto> queryResources(Client client, Set<UUID> resourceUUids) {
        Map<UUID,ResourceDto> allResources = new HashMap<>();
        ResourcesClient resourceClient = client.resourcesClient();
        ResourceQuery paramResourceQuery =new ResourceQuery();
        paramResourceQuery.setResourceId(resourceUUids.toArray(new UUID[0]));
        int page = 0;
        PageInfo pageInfo = new PageInfo();
        pageInfo.setPage(page);
        pageInfo.setPageSize(1000);
        ResourceDto.ResourceDtoList resources;

        do {
            resources = resourceClient.lookupResources(paramResourceQuery, pageInfo);
            Map<UUID,ResourceDto> pagedResources = resources.getResourceList().stream()
                    .collect(Collectors.toMap(ResourceDto::getIdentifier, r -> r));
            allResources.putAll(pagedResources);
            page++;
            pageInfo.setPage(page);
        } while (resources.getResourceList().size() == resources.getPageInfo().getPageSize());
        return allResources;
    }
}
