/* Replacement for the cloud director's REST client library (not served): written from the adapter's calls. */
package com.vmware.vcloud.rest.openapi.model;

import java.util.List;

public class VdcGroup {
    private List<ParticipatingOrgVdc> participatingOrgVdcs;

    public List<ParticipatingOrgVdc> getParticipatingOrgVdcs() { return participatingOrgVdcs; }

    public static class ParticipatingOrgVdc {
        private EntityReference vdcRef;

        public EntityReference getVdcRef() { return vdcRef; }
    }
}
