package com.galvarex.adapter3.vcloud.vmentity;

import com.galvarex.adapter3.vcloud.sdk.VappStatus;

/**
 * Class that describes a VCloud VApp Entity
 *
 */
public class VApp extends VCloudEntity {

    /**
     * Status
     */
    private VappStatus status;

    /**
     * Status starts null and is not set here; it is filled in later through setStatus.
     */
    public VApp(String vcloudid, String uuid, String name) {
        super(vcloudid, uuid, name);
    }

    @Override
    public String getType() {
        return "VAPP";
    }

    /**
     * @return the status
     */
    public VappStatus getStatus() {
        return status;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(VappStatus status) {
        this.status = status;
    }


}
