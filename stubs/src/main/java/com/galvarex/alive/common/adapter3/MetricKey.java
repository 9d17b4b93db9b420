/* Stand-in for the host platform's adapter SDK (not served): written from the adapter's calls. */
package com.galvarex.alive.common.adapter3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Key of a metric or property: a path of nodes, written "node|node|attr". Immutable. */
public class MetricKey {

    /** Fluent builder of key nodes; an instance node is written "key:instance". */
    public static class NodeList {
        private final List<String> nodes = new ArrayList<>();

        public NodeList add(String node) {
            nodes.add(node);
            return this;
        }

        public NodeList add(String key, String instance) {
            nodes.add(instance == null ? key : key + ":" + instance);
            return this;
        }
    }

    private final boolean isProperty;
    private final List<String> nodes;

    public MetricKey(boolean isProperty, String... nodes) {
        this.isProperty = isProperty;
        this.nodes = List.copyOf(Arrays.asList(nodes));
    }

    /** A metric (not a property). */
    public MetricKey(String... nodes) {
        this(false, nodes);
    }

    public MetricKey(NodeList nodeList) {
        this(false, nodeList);
    }

    public MetricKey(boolean isProperty, NodeList nodeList) {
        this.isProperty = isProperty;
        this.nodes = List.copyOf(nodeList.nodes);
    }

    private MetricKey(boolean isProperty, List<String> nodes) {
        this.isProperty = isProperty;
        this.nodes = nodes;
    }

    /** A new key with the node appended; this key is unchanged. */
    public MetricKey add(String node) {
        List<String> more = new ArrayList<>(nodes);
        more.add(node);
        return new MetricKey(isProperty, List.copyOf(more));
    }

    /** The last node. */
    public String getAttribute() {
        return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1);
    }

    public boolean isProperty() {
        return isProperty;
    }

    public String getKey() {
        return String.join("|", nodes);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MetricKey)) {
            return false;
        }
        MetricKey other = (MetricKey) o;
        return isProperty == other.isProperty && nodes.equals(other.nodes);
    }

    @Override
    public int hashCode() {
        return nodes.hashCode() * 31 + (isProperty ? 1 : 0);
    }

    @Override
    public String toString() {
        return getKey();
    }
}
