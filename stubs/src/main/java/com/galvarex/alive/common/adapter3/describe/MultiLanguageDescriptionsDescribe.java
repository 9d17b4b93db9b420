/* Stand-in for the host platform's adapter SDK (not served): written from the adapter's calls. */
package com.galvarex.alive.common.adapter3.describe;

import java.util.ArrayList;
import java.util.List;

/** The display names of a described item. */
public class MultiLanguageDescriptionsDescribe {
    private final List<NameDescribe> names = new ArrayList<>();

    public void addName(NameDescribe name) {
        names.add(name);
    }

    @Override
    public String toString() {
        return names.toString();
    }
}
