/* Stand-in for the host platform's adapter SDK (not served): written from the adapter's calls. */
package com.vmware.vrops.logging;

import com.galvarex.alive.common.adapter3.Logger;

/** Gives out the adapter's loggers, one named after each class. */
public class AdapterLoggerFactory {

    public Logger getLogger(Class<?> type) {
        return new Logger(type.getName());
    }
}
