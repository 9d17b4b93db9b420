/*
 * Entity reported with type K8_CLUSTER. Besides the base id, uuid and name, it holds a cluster
 * info string and the VDC and vApp ids it belongs to. All three are stored exactly as passed, with
 * no parsing or null checks.
 */
package com.galvarex.adapter3.vcloud.model.cse;

import com.galvarex.adapter3.vcloud.vmentity.VCloudEntity;

public class CSECluster extends VCloudEntity{

    private String clusterinfo;
    private String vdc_id;
    private String vapp_id;

    public CSECluster(String vcloudid, String uuid, String name, String info, String vdc_id, String vapp_id) {
        super(vcloudid, uuid, name);

        this.clusterinfo =info;
        this.vdc_id = vdc_id;
        this.vapp_id = vapp_id;
    }

    public String getClusterInfo() {
        return clusterinfo;
    }

    @Override
    public String getType() {
        return "K8_CLUSTER";
    }

    public String getVdc_id() {
        return vdc_id;
    }

    public String getVapp_id() {
        return vapp_id;
    }
}
