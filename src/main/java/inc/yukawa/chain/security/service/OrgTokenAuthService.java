/*
 * Adds organisation scoping to token authentication: a login must resolve to one org the account
 * may use, and that org id is written into the credentials, added to the token details and used to
 * pick the account's roles. hasAccess fills credentials.orgId, which buildDetails and findRoles
 * then read, so those run after it. switchOrg reissues access and refresh tokens for the signed-in
 * user in another allowed org without any password. A fixed org id forces that org for every
 * login, and checkOrg false skips the org rules.
 */
package inc.yukawa.chain.security.service;

import inc.yukawa.chain.security.domain.AccessToken;
import inc.yukawa.chain.security.domain.Account;
import inc.yukawa.chain.security.domain.Credentials;
import inc.yukawa.chain.security.domain.RoleContext;
import inc.yukawa.chain.security.jwt.token.JwsAccessToken;
import inc.yukawa.chain.security.jwt.token.json.JsonWebAuthenticationToken;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.userdetails.ReactiveUserDetailsService;
import org.springframework.security.crypto.password.PasswordEncoder;

import reactor.core.publisher.Mono;

public class OrgTokenAuthService extends TokenAuthService{
    private static final Logger log = LoggerFactory.getLogger(OrgTokenAuthService.class);

    /**
     * Null unless configured; when set it replaces any org the client requested.
     */
    @Value("${chain.security.fixedOrgId:#{null}}")
    private String fixedOrgId;

    @Value("${chain.security.checkOrg}")
    private boolean checkOrg;

    @Autowired
    public OrgTokenAuthService(ReactiveUserDetailsService userDetailsService, TokenFactory<Authentication, JwsAccessToken> tokenFactory, PasswordEncoder passwordEncoder) {
        super(userDetailsService, tokenFactory, passwordEncoder);
    }

    @Override
    protected boolean hasAccess(Credentials credentials, Account account, Boolean isPreAuthenticated) {

        if(!super.hasAccess(credentials, account, isPreAuthenticated)) return false; // First check other access criteria

        if (fixedOrgId != null) { // Single Org appliance (No org check)
            credentials.setOrgId(fixedOrgId);
            return true;
        } else if (!checkOrg) { // Skip org check
            return true;
        }

        // Org checking is enabled
        final Map<String, Object> details = account.getDetails();

        // The unchecked cast assumes organisationIds holds a list of org id strings.
        @SuppressWarnings("unchecked")
        final List<String> allowedOrgs = (List<String>) details.get("organisationIds");
        if(allowedOrgs == null || allowedOrgs.isEmpty()) {
            log.debug("hasAccess: {} denied - No allowed orgs", credentials.getUsername());
            return false;
        }

        // The requested org comes first, then the account's defaultOrgId, then the only allowed
        // org. With allowed [a, b] and neither a requested nor a default org, the login is denied.
        if(credentials.getOrgId()==null) {
            credentials.setOrgId((String) details.get("defaultOrgId")); // Use defaultOrgId as the requested org id
        }

        if(credentials.getOrgId()!=null) { // Org requested
            // An org outside the allowed list throws instead of returning false, so the caller
            // gets an exception that names the org and the list.
            if(!allowedOrgs.contains(credentials.getOrgId())) {
                log.debug("hasAccess: {} denied - access to org {} not allowed. {}", credentials.getUsername(), credentials.getOrgId(), allowedOrgs);
                throw new BadCredentialsException("INVALID ORG : " + credentials.getOrgId() + " : " + allowedOrgs);
            }
            return true;
        }

        if (allowedOrgs.size() == 1){ // No org requested && User is allowed only on a single org
            credentials.setOrgId(allowedOrgs.get(0));
            return true;
        }

        log.debug("hasAccess: {} denied - no orgId found {}", credentials.getUsername(), credentials);
        return false;
    }

