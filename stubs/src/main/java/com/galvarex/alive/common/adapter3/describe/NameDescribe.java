/* Stand-in for the host platform's adapter SDK (not served): written from the adapter's calls. */
package com.galvarex.alive.common.adapter3.describe;

/** One display name: its key, text and name id. */
public class NameDescribe {
    private final String key;
    private final String text;
    private final int nameKey;

    public NameDescribe(String key, String text, int nameKey) {
        this.key = key;
        this.text = text;
        this.nameKey = nameKey;
    }

    @Override
    public String toString() {
        return text;
    }
}
