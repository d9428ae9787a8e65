/*
 * Issues, refreshes, decodes and revokes signed access tokens, returning each result as a map of
 * token fields. A login first resolves the username, either from the credentials or through the
 * optional external provider, which marks it pre-authenticated. It then loads the account and
 * checks its status and password, and builds details and roles into a JsonWebAuthenticationToken
 * from which tokenFactory mints access and refresh tokens. Refresh validates a refresh token and
 * mints only a new access token for its subject. Password expiry depends on the passExpiry
 * properties and on the account's role contexts, and access events go to an optional event
 * producer.
 */
package inc.yukawa.chain.security.service;

import inc.yukawa.chain.base.core.domain.result.EditResult;
import inc.yukawa.chain.base.core.event.EventProducer;
import inc.yukawa.chain.base.mono.dao.MonoLoadDao;
import inc.yukawa.chain.security.domain.AccessToken;
import inc.yukawa.chain.security.domain.Account;
import inc.yukawa.chain.security.domain.Credentials;
import inc.yukawa.chain.security.domain.TokenRequest;
import inc.yukawa.chain.security.event.AccessEvent;
import inc.yukawa.chain.security.externalauth.ExternalAuthService;
import inc.yukawa.chain.security.externalauth.ExternalAuthUtils;
import inc.yukawa.chain.security.jwt.token.JwsAccessToken;
import inc.yukawa.chain.security.jwt.token.json.JsonWebAuthenticationToken;

import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.ReactiveAuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.ReactiveUserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;
import reactor.util.function.Tuple2;
import reactor.util.function.Tuples;

public class TokenAuthService implements AuthAspect<Mono<Map<String, Object>>> {
    private static final Logger log = LoggerFactory.getLogger(TokenAuthService.class);
    protected final ReactiveUserDetailsService userDetailsService;
    protected final TokenFactory<Authentication, JwsAccessToken> tokenFactory;
    protected final PasswordEncoder passwordEncoder;
    /**
     * Optional; when absent, fireEvent does nothing and logins emit no events.
     */
    @Autowired(required = false)
    protected EventProducer<String, AccessToken> eventProducer;
    @Autowired
    protected MonoLoadDao<String, Account> loadDao;
    @Autowired
    protected AccountAspect accountService;
    @Autowired
    protected ReactiveAuthenticationManager authManager;
    /**
     * Optional; when absent, every external login fails in getUsernameAndPreAuth with
     * BadCredentialsException.
     */
    @Autowired(required = false)
    protected ExternalAuthService externalAuthService;
    /**
     * When false, passExpirySeconds(Account) returns null for every account, so no password
     * expires by age.
     */
    @Value("${chain.security.passExpiry.enabled:false}")
    private boolean passExpiryEnabled;
    /**
     * An account's role contexts must contain this role for its password to expire; this second
     * role, or ROLE_ADMIN, exempts it.
     */
    @Value("${chain.security.passExpiry.role:ROLE_PASS_EXP}")
    private String passExpiryRole;
    @Value("${chain.security.passExpiry.exceptRole:ROLE_NO_PASS_EXP}")
    private String passExpiryExceptRole;
    @Value("${chain.security.passExpiry.seconds:0}")//zero or less means that the password does not expire
    private long passExpirySeconds;
    /**
     * When true, a successful login of an expiry-subject account marks its credentials expired, so
     * a later password login is refused while that flag stays false.
     */
    @Value("${chain.security.passExpiry.invalidateAfterLogin:false}")
    private boolean passExpiryInvalidateAfterLogin;

    @Autowired
    public TokenAuthService(ReactiveUserDetailsService userDetailsService
            , TokenFactory<Authentication, JwsAccessToken> tokenFactory
            , PasswordEncoder passwordEncoder) {
        this.userDetailsService = userDetailsService;
        this.tokenFactory = tokenFactory;
        this.passwordEncoder = passwordEncoder;
    }

