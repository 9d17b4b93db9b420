/*
 * Gives each query type constant the camel-case name the query service receives; callers send
 * value() rather than name(), because ADMINVAPP.name() yields "ADMINVAPP" while value() yields
 * "adminVApp".
 */
package com.galvarex.adapter3.vcloud.sdk;

/**
 * The cloud director's query types, as passed to the query service ({@code type=...}).
 */
public enum QueryRecordType {

    ADMINCATALOG("adminCatalog"),
    ADMINDISK("adminDisk"),
    ADMINEVENT("adminEvent"),
    ADMINMEDIA("adminMedia"),
    ADMINORGVDC("adminOrgVdc"),
    ADMINORGVDCSTORAGEPROFILE("adminOrgVdcStorageProfile"),
    ADMINVAPP("adminVApp"),
    ADMINVAPPNETWORK("adminVAppNetwork"),
    ADMINVAPPTEMPLATE("adminVAppTemplate"),
    ADMINVM("adminVM"),
    CATALOG("catalog"),
    CELL("cell"),
    CONDITION("condition"),
    DATASTORE("datastore"),
    EDGEGATEWAY("edgeGateway"),
    EVENT("event"),
    EXTERNALNETWORK("externalNetwork"),
    HOST("host"),
    MEDIA("media"),
    NETWORKPOOL("networkPool"),
    ORGANIZATION("organization"),
    ORGVDC("orgVdc"),
    ORGVDCNETWORK("orgVdcNetwork"),
    ORGVDCRESOURCEPOOLRELATION("orgVdcResourcePoolRelation"),
    ORGVDCSTORAGEPROFILE("orgVdcStorageProfile"),
    PROVIDERVDC("providerVdc"),
    PROVIDERVDCRESOURCEPOOLRELATION("providerVdcResourcePoolRelation"),
    PROVIDERVDCSTORAGEPROFILE("providerVdcStorageProfile"),
    VAPP("vApp"),
    VAPPNETWORK("vAppNetwork"),
    VAPPTEMPLATE("vAppTemplate"),
    VIRTUALCENTER("virtualCenter"),
    VM("vm");

    /**
     * Fixed for each constant by its constructor argument, with a spelling and case that differ
     * from the constant name: VAPP gives "vApp" and ADMINVAPPTEMPLATE gives "adminVAppTemplate".
     */
    private final String value;

    QueryRecordType(String value) {
        this.value = value;
    }

    /** The query type name the query service takes. */
    public String value() {
        return value;
    }
}
