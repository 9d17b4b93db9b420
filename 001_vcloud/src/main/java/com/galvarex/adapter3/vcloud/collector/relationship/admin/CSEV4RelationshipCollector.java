/*
 * Records one CSE v4 cluster in the shared relationship map. getClusterInfo fetches the cluster
 * entity from the cloud API as raw JSON and pulls out the vApp id and org VDC name by string
 * search. It then resolves the VDC name to an id through an admin VDC query and builds a
 * CSECluster. collect uses that result to link VDC to cluster and cluster to vApp, but only when
 * the shared cache does not already hold the cluster. Every exception is logged rather than
 * thrown.
 */
package com.galvarex.adapter3.vcloud.collector.relationship.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.relationship.RelationshipCollector;
import com.galvarex.adapter3.vcloud.model.cse.CSECluster;
import com.galvarex.adapter3.vcloud.sdk.QueryRecordType;
import com.galvarex.adapter3.vcloud.utils.MiscUtils;
import com.vmware.vcloud.api.rest.client.VcdClient;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminVdcRecordType;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;

import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

public class CSEV4RelationshipCollector extends RelationshipCollector {

    /**
     * Used both as the key under which collect guarantees a map entry and as the entity id placed
     * in the request URL.
     */
    private String cseUUID;
    private String name;
    /**
     * Filled with the host of the vCloud endpoint first, then the entity id.
     */
    private static final String GET_CSE_v4_CLUSTER_DETAILS = "https://%s/cloudapi/1.0.0/entities/%s";

    public CSEV4RelationshipCollector(VCloudAdapter vcloudAdapter, String cseUUID, String name) {
        // No query record is passed, so this collector works only from the id and name given here.
        super(vcloudAdapter, null);
        this.cseUUID = cseUUID;
        this.name = name;
    }

    /**
     * Collect relationship data for a CSE v4 cluster and push to adapter
     */
    @Override
    public void collect() {
        logger.info("starting CSE v4 relationship collect for " + cseUUID + " at " + System.currentTimeMillis());

        try {
            CSECluster cseCluster = getClusterInfo(cseUUID, name);
            
            // A cluster already present in the cache takes the else branch and logs the same
            // warning as a failed lookup, so each cluster is linked at most once while it stays
            // cached.
            if (cseCluster != null && cache.get(cseCluster.getUuid()) == null) {
                cache.put(cseCluster.getUuid(), cseCluster);
                // The VDC's set is created as a synchronized HashSet on first use, so a repeated
                // id collapses. The put either stores the new set or stores the existing one
                // again.
                Collection<String> vdcChildren = relationshipMap.get(cseCluster.getVdc_id());
                if (vdcChildren == null) {
                    vdcChildren = Collections.synchronizedCollection(new HashSet<String>());
                }
                vdcChildren.add(cseCluster.getUuid());
                relationshipMap.put(cseCluster.getVdc_id(), vdcChildren);

                Collection<String> cseClusterChildren = relationshipMap.get(cseCluster.getUuid());
                if (cseClusterChildren == null) {
                    cseClusterChildren = Collections.synchronizedCollection(new HashSet<String>());
                }
                cseClusterChildren.add(cseCluster.getVapp_id());
                relationshipMap.put(cseCluster.getUuid(), cseClusterChildren);
            } else {
                logger.warn("No CSE cluster details found for " + name);    
            }
            
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        // Runs even when the lookup failed or was skipped, so the cluster id always ends up with
        // an entry in the map, possibly an empty one.
        Collection<String> existingChildren = relationshipMap.get(cseUUID);
        if (existingChildren == null) {
            existingChildren = Collections.synchronizedCollection(new HashSet<>());
        }

        relationshipMap.put(cseUUID, existingChildren);

        logger.info("Completed CSE v4 relationship collect for " + cseUUID + " at " + System.currentTimeMillis());
    }

    public CSECluster getClusterInfo(String clusterId, String name) {
        String clusterinfo = null;

        try {

            Response response = adapter.getvCloudJSONClient().getOpenApiClient()
                .getResource(new URI(String.format(GET_CSE_v4_CLUSTER_DETAILS, adapter.getVcloudClient().getEndpoint().getHost(), cseUUID)));

            // The body is read as a plain string; the fields below are found by text search, not
            // by JSON parsing.
            String clusterDetailsJson = response.readEntity(String.class);
            // substringBetween returns the text after the first marker up to the next quote, or
            // null if either is missing. For example, ..."urn:vcloud:vapp:abc-1"... yields
            // "abc-1".
            String vAppId = StringUtils.substringBetween(clusterDetailsJson, "urn:vcloud:vapp:", "\"");
            String ovdcName = StringUtils.substringBetween(clusterDetailsJson, "\"virtualDataCenterName\":\"", "\"");
            String ovdcId = null;
            if (vAppId != null || ovdcName != null) {
                // The prefix is added back with "vApp" in mixed case to form the id stored as the
                // cluster's child.
                String vAppUuid = "urn:vcloud:vApp:" + vAppId;

                //Query ovdc id using name
                List<QueryResultAdminVdcRecordType> records = new ArrayList<>();
                // Pages through every admin VDC record whose name equals the VDC name from the
                // JSON and gathers them into one list.
                for (ListIterator<VcdClient.QueryListPage<QueryResultAdminVdcRecordType>> queryListPageIterator =
                    adapter.getVcloudClient().getQuery(QueryRecordType.ADMINORGVDC.value(), QueryResultAdminVdcRecordType.class).
                        setEqualityFilter("name", ovdcName).execute(); queryListPageIterator.hasNext(); ) {
                    VcdClient.QueryListPage<QueryResultAdminVdcRecordType> queryListPage = queryListPageIterator.next();

                    records.addAll(queryListPage.getPage());
                }
                // Exactly one match is required; zero or several VDCs with that name give null,
                // and collect then makes no links.
                if (records.size() == 1) {
                    ovdcId = MiscUtils.parseIdFromHref(records.get(0).getHref());
                } else {
                    return null;
                }
                 
                return new CSECluster( adapter.getVCloudId(), clusterId, name, clusterinfo, ovdcId, vAppUuid);
            }
        } catch (ClassCastException ex) {
            logger.error("Failed to CSE info " + clusterinfo, ex);
        } catch (Exception e) {
            logger.error("Failed to get CSE info " + e.getMessage(), e);
        }
        return null;
    }
}
