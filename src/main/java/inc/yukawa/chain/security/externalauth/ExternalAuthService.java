package inc.yukawa.chain.security.externalauth;

import inc.yukawa.chain.security.domain.Credentials;

import reactor.core.publisher.Mono;

/**
 * An external sign-in provider: turns a login's credentials into an ID token, and reads the
 * username from that token.
 */
public interface ExternalAuthService {

    Mono<String> obtainIdToken(Credentials credentials);

    Mono<String> readUsername(String idToken, String provider);
}
