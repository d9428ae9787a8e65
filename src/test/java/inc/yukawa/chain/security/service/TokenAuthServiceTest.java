/*
 * Exercises TokenAuthService against the test context. login returns a map holding a Bearer access
 * token, a refresh token, the username, the scope, the expiry and the account's details. refresh
 * issues a new access token only for an intact, unrevoked refresh token of an unlocked account.
 * decode reads a token's claims without its text, and systemToken issues a token for any given
 * user, roles and org. revokeToken and revokeAllTokens make later refreshes fail.
 */
package inc.yukawa.chain.security.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inc.yukawa.chain.base.core.domain.result.EditResult;
import inc.yukawa.chain.security.domain.Account;
import inc.yukawa.chain.security.domain.Credentials;
import inc.yukawa.chain.security.domain.TokenRequest;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.test.annotation.DirtiesContext;

class TokenAuthServiceTest extends ExampleContextTest {

    @Autowired
    TokenAuthService tokenAuthService;

    private Map<String, Object> login(String username) {
        // Logs in with the password 'secret', which these tests expect every saved account to
        // accept.
        return tokenAuthService.login(new Credentials(username, "secret", null)).block();
    }

    @Test
    void loginIssuesATokenMap() {
        saveAccount("tom", a -> a.getDetails().put("team", "blue"));
        Map<String, Object> tokens = login("tom");

        assertEquals("Bearer", tokens.get("token_type"));
        assertEquals("tom", tokens.get("username"));
        // Besides ROLE_USER, the scope holds ROLE_AUTH. Comparing as sets ignores their order.
        assertEquals(Set.of("ROLE_USER", "ROLE_AUTH"), Set.copyOf((List<?>) tokens.get("scope")));
        // Account details such as team are carried into the token map and read back through
        // detail.
        assertEquals("blue", detail(tokens, "team"));
        assertTrue((Long) tokens.get("expires_in") > 0);
        assertNotNull(tokens.get("access_token"));
        assertNotNull(tokens.get("refresh_token"));
    }

    @Test
    void loginRefusesAWrongPasswordALockedAccountAndAnUnknownUser() {
        saveAccount("tim", a -> {});
        saveAccount("lou", a -> a.setAccountNonLocked(false));

        assertThrows(BadCredentialsException.class, () -> tokenAuthService.login(new Credentials("tim", "wrong", null)).block());
        assertThrows(BadCredentialsException.class, () -> login("lou"));
        // An unknown user throws UsernameNotFoundException rather than the BadCredentialsException
        // of the other two refusals.
        assertThrows(UsernameNotFoundException.class, () -> login("nobody"));
    }

    @Test
    void refreshIssuesANewAccessToken() {
        saveAccount("rita", a -> {});
        Map<String, Object> tokens = login("rita");

        Map<String, Object> refreshed = tokenAuthService.refresh((String) tokens.get("refresh_token")).block();
        assertEquals("rita", refreshed.get("username"));
        // The refresh gives a different access token but no new refresh token, so the client has
        // to keep the one from login.
        assertNotEquals(tokens.get("access_token"), refreshed.get("access_token"));
        assertFalse(refreshed.containsKey("refresh_token"));
    }

    @Test
    void refreshRefusesATamperedTokenAnAccessTokenAndALockedAccount() {
        Account rob = saveAccount("rob", a -> {});
        Map<String, Object> tokens = login("rob");
        String access = (String) tokens.get("access_token");

        // An appended character breaks the signature. The intact access token is refused as well,
        // since refresh takes only refresh tokens.
        assertThrows(BadCredentialsException.class, () -> tokenAuthService.refresh(access + "x").block());
        assertThrows(BadCredentialsException.class, () -> tokenAuthService.refresh(access).block());
        // Locking the stored account after login makes its still-unexpired refresh token fail, so
        // refresh checks the account again rather than trusting the token alone.
        rob.setAccountNonLocked(false);
        accountService.editAccount(rob).block();
        assertThrows(BadCredentialsException.class, () -> tokenAuthService.refresh((String) tokens.get("refresh_token")).block());
    }

    @Test
    void decodeReadsATokenWithoutItsText() {
        saveAccount("dora", a -> {});
        Map<String, Object> tokens = login("dora");

        Map<String, Object> decoded = tokenAuthService.decode((String) tokens.get("access_token")).block();
        assertEquals("dora", decoded.get("subject"));
        assertNotNull(decoded.get("id"));
        assertEquals(tokens.get("scope"), decoded.get("scope"));
        // The decoded map has the claims, such as subject, id and scope, but not the token text
        // itself.
        assertFalse(decoded.containsKey("access_token"));
        // A string shaped like a JWT but with no valid content is refused.
        assertThrows(BadCredentialsException.class, () -> tokenAuthService.decode("x.y.z").block());
    }

    @Test
    void systemTokenCarriesTheRequestedUserRolesAndOrg() {
        Map<String, Object> tokens = tokenAuthService.systemToken(new TokenRequest("batch", List.of("ROLE_SYSTEM"), "org9")).block();

        Map<String, Object> decoded = tokenAuthService.decode((String) tokens.get("access_token")).block();
        assertEquals("batch", decoded.get("subject"));
        assertEquals(List.of("ROLE_SYSTEM"), decoded.get("scope"));
        assertEquals("org9", detail(decoded, "orgId"));
        // A blank username is rejected when systemToken is called, before any subscription.
        assertThrows(IllegalArgumentException.class, () -> tokenAuthService.systemToken(new TokenRequest(" ", List.of(), null)));
    }

    @Test
    void revokeTokenRefusesThatRefreshTokenAfterwards() {
        saveAccount("vera", a -> {});
        String refresh = (String) login("vera").get("refresh_token");

        EditResult result = tokenAuthService.revokeToken(refresh).block();
        // The EditResult is keyed by the revoked token's id, the same id that decode reports.
        assertEquals(tokenAuthService.decode(refresh).block().get("id"), result.getKey());
        assertThrows(BadCredentialsException.class, () -> tokenAuthService.refresh(refresh).block());
    }

    @Test
    @DirtiesContext // the global cut-off revokes every earlier token of this context
    void revokeAllTokensRefusesRefreshTokensIssuedBeforeTheInstant() throws InterruptedException {
        saveAccount("walt", a -> {});
        String before = (String) login("walt").get("refresh_token");
        Instant cutOff = Instant.now();

        // revokeAllTokens hands back the cut-off it was given.
        assertEquals(cutOff, tokenAuthService.revokeAllTokens(cutOff).block());
        Thread.sleep(1001); // JWT times have whole seconds
        String after = (String) login("walt").get("refresh_token");
        // before was issued no later than the cut-off's second, and after was issued over a second
        // later, so only before is refused.
        assertThrows(BadCredentialsException.class, () -> tokenAuthService.refresh(before).block());
        assertNotNull(tokenAuthService.refresh(after).block());
        // A cut-off in the future is rejected at call time.
        assertThrows(IllegalArgumentException.class, () -> tokenAuthService.revokeAllTokens(Instant.now().plusSeconds(60)));
    }
}
