/*
 * Discovers Kubernetes clusters from the CSE 3.0 API, builds a CSECluster for each uncached one
 * and links it in the relationship map. collect lists the clusters and then calls getClusterInfo
 * once per cluster for a second request. That detail JSON supplies the cluster id, the vApp id and
 * an org VDC name, and the name is resolved to a VDC through an admin org VDC query. Each new
 * cluster becomes a child of the adapter's CSE id, when one is set, and of its VDC, and the
 * cluster's vApp becomes its child. Failures are logged, and a cluster whose details cannot be
 * read is skipped.
 */
package com.galvarex.adapter3.vcloud.collector.resource.admin;

import com.galvarex.adapter3.vcloud.VCloudAdapter;
import com.galvarex.adapter3.vcloud.collector.resource.ResourceDataCollector;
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

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class CSEClusterResourceCollector extends ResourceDataCollector {
    /**
     * The list URL takes only the host; the info URL below also takes a cluster id from the list.
     */
    private static final String GET_CSE_CLUSTERS = "https://%s/api/cse/3.0/clusters";
    private static final String GET_CSE_CLUSTER_INFO = "https://%s/api/cse/3.0/cluster/%s";

    public CSEClusterResourceCollector(VCloudAdapter vcloudAdapter) {
        super(vcloudAdapter);
    }

    @Override
    public void collect() {
        logger.debug("starting CSE kubernetes cluster resource collect at " + System.currentTimeMillis());
        // Declared outside the try so the raw body can be logged when a cast fails.
        String clusteroutputJson = null;
        try {
            Response response = adapter.getvCloudJSONClient().getResource(
                    new URI(String.format(GET_CSE_CLUSTERS, adapter.getVcloudClient().getEndpoint().getHost())));
            clusteroutputJson = response.readEntity(String.class);
            JSONParser parser = new JSONParser();
            Object obj = parser.parse(clusteroutputJson);
            // The list endpoint is read as a bare JSON array; an object body raises
            // ClassCastException and the raw JSON is logged.
            JSONArray clusters = (JSONArray) obj;
            for (int i = 0; i < clusters.size(); i++) {
                JSONObject cluster = (JSONObject) clusters.get(i);
                // The name is taken from the list entry, while the id stored in the CSECluster
                // comes from the detail response.
                CSECluster cseCluster = getClusterInfo(cluster.get("id").toString(), cluster.get("name").toString());
                // getClusterInfo returns null on any failure, so such a cluster is skipped; an
                // already cached cluster is neither rebuilt nor relinked.
                if (cseCluster != null && cache.get(cseCluster.getUuid()) == null) {
                    cache.put(cseCluster.getUuid(), cseCluster);
                    // Without a CSE id the warning is logged, but the cluster still gets its VDC
                    // and vApp links below.
                    if (adapter.getCSEID() != null) {
                        Collection<String> cseChildren = relationshipMap.get(adapter.getCSEID());
                        if (cseChildren == null) {
                            cseChildren = Collections.synchronizedCollection(new HashSet<>());
                        }
                        cseChildren.add(cseCluster.getUuid());
                        relationshipMap.put(adapter.getCSEID(), cseChildren);
                    }
                    else {
                        logger.warn("Failed to add relationship, CSE ID is null");
                    }
                    
                    // vdc_id holds either a VDC id or the org id, depending on how getClusterInfo
                    // resolved it, so the cluster is filed under whichever it got.
                    Collection<String> vdcChildren = relationshipMap.get(cseCluster.getVdc_id());
                    if (vdcChildren == null) {
                        vdcChildren = Collections.synchronizedCollection(new HashSet<>());
                    }
                    vdcChildren.add(cseCluster.getUuid());
                    relationshipMap.put(cseCluster.getVdc_id(), vdcChildren);
                    
                    Collection<String> cseClusterChildren = relationshipMap.get(cseCluster.getUuid());
                    if (cseClusterChildren == null) {
                        cseClusterChildren = Collections.synchronizedCollection(new HashSet<>());
                    }
                    // The link runs the other way here: the cluster is the parent and its vApp is
                    // the child.
                    cseClusterChildren.add(cseCluster.getVapp_id());
                    relationshipMap.put(cseCluster.getUuid(), cseClusterChildren);
                }
            }
        } catch(ClassCastException ex)
        {
            logger.error("Failed to collect CSE clusters " + clusteroutputJson, ex);
        }
        catch (Exception e) {
            // The ClassCastException handler above logs the raw JSON and this one only the
            // message; in both cases clusters handled before the failure stay cached and linked.
            logger.error("Failed to collect CSE clusters " + e.getMessage(), e);
        }
        logger.debug("completed CSE kubernetes cluster resource collect at " + System.currentTimeMillis());
    }

    /**
     * Fetches one cluster's detail JSON and builds a CSECluster that keeps the whole detail body;
     * it returns null when the request, parsing or any cast fails.
     */
    public CSECluster getClusterInfo(String clusterId, String name) {
        String clusterinfo = null;
        try {
            Response response = adapter.getvCloudJSONClient().getResource(
                    new URI(String.format(GET_CSE_CLUSTER_INFO, adapter.getVcloudClient().getEndpoint().getHost(), clusterId)));
            clusterinfo = response.readEntity(String.class);
            JSONParser parser = new JSONParser();
            Object obj = parser.parse(clusterinfo);
            JSONObject cluster = (JSONObject) obj;
            String cluster_id = (String) cluster.get("id");
            JSONObject org = (JSONObject) cluster.get("org");
            String vdc_id = null;
            // The vApp id is parsed from the cluster's externalId href.
            String vapp_id = MiscUtils.parseIdFromHref( (String) cluster.get("externalId"));
            JSONObject entity = (JSONObject) cluster.get("entity");
            // If entity or metadata is absent, the NullPointerException falls to the generic
            // handler and the method returns null.
            JSONObject metadata = (JSONObject) entity.get("metadata");
            String ovdc_name = (String) metadata.get("ovdc_name");
            List<QueryResultAdminVdcRecordType> records = new ArrayList<>();
            // Finds admin org VDCs whose name equals ovdc_name, reading every result page before
            // deciding.
            ListIterator<VcdClient.QueryListPage<QueryResultAdminVdcRecordType>> queryListPageIterator = adapter
                .getVcloudClient().getQuery(QueryRecordType.ADMINORGVDC.value(), QueryResultAdminVdcRecordType.class)
                .setEqualityFilter("name", ovdc_name  )
                .execute();
            while (queryListPageIterator.hasNext()) {
                records.addAll(queryListPageIterator.next().getPage());
            }
            
            // Exactly one match gives that VDC's id. Zero matches, or several VDCs sharing the
            // name, fall back to the org id from the detail JSON.
            if (records.size() == 1) {
                vdc_id = MiscUtils.parseIdFromHref( records.get(0).getHref());
            } else {
                vdc_id = (String) org.get("id");
            }
            
            return new CSECluster(adapter.getVCloudId(), cluster_id, name, clusterinfo, vdc_id, vapp_id);
        }
        catch(ClassCastException ex)
        {
            // The raw detail body is logged to show what failed to cast.
            logger.error("Failed to CSE info " + clusterinfo, ex);
        }        
        catch (Exception e) {
            logger.error("Failed to get CSE info " + e.getMessage(), e);
        }
        return null;
    }

}
