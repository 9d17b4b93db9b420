package com.galvarex.adapter3.vcloud.sdk;

/**
 * The status names a vApp query record carries ({@code status="..."}); read with {@code valueOf}.
 */
public enum VappStatus {
    FAILED_CREATION,
    UNRESOLVED,
    RESOLVED,
    DEPLOYED,
    SUSPENDED,
    POWERED_ON,
    WAITING_FOR_INPUT,
    UNKNOWN,
    UNRECOGNIZED,
    POWERED_OFF,
    INCONSISTENT_STATE,
    MIXED,
    DESCRIPTOR_PENDING,
    COPYING_CONTENTS,
    DISK_CONTENTS_PENDING,
    QUARANTINED,
    QUARANTINE_EXPIRED,
    REJECTED,
    TRANSFER_TIMEOUT,
    VAPP_UNDEPLOYED,
    VAPP_PARTIALLY_DEPLOYED,
    PARTIALLY_POWERED_OFF,
    PARTIALLY_SUSPENDED
}
