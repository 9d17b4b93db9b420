/* Stand-in for the host platform's REST client (not served): the relationship followed by a relationship query. */
package com.vmware.ops.api.model.common.types;

public enum RelationshipType {
    /** Children, their children, and so on. */
    DESCENDANT
}
