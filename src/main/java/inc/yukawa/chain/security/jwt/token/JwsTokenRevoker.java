package inc.yukawa.chain.security.jwt.token;

import inc.yukawa.chain.security.domain.AccessToken;

import java.time.Instant;

import reactor.core.publisher.Mono;

/**
 * Keeps track of revoked tokens for the token factory.
 */
public interface JwsTokenRevoker {

    Mono<Boolean> revoke(AccessToken token);

    Mono<Boolean> isRevoked(AccessToken token);

    Mono<Void> revokeAllBefore(Instant cutOff);
}
