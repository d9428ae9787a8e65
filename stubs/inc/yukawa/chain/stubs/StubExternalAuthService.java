package inc.yukawa.chain.stubs;

import inc.yukawa.chain.security.domain.Credentials;
import inc.yukawa.chain.security.externalauth.ExternalAuthService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.security.authentication.BadCredentialsException;

import reactor.core.publisher.Mono;

/**
 * Stand-in for an external sign-in provider, which is not rebuilt here. It knows the login codes
 * registered with it, each for one user. A provider login carries its code as the password: a
 * known code becomes an ID token naming the provider and the user, and the username is read back
 * from that token. An unknown code, or a token of another provider, is refused.
 */
public class StubExternalAuthService implements ExternalAuthService {

    private final Map<String, String> usernamesByCode = Collections.synchronizedMap(new HashMap<>());

    public void register(String code, String username) {
        usernamesByCode.put(code, username);
    }

    @Override
    public Mono<String> obtainIdToken(Credentials credentials) {
        final String username = usernamesByCode.get(credentials.getPassword());
        return username == null
                ? Mono.error(new BadCredentialsException("unknown code"))
                : Mono.just(credentials.getProvider() + ":" + username);
    }

    @Override
    public Mono<String> readUsername(String idToken, String provider) {
        final String prefix = provider + ":";
        return idToken.startsWith(prefix)
                ? Mono.just(idToken.substring(prefix.length()))
                : Mono.error(new BadCredentialsException("ID token of another provider"));
    }
}
