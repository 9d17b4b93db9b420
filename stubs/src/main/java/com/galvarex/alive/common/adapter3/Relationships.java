/* Stand-in for the host platform's adapter SDK (not served): written from the adapter's calls. */
package com.galvarex.alive.common.adapter3;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Parent to children relationship changes an adapter reports: children added, removed, or set (replacing all). */
public class Relationships {

    /** The changes for one parent. */
    public static class RelationshipItem {
        private final ResourceKey parent;
        private final Set<ResourceKey> children = new LinkedHashSet<>();
        private final Set<ResourceKey> removedChildren = new LinkedHashSet<>();
        private boolean replace;

        RelationshipItem(ResourceKey parent) {
            this.parent = parent;
        }

        public ResourceKey getParent() {
            return parent;
        }

        /** Children added (or, when isReplace, the complete set of children). */
        public Collection<ResourceKey> getChildren() {
            return children;
        }

        public Collection<ResourceKey> getRemovedChildren() {
            return removedChildren;
        }

        /** True when the children replace all the parent's current children. */
        public boolean isReplace() {
            return replace;
        }
    }

    private final Map<ResourceKey, RelationshipItem> items = new LinkedHashMap<>();

    private RelationshipItem item(ResourceKey parent) {
        return items.computeIfAbsent(parent, RelationshipItem::new);
    }

    public void addRelationships(ResourceKey parent, Collection<ResourceKey> children) {
        RelationshipItem item = item(parent);
        item.children.addAll(children);
        item.removedChildren.removeAll(children);
    }

    public void setRelationships(ResourceKey parent, Collection<ResourceKey> children) {
        RelationshipItem item = item(parent);
        item.children.clear();
        item.children.addAll(children);
        item.removedChildren.clear();
        item.replace = true;
    }

    public void removeRelationships(ResourceKey parent, Collection<ResourceKey> children) {
        if (children.isEmpty()) {
            return;
        }
        RelationshipItem item = item(parent);
        item.children.removeAll(children);
        if (!item.replace) {
            item.removedChildren.addAll(children);
        }
    }

    public Collection<RelationshipItem> getRelationshipItems() {
        return items.values();
    }
}
