package inc.yukawa.chain.security.service;

import inc.yukawa.chain.security.domain.Credentials;
import inc.yukawa.chain.security.domain.TokenRequest;

/**
 * Logs users in and issues, refreshes and decodes their tokens.
 */
public interface AuthAspect<T> {

    T login(Credentials credentials);

    T refresh(String tokenText);

    T decode(String tokenText);

    T systemToken(TokenRequest request);

    T switchOrg(String orgId);
}
