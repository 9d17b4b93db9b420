/* Stand-in for the host platform's adapter SDK (not served): written from the adapter's calls. */
package com.galvarex.alive.common.vcd;

import java.util.Objects;
import java.util.Set;

/** Who a cloud-director session belongs to. */
public class VcdUserSessionDetails {

    public static class NameAndId {
        private final String name;
        private final String id;

        public NameAndId(String name, String id) {
            this.name = name;
            this.id = id;
        }

        public String getName() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof NameAndId && Objects.equals(name, ((NameAndId) o).name)
                    && Objects.equals(id, ((NameAndId) o).id);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, id);
        }

        @Override
        public String toString() {
            return name + " (" + id + ")";
        }
    }

    private final String sessionId;
    private final NameAndId org;
    private final NameAndId user;
    private final String location;
    private final Set<String> roles;
    private final Set<NameAndId> roleRefs;
    private final Long sessionIdleTimeoutMinutes;

    public VcdUserSessionDetails(String sessionId, NameAndId org, NameAndId user, String location, Set<String> roles,
            Set<NameAndId> roleRefs, Long sessionIdleTimeoutMinutes) {
        this.sessionId = sessionId;
        this.org = org;
        this.user = user;
        this.location = location;
        this.roles = roles;
        this.roleRefs = roleRefs;
        this.sessionIdleTimeoutMinutes = sessionIdleTimeoutMinutes;
    }

    public NameAndId getUser() {
        return user;
    }

    @Override
    public String toString() {
        return "session " + sessionId + " user " + user + " org " + org + " location " + location + " roles " + roles
                + " idle timeout " + sessionIdleTimeoutMinutes + " min";
    }
}
