package inc.yukawa.chain.security.service;

import inc.yukawa.chain.security.domain.AccessToken;

import java.time.Instant;
import java.util.Map;

import reactor.core.publisher.Mono;

/**
 * Creates, parses and revokes tokens of type T for an authentication of type A.
 */
public interface TokenFactory<A, T> {

    T createAccessToken(A authentication);

    T createRefreshToken(A authentication);

    T createSystemToken(String username, Map<String, Object> details, String... roles);

    /**
     * Emits the refresh token when it is valid and not revoked; a bad token is an
     * AuthenticationException.
     */
    Mono<AccessToken> validateRefresh(String tokenText);

    Mono<T> parseTokenAsync(String tokenText);

    Mono<T> revokeRefresh(String tokenText);

    Mono<Void> revokeAllBefore(Instant cutOff);
}
