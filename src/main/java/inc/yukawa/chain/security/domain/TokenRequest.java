package inc.yukawa.chain.security.domain;

import java.util.Collection;

/**
 * A request for a system token: the username, roles and org that the token is to carry.
 */
public class TokenRequest {

    private final String username;
    private final Collection<String> roles;
    private final String orgId;

    public TokenRequest(String username, Collection<String> roles, String orgId) {
        this.username = username;
        this.roles = roles;
        this.orgId = orgId;
    }

    public String getUsername() {
        return username;
    }

    public Collection<String> getRoles() {
        return roles;
    }

    public String getOrgId() {
        return orgId;
    }
}
