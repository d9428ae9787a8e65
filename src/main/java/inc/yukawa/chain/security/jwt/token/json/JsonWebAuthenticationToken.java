/*
 * Stands for a user whose login already succeeded: it is marked authenticated as soon as it is
 * built, and the name serves as both name and principal. Details given here are what
 * JwsTokenFactory copies into the token's details claim, as long as they are a Map.
 */
package inc.yukawa.chain.security.jwt.token.json;

import java.util.Collection;
import java.util.Map;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * An authenticated user, with the details and authorities that go into the user's tokens.
 */
public class JsonWebAuthenticationToken extends AbstractAuthenticationToken {

    private final String name;
    private final Object credentials;

    public JsonWebAuthenticationToken(String name, Object credentials, Map<String, Object> details, Collection<GrantedAuthority> authorities) {
        super(authorities);
        this.name = name;
        this.credentials = credentials;
        setDetails(details);
        // AbstractAuthenticationToken starts unauthenticated. Setting the flag here means a holder
        // of this token is not asked to authenticate again.
        setAuthenticated(true);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object getPrincipal() {
        return name;
    }

    @Override
    public Object getCredentials() {
        return credentials;
    }
}
