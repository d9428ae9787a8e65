package inc.yukawa.chain.security.service;

import inc.yukawa.chain.security.jwt.token.JwsTokenRevoker;

import reactor.core.publisher.Mono;

/**
 * A token revoker whose records can be cleaned up.
 */
public interface RevocationAspect extends JwsTokenRevoker {

    Mono<Void> cleanup();
}
