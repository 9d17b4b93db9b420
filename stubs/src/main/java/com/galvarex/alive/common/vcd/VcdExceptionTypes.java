/* Stand-in for the host platform's adapter SDK (not served): written from the adapter's calls. */
package com.galvarex.alive.common.vcd;

/** Why a UI-plugin request failed. */
public enum VcdExceptionTypes {
    INVALID_LOGIN,
    INVALID_REQUEST,
    NO_PERMISSION,
    OTHER_PLUGIN_ALREADY_REGISTERED,
    PLUGIN_ALREADY_REGISTERED,
    VCD_EXCEPTION
}