    @Override
    protected Map<String, Object> buildDetails(Credentials credentials, Account account) {
        // Copies the parent's details into a new map, so adding orgId leaves the parent's map
        // unchanged.
        Map<String, Object> details = new HashMap<>(super.buildDetails(credentials, account));
        details.put("orgId", credentials.getOrgId());

        return details;
    }

    @Override
    protected Set<String> findRoles(Credentials credentials, Account account) {

        Set<RoleContext> contexts = account.getRoleContexts();

        if(contexts != null) {
            for (RoleContext context : contexts) {
                // The first role context whose org matches wins; credentials.getOrgId() must be
                // non-null here, as hasAccess leaves it in its org-checking paths.
                if (credentials.getOrgId().equals(context.getOrgId())) {
                    Set<String> roles = context.getRoles();
                    if(!roles.isEmpty()) {
                        // The context's own role set is returned and ROLE_AUTH is added into it.
                        // An empty set stays empty, so a member of the org with no roles gets no
                        // ROLE_AUTH.
                        roles.add("ROLE_AUTH"); //Add default authentication role
                    }
                    return roles;
                }
            }
        }
        // user has no role in the context of requested org: grant access without roles - limited access.
        log.debug("findRoles: {} - no roleContext for org {} ", credentials.getUsername(), credentials.getOrgId());
        return Collections.emptySet();
    }

    @Override
    public Mono<Map<String, Object>> switchOrg(String orgId) {

        // Takes the name of the current authentication from the reactive security context; with no
        // context the result completes empty.
        return ReactiveSecurityContextHolder
                .getContext()
                .map(context-> context.getAuthentication().getName())
                .flatMap(this::loadAccount)
                .handle((account, sink) -> {
                    String username = account.getUsername();

                    log.debug("switchOrg: {} {} {}", username, orgId, account);

                    // Uses the two-argument hasAccess, which ignores fixedOrgId and checkOrg and
                    // returns true only when orgId is in the allowed list.
                    if(hasAccess(account, orgId)) {

                        // No password is set because the caller is already authenticated; the new
                        // org id drives both buildDetails and findRoles.
                        Credentials credentials = new Credentials(username, null, orgId);
                        Map<String,Object> details = buildDetails(credentials, account);
                        log.debug("switchOrg: {} {} details {}", username, orgId, details);

                        final List<GrantedAuthority> authorities = findRoles(credentials, account)
                                .stream()
                                .map(SimpleGrantedAuthority::new)
                                .collect(Collectors.toList());

                        final Authentication auth = new JsonWebAuthenticationToken(account.getUsername(),null,details,authorities);

                        final AccessToken accessToken = tokenFactory.createAccessToken(auth);
                        final AccessToken refreshToken = tokenFactory.createRefreshToken(auth);

                        fireEvent("auth:authenticated", username, accessToken);

                        sink.next(buildTokenMap(accessToken, refreshToken, account));
                    }
                    else
                    {
                        log.debug("switchOrg: {} {} failed - invalid status or org", username, orgId);
                        fireEvent("auth:denied", username, null);

                        // handle emits at most one signal, so each account yields either the token
                        // map or this error.
                        sink.error(new BadCredentialsException(username));
                    }
                });
    }

    /**
     * Applies the parent's check without preauthentication first, then requires orgId among
     * organisationIds; a missing or empty list denies.
     */
    protected boolean hasAccess(Account user, String orgId){

        if(!hasAccess(user, false)) return false;

        @SuppressWarnings("unchecked")
        final List<String> allowedOrgs = (List<String>) user.getDetails().get("organisationIds");

        if(allowedOrgs == null || allowedOrgs.isEmpty())
        {
            log.debug("hasAccess: {} denied - No allowed orgs", user.getUsername());
            return false;
        }

        if (allowedOrgs.contains(orgId)) {
            return true;
        }

        log.debug("hasAccess: {} denied - org {} not allowed", user.getUsername(), orgId);

        return false;
    }
}
