/*
 * Builds signed JWTs from an authentication, or from a username with roles, and turns compact text
 * back into a JwsAccessToken after checking signature and expiry. Every new token is parsed
 * straight back, so it carries exactly the claims a later reader sees. Refresh validation and
 * refresh revocation consult the JwsTokenRevoker given at construction, and the cut-off call is
 * passed straight to it. The HMAC key is rebuilt from the configured secret on every create and
 * parse.
 */
package inc.yukawa.chain.security.jwt.token;

import inc.yukawa.chain.security.domain.AccessToken;
import inc.yukawa.chain.security.service.TokenFactory;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;
import reactor.core.publisher.Mono;

/**
 * Issues and verifies HMAC-signed JWTs. A refresh token carries the refresh claim and lives
 * longer than an access token. Revocation is handed on to the JwsTokenRevoker.
 */
public class JwsTokenFactory implements TokenFactory<Authentication, JwsAccessToken> {
    private static final Logger log = LoggerFactory.getLogger(JwsTokenFactory.class);

    private final JwsTokenRevoker revoker;
    /**
     * At least 32 bytes; no default is given, so this property must be configured.
     */
    @Value("${chain.security.jwt.secret}")
    private String secret;
    /**
     * The default of 900 seconds gives access tokens fifteen minutes.
     */
    @Value("${chain.security.jwt.accessSeconds:900}")
    private long accessSeconds;
    /**
     * The default of 86400 seconds gives refresh tokens one day.
     */
    @Value("${chain.security.jwt.refreshSeconds:86400}")
    private long refreshSeconds;

    public JwsTokenFactory(JwsTokenRevoker revoker) {
        this.revoker = revoker;
    }

    @Override
    public JwsAccessToken createAccessToken(Authentication authentication) {
        return create(authentication, accessSeconds, false);
    }

    @Override
    public JwsAccessToken createRefreshToken(Authentication authentication) {
        return create(authentication, refreshSeconds, true);
    }

    @Override
    public JwsAccessToken createSystemToken(String username, Map<String, Object> details, String... roles) {
        return create(username, details, Arrays.asList(roles), accessSeconds, false);
    }

    @Override
    public Mono<AccessToken> validateRefresh(String tokenText) {
        // Parsing throws here, before a Mono is returned, so that the caller's catch sees it.
        final JwsAccessToken token = parse(tokenText);
        // An access token with a good signature and expiry is still refused, because only tokens
        // built with refresh true pass.
        if (!token.isRefresh())
            throw new BadCredentialsException("not a refresh token");
        // The revoker is asked only after parsing and the refresh check have passed. A revoked
        // token ends the Mono with an error signal instead of a throw.
        return revoker.isRevoked(token)
                .flatMap(revoked -> revoked
                        ? Mono.error(new BadCredentialsException("token revoked"))
                        : Mono.just(token));
    }

    @Override
    public Mono<JwsAccessToken> parseTokenAsync(String tokenText) {
        // Unlike validateRefresh, a bad token here becomes an error signal at subscription rather
        // than a thrown exception.
        return Mono.fromCallable(() -> parse(tokenText));
    }

    @Override
    public Mono<JwsAccessToken> revokeRefresh(String tokenText) {
        // The revoker runs only for a token that parses. thenReturn emits the parsed token once
        // revocation completes, whatever Boolean the revoker gave.
        return parseTokenAsync(tokenText)
                .flatMap(token -> revoker.revoke(token).thenReturn(token));
    }

    @Override
    public Mono<Void> revokeAllBefore(Instant cutOff) {
        return revoker.revokeAllBefore(cutOff);
    }

    @SuppressWarnings("unchecked")
    private JwsAccessToken create(Authentication authentication, long seconds, boolean refresh) {
        // Details are copied only when the authentication holds a Map; any other type, or null,
        // gives an empty details claim.
        final Map<String, Object> details = authentication.getDetails() instanceof Map
                ? (Map<String, Object>) authentication.getDetails()
                : Collections.emptyMap();
        // Authorities become the roles claim as plain strings, in the authentication's iteration
        // order.
        final List<String> roles = authentication.getAuthorities().stream()
                .map(GrantedAuthority::getAuthority)
                .collect(Collectors.toList());
        return create(authentication.getName(), details, roles, seconds, refresh);
    }

    /**
     * The compact text is parsed back, so a new token reads the same as one parsed later; JWT
     * times have whole seconds.
     */
    private JwsAccessToken create(String subject, Map<String, Object> details, Collection<String> roles, long seconds, boolean refresh) {
        // One instant feeds both times, so expiry minus issue time equals the lifetime. For
        // example, an access token issued at 10:00:00 with 900 seconds expires at 10:15:00.
        final Instant now = Instant.now();
        final String text = Jwts.builder()
                .id(UUID.randomUUID().toString())
                .subject(subject)
                .issuedAt(Date.from(now))
                .expiration(Date.from(now.plusSeconds(seconds)))
                .claim(JwsAccessToken.ROLES, roles)
                .claim(JwsAccessToken.DETAILS, details)
                .claim(JwsAccessToken.REFRESH, refresh)
                .signWith(key())
                .compact();
        return parse(text);
    }

    /**
     * A token whose signature fails, that has expired or that cannot be read is a
     * BadCredentialsException.
     */
    private JwsAccessToken parse(String tokenText) {
        try {
            // The parser built with verifyWith checks the HMAC signature, and by default also
            // rejects an expired exp claim. Null or empty text raises IllegalArgumentException,
            // which is caught below.
            return new JwsAccessToken(Jwts.parser().verifyWith(key()).build().parseSignedClaims(tokenText).getPayload(), tokenText);
        } catch (JwtException | IllegalArgumentException e) {
            log.debug("invalid token: {}", e.getMessage());
            throw new BadCredentialsException("invalid token", e);
        }
    }

    private SecretKey key() {
        // Only the UTF-8 byte count of the secret counts. Keys.hmacShaKeyFor rejects fewer than 32
        // bytes and picks the SHA strength from the length: 32 bytes gives HS256, 64 bytes gives
        // HS512.
        return Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8));
    }
}
