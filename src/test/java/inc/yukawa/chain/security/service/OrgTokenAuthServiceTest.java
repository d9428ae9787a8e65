/*
 * Checks that OrgTokenAuthService scopes its tokens to one organisation: the chosen org becomes
 * the orgId detail, and only that org's role, beside ROLE_AUTH, reaches the scope. Members are
 * saved with an organisationIds list, an optional defaultOrgId and roles in both org1 and org2.
 * Login takes the requested org, else the default, else the only listed org, and refuses when none
 * of these applies. switchOrg has no username parameter; the helper supplies the user through the
 * reactive security context.
 */
package inc.yukawa.chain.security.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inc.yukawa.chain.security.domain.Credentials;
import inc.yukawa.chain.security.domain.RoleContext;
import inc.yukawa.chain.security.jwt.token.json.JsonWebAuthenticationToken;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;

import reactor.core.publisher.Mono;

class OrgTokenAuthServiceTest extends ExampleContextTest {

    @Autowired
    OrgTokenAuthService orgTokenAuthService;

    /**
     * A member with ROLE_USER in org1 and ROLE_ADMIN in org2.
     */
    private void saveMember(String username, List<String> organisationIds, String defaultOrgId) {
        saveAccount(username, a -> {
            a.getDetails().put("organisationIds", organisationIds);
            // defaultOrgId is written only when given, so a null leaves the detail absent rather
            // than stored as null.
            if (defaultOrgId != null) a.getDetails().put("defaultOrgId", defaultOrgId);
            a.getRoleContexts().add(new RoleContext("org1", "ROLE_USER"));
            a.getRoleContexts().add(new RoleContext("org2", "ROLE_ADMIN"));
        });
    }

    private Map<String, Object> login(String username, String orgId) {
        return orgTokenAuthService.login(new Credentials(username, "secret", orgId)).block();
    }

    private Map<String, Object> switchOrg(String username, String orgId) {
        Mono<Map<String, Object>> tokens = orgTokenAuthService.switchOrg(orgId);
        // The only way the user reaches switchOrg is this authentication in the Reactor context.
        // It carries the username with no credentials, an empty detail map and no authorities.
        return tokens.contextWrite(ReactiveSecurityContextHolder.withAuthentication(
                new JsonWebAuthenticationToken(username, null, Map.of(), List.of()))).block();
    }

    @Test
    void loginScopesTheTokensToTheRequestedOrg() {
        saveMember("olga", List.of("org1", "org2"), null);
        Map<String, Object> tokens = login("olga", "org2");

        assertEquals("org2", detail(tokens, "orgId"));
        // olga holds ROLE_USER in org1 and ROLE_ADMIN in org2, so scoping to org2 leaves
        // ROLE_ADMIN and ROLE_AUTH. The scope is compared as a set, so its order does not matter.
        assertEquals(Set.of("ROLE_ADMIN", "ROLE_AUTH"), Set.copyOf((List<?>) tokens.get("scope")));
        // A refresh keeps the org of the refresh token it was given.
        assertEquals("org2", detail(orgTokenAuthService.refresh((String) tokens.get("refresh_token")).block(), "orgId"));
    }

    @Test
    void loginChoosesTheDefaultOrTheOnlyAllowedOrg() {
        saveMember("dina", List.of("org1", "org2"), "org2");
        saveMember("solo", List.of("org1"), null);
        saveMember("many", List.of("org1", "org2"), null);

        // dina falls back to her defaultOrgId and solo to his single listed org. many has two orgs
        // and no default, so no org can be chosen and the login is refused.
        assertEquals("org2", detail(login("dina", null), "orgId"));
        assertEquals("org1", detail(login("solo", null), "orgId"));
        assertThrows(BadCredentialsException.class, () -> login("many", null));
    }

    @Test
    void loginRefusesAnOrgOutsideOrganisationIds() {
        saveMember("otto", List.of("org1"), null);

        BadCredentialsException e = assertThrows(BadCredentialsException.class, () -> login("otto", "org2"));
        // The message prefix sets this refusal apart from other BadCredentialsException cases,
        // such as a wrong password.
        assertTrue(e.getMessage().startsWith("INVALID ORG"));
    }

    @Test
    void switchOrgIssuesTokensForAnAllowedOrgOnly() {
        saveMember("sven", List.of("org1", "org2"), null);
        saveMember("sara", List.of("org1"), null);

        Map<String, Object> tokens = switchOrg("sven", "org2");
        assertEquals("org2", detail(tokens, "orgId"));
        assertEquals(Set.of("ROLE_ADMIN", "ROLE_AUTH"), Set.copyOf((List<?>) tokens.get("scope")));
        // sara has a ROLE_ADMIN context in org2, but org2 is not in her organisationIds. So the
        // list, not the role contexts, decides which orgs she may switch to.
        assertThrows(BadCredentialsException.class, () -> switchOrg("sara", "org2"));
    }
}