    @Override
    public Mono<Map<String, Object>> login(Credentials credentials) {
        // The chain resolves the username, loads the account (erroring if unknown), then checks
        // access and mints tokens inside map; t2 holds (username, pre-authenticated flag).
        return getUsernameAndPreAuth(credentials)
                .flatMap(t2 -> loadAccount(t2.getT1())
                        .map(account -> {
                            final String username = t2.getT1();
                            log.debug("login: {} {}", username, account);
                            if (hasAccess(credentials, account, t2.getT2())) {
                                Map<String, Object> details = buildDetails(credentials, account);
                                log.debug("login: {} details {}", credentials.getUsername(), details);

                                final List<GrantedAuthority> authorities = findRoles(credentials, account)
                                        .stream()
                                        .map(SimpleGrantedAuthority::new)
                                        .collect(Collectors.toList());
                                // The credentials slot is null, so the password never travels into
                                // the token.
                                JsonWebAuthenticationToken token = new JsonWebAuthenticationToken(account.getUsername(), null, details, authorities);
                                final AccessToken accessToken = tokenFactory.createAccessToken(token);
                                final AccessToken refreshToken = tokenFactory.createRefreshToken(token);
                                fireEvent("auth:authenticated", username, accessToken);
                                // Recomputed from the role contexts; pre-authenticated logins are
                                // also subject to invalidation.
                                final boolean isSubjectOfExpiry = passExpirySeconds(account) != null;
                                if (isSubjectOfExpiry && passExpiryInvalidateAfterLogin) {
                                    invalidatePassword(account);
                                }
                                log.info("login: OK {}", credentials.getUsername());
                                return buildTokenMap(accessToken, refreshToken, account);
                            } else {
                                log.debug("login: {} failed - invalid password or status", username);
                                fireEvent("auth:denied", username, null);
                                // Throwing inside map turns into an error signal on the returned
                                // Mono.
                                throw new BadCredentialsException(username);
                            }
                        }).doOnSuccess(tokenMap -> {
                            // A null value means the inner Mono completed empty; the loadAccount
                            // shown turns empty into UsernameNotFoundException, so this fires only
                            // if loadAccount completes empty.
                            if (tokenMap == null) {
                                log.debug("no such user with login: {}", credentials.getUsername());
                                fireEvent("auth:noUser", credentials.getUsername(), null);
                            }
                        }));

    }

    /**
     * Mutates the in-memory account, then saves it without waiting: the login result does not
     * depend on the edit, and edit errors are not passed to the caller.
     */
    private void invalidatePassword(Account account) {
        log.info("Invalidation password after success login for: {}", account.getUsername());
        account.setCredentialsNonExpired(false);
        accountService.editAccount(account)
                .subscribeOn(Schedulers.boundedElastic())
                .subscribe();
    }

    /**
     * Emits (username, true) for an external login whose username comes from the provider's id
     * token, or (username from credentials, false) otherwise.
     */
    protected Mono<Tuple2<String, Boolean>> getUsernameAndPreAuth(Credentials credentials) {
        if (ExternalAuthUtils.isExternalAuth(credentials)) {
            if (externalAuthService == null) {
                log.warn("ExternalAuthService is not enabled");
                return Mono.error(new BadCredentialsException("invalid credentials"));
            }
            log.debug("External login attempt: {}", credentials);
            return externalAuthService.obtainIdToken(credentials)
                    .flatMap(token -> externalAuthService.readUsername(token, credentials.getProvider()))
                    .map(username -> {
                        // Writing the resolved name back lets later steps such as buildDetails and
                        // the log lines see it.
                        credentials.setUsername(username);
                        return Tuples.of(username, true);
                    });
        } else
            return Mono.just(Tuples.of(credentials.getUsername(), false));
    }


    protected Mono<Account> loadAccount(String username) {
        return loadDao.load(username)
                .switchIfEmpty(Mono.error(new UsernameNotFoundException(username)));
    }

    /**
     * Works on a new set, so adding ROLE_AUTH leaves the account's own roles untouched; an account
     * with no roles gets none.
     */
    protected Set<String> findRoles(Credentials credentials, Account user) {
        HashSet<String> roles = new HashSet<>(user.getRoles());
        //if user has some role - we indicate for a client app that user is authenticated
        if (!roles.isEmpty())
            roles.add("ROLE_AUTH");
        return roles;
    }

