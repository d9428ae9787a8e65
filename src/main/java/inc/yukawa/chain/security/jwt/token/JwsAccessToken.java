/*
 * Reads a token's fields from the verified claims of a JWT on each call and keeps the compact text
 * beside them. Roles, details and the refresh flag are custom claims under the keys declared here.
 * JwsTokenFactory writes these same keys when it builds a token, so both sides must keep the same
 * names.
 */
package inc.yukawa.chain.security.jwt.token;

import inc.yukawa.chain.security.domain.AccessToken;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import io.jsonwebtoken.Claims;

/**
 * An access or refresh token read from a signed JWT: its claims and its compact text.
 */
public class JwsAccessToken implements AccessToken {

    static final String ROLES = "roles";
    static final String DETAILS = "details";
    static final String REFRESH = "refresh";

    private final Claims claims;
    private final String token;

    public JwsAccessToken(Claims claims, String token) {
        this.claims = claims;
        this.token = token;
    }

    @Override
    public String getId() {
        return claims.getId();
    }

    @Override
    public String getSubject() {
        return claims.getSubject();
    }

    @Override
    public Date getIssuedAt() {
        return claims.getIssuedAt();
    }

    @Override
    public Date getExpiration() {
        return claims.getExpiration();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<String> getRoles() {
        List<String> roles = claims.get(ROLES, List.class);
        // A token without the roles claim yields an empty list instead of null.
        return roles == null ? Collections.emptyList() : roles;
    }

    @Override
    public String getToken() {
        return token;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> getDetails() {
        Map<String, Object> details = claims.get(DETAILS, Map.class);
        // The empty map keeps getOrgId from failing when the details claim is absent.
        return details == null ? Collections.emptyMap() : details;
    }

    public boolean isRefresh() {
        // A missing claim and false both give false, so only a token built with refresh set to
        // true counts.
        return Boolean.TRUE.equals(claims.get(REFRESH, Boolean.class));
    }
}
