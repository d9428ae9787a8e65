/*
 * Pairs one org id with the roles held in it. The varargs are copied into a new HashSet, so
 * duplicate names collapse and later changes to the argument array do not reach this set.
 */
package inc.yukawa.chain.security.domain;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The roles an account holds in one organisation.
 */
public class RoleContext implements Serializable {

    private final String orgId;
    private final Set<String> roles;

    public RoleContext(String orgId, String... roles) {
        this.orgId = orgId;
        this.roles = new HashSet<>(Arrays.asList(roles));
    }

    public String getOrgId() {
        return orgId;
    }

    public Set<String> getRoles() {
        return roles;
    }
}