    /**
     * Starts from a copy of the account details and, for provider logins, adds "ea" as the
     * provider's first character, e.g. provider "abc" gives "a"; a blank provider adds nothing.
     */
    protected Map<String, Object> buildDetails(Credentials credentials, Account user) {
        HashMap<String, Object> details = new HashMap<>(user.getDetails());
        if (StringUtils.hasText(credentials.getProvider()))
            details.put("ea", credentials.getProvider().substring(0, 1));
        return details;
    }

    protected void fireEvent(String event, String username, AccessToken accessToken) {
        if (eventProducer != null)
            eventProducer.fireAndForget(new AccessEvent(event, accessToken), username, null);
    }

    /**
     * Pre-authenticated logins skip the password comparison. The identity check works because
     * Tuples.of(username, true) autoboxes to the cached Boolean.TRUE.
     */
    protected boolean hasAccess(Credentials credentials, Account user, Boolean isPreAuthenticated) {
        return hasAccess(user, isPreAuthenticated) &&
                (Boolean.TRUE == isPreAuthenticated ||
                        passMatches(credentials.getPassword(), user.getPassword()));
    }

    protected boolean passMatches(String passGiven, String passStored) {
        return passwordEncoder.matches(passGiven, passStored);
    }

    /**
     * For password logins, the freshly computed expiry state is written onto the account before
     * the check; pre-authenticated callers skip both that update and the credentials check.
     */
    protected boolean hasAccess(Account user, Boolean isPreAuthenticated) {
        if (!isPreAuthenticated) {
            user.setCredentialsNonExpired(credentialsNonExpired(user));
        }
        return user.isEnabled() && user.isAccountNonExpired() && user.isAccountNonLocked() && (isPreAuthenticated || user.isCredentialsNonExpired());
    }

    /**
     * With passExpirySeconds 86400 and a last change two days ago, now minus one day is after the
     * change date, so the password counts as expired; a missing change date also counts as
     * expired. Otherwise the account's stored flag decides.
     */
    protected boolean credentialsNonExpired(Account user) {
        final Long passExpirySeconds = passExpirySeconds(user);
        if (passExpirySeconds != null) {
            final boolean passExpired = user.getPassChangeDate() == null ||
                    Instant.now().minusSeconds(passExpirySeconds).isAfter(user.getPassChangeDate());
            if (passExpired) {
                log.info("User's password has expired, username: {}", user.getUsername());
                return false;
            }
        }
        return user.isCredentialsNonExpired();
    }

    /**
     * Returns null when the account is not subject to expiry; roles come from all role contexts,
     * not from getRoles(). Example: enabled, contexts holding passExpiryRole only, seconds 3600
     * gives 3600; the same with seconds 0 gives null.
     */
    protected Long passExpirySeconds(Account user) {
        if (!passExpiryEnabled) return null;
        final Set<String> roles = Optional.ofNullable(user.getRoleContexts())
                .map(rc -> rc.stream().flatMap(r -> r.getRoles().stream()).collect(Collectors.toSet()))
                .orElseGet(HashSet::new);
        if (!roles.contains(passExpiryRole) || roles.contains(passExpiryExceptRole) || roles.contains("ROLE_ADMIN")) {
            return null;
        }
        return passExpirySeconds > 0 ? passExpirySeconds : null;
    }


    /**
     * expires_in is in milliseconds until expiry, e.g. an expiration 60000 ms ahead gives about
     * 60000; null user or refresh token simply leaves those keys out.
     */
    protected Map<String, Object> buildTokenMap(AccessToken accessToken, AccessToken refreshToken, Account user) {
        Map<String, Object> tokenMap = new HashMap<>();
        tokenMap.put("scope", accessToken.getRoles());
        if (accessToken.getExpiration() != null) {
            tokenMap.put("expires_in", accessToken.getExpiration().getTime() - System.currentTimeMillis());
            tokenMap.put("access_expires", accessToken.getExpiration());
        }
        tokenMap.put("access_token", accessToken.getToken());
        tokenMap.put("details", accessToken.getDetails());
        if (user != null)
            tokenMap.put("username", user.getUsername());
        tokenMap.put("token_type", "Bearer");
        if (refreshToken != null) {
            tokenMap.put("refresh_token", refreshToken.getToken());
            tokenMap.put("refresh_expires", refreshToken.getExpiration());
        }
        return tokenMap;
    }

