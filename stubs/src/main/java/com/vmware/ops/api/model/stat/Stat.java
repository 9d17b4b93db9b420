/* Stand-in for the host platform's REST client (not served): a stat (metric) of a resource with its values, and the lists that carry stats. */
package com.vmware.ops.api.model.stat;

import java.util.List;
import java.util.UUID;

public class Stat {

    private final StatKey statKey;
    private final double[] data;

    public Stat(String key, double[] data) {
        this.statKey = new StatKey(key);
        this.data = data;
    }

    public StatKey getStatKey() {
        return statKey;
    }

    /** The values, latest first. */
    public double[] getData() {
        return data;
    }

    /** The key of a stat, e.g. "cpu|usage_average" or with an instance "diskspace:1234|perDsUsed". */
    public static class StatKey {

        private final String key;

        public StatKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /** The stats of one resource. */
    public static class StatList {

        private final List<Stat> statList;

        public StatList(List<Stat> statList) {
            this.statList = statList;
        }

        public List<Stat> getStatList() {
            return statList;
        }
    }

    /** One resource with its stats. */
    public static class ResourceStats {

        private final UUID id;
        private final StatList stats;

        public ResourceStats(UUID id, StatList stats) {
            this.id = id;
            this.stats = stats;
        }

        public UUID getId() {
            return id;
        }

        public StatList getStats() {
            return stats;
        }
    }

    /** The stats of several resources. */
    public static class ResourcesStats {

        private final List<ResourceStats> values;

        public ResourcesStats(List<ResourceStats> values) {
            this.values = values;
        }

        public List<ResourceStats> getValues() {
            return values;
        }
    }
}