    /**
     * Emits the given instant once the factory finishes revoking tokens issued before it.
     */
    public Mono<Instant> revokeAllTokens(Instant instant) {
        log.debug("revokeAllTokens: instant = {}", instant);
        return tokenFactory.revokeAllBefore(instant)
                .thenReturn(instant);
    }

    /**
     * Emits an EditResult carrying the id of the revoked refresh token.
     */
    public Mono<EditResult> revokeToken(String tokenText) {
        return tokenFactory.revokeRefresh(tokenText)
                .map(jws -> new EditResult("revokeToken", JwsAccessToken.class, jws.getId()));
    }


    @Override
    public Mono<Map<String, Object>> refresh(String tokenText) {
        // The catch covers only exceptions thrown while building the chain; errors signalled
        // inside the returned Mono pass through to the subscriber unchanged.
        try {
            return tokenFactory.validateRefresh(tokenText)
                    .flatMap(token -> {
                        String username = token.getSubject();
                        // No password is needed: the valid refresh token stands in for it, and the
                        // org id comes from the token.
                        Credentials credentials = new Credentials(username, null, token.getOrgId());
                        log.debug("refreshToken for {}", credentials);
                        // An unknown subject completes empty here rather than erroring; a disabled,
                        // locked or expired account is refused. Only a new access token is issued,
                        // so the refresh keys are absent from the map.
                        return loadDao.load(username)
                                .map(account -> {
                                    // Passing true skips the password-expiry check, so an account
                                    // whose password has expired can still refresh.
                                    if (!hasAccess(account, true))
                                        throw new BadCredentialsException(username);
                                    Map<String, Object> details = buildDetails(credentials, account);
                                    log.debug("refresh: {} details {}", username, details);

                                    final List<GrantedAuthority> authorities = findRoles(credentials, account)
                                            .stream()
                                            .map(SimpleGrantedAuthority::new)
                                            .collect(Collectors.toList());
                                    JsonWebAuthenticationToken auth = new JsonWebAuthenticationToken(account.getUsername(), null, details, authorities);
                                    final JwsAccessToken accessToken = tokenFactory.createAccessToken(auth);
                                    return buildTokenMap(accessToken, null, account);
                                });
                    });
        } catch (AuthenticationException e) {
            log.info(e.getClass().getSimpleName() + " : " + e);
            return Mono.error(e);
        }
    }

    @Override
    public Mono<Map<String, Object>> decode(String tokenText) {
        // Reuses buildTokenMap with no user or refresh token, then swaps the raw token text for
        // subject, details and id.
        return tokenFactory.parseTokenAsync(tokenText)
                .map(token -> {
                    Map<String, Object> tokenMap = buildTokenMap(token, null, null);
                    tokenMap.put("subject", token.getSubject());
                    tokenMap.put("details", token.getDetails());
                    tokenMap.put("id", token.getId());
                    tokenMap.remove("access_token");
                    return tokenMap;
                });
    }

    @Override
    public Mono<Map<String, Object>> systemToken(TokenRequest request) {
        // These asserts throw IllegalArgumentException at call time, before any Mono is returned.
        Assert.hasText(request.getUsername(), "username");
        Assert.notNull(request.getRoles(), "roles");
        Map<String, Object> details = new HashMap<>();
        details.put("orgId", request.getOrgId());
        AccessToken accessToken = tokenFactory.createSystemToken(request.getUsername(), details, request.getRoles().toArray(new String[0]));
        // The Account exists only to put the username into the map.
        return Mono.just(buildTokenMap(accessToken, null, new Account(request.getUsername())));
    }

    @Override
    public Mono<Map<String, Object>> switchOrg(String orgId) {
        // Throws at call time instead of returning an error Mono.
        throw new UnsupportedOperationException("TokenAuthService.switchOrg not supported");
    }

}
