/*
 * Turns on password expiry with a 3600 second limit and invalidation after login, then checks
 * which ROLE_PASS_EXP accounts may still log in with a password. A change older than the limit is
 * refused, and so is an account with no recorded change; a recent change passes. ROLE_NO_PASS_EXP
 * or ROLE_ADMIN exempts an account. With invalidateAfterLogin, a successful login marks the
 * credentials expired, so the next password login is refused.
 */
package inc.yukawa.chain.security.service;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import inc.yukawa.chain.security.domain.Credentials;
import inc.yukawa.chain.security.domain.RoleContext;

import java.time.Instant;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.test.context.TestPropertySource;

@TestPropertySource(properties = {"chain.security.passExpiry.enabled=true", "chain.security.passExpiry.seconds=3600",
        "chain.security.passExpiry.invalidateAfterLogin=true"})
class PasswordExpiryTest extends ExampleContextTest {

    @Autowired
    TokenAuthService tokenAuthService;

    /**
     * Saves an account whose password was changed the given seconds ago (never, if null), holding
     * the given roles in org1.
     */
    private void saveAccount(String username, Long changedSecondsAgo, String... roles) {
        saveAccount(username, a -> {
            // The change date is set relative to Instant.now() at save time. So 7200 seconds lies
            // well past the 3600 limit, and 60 seconds lies well inside it.
            a.setPassChangeDate(changedSecondsAgo == null ? null : Instant.now().minusSeconds(changedSecondsAgo));
            a.getRoleContexts().add(new RoleContext("org1", roles));
        });
    }

    private Map<String, Object> login(String username) {
        return tokenAuthService.login(new Credentials(username, "secret", null)).block();
    }

    @Test
    void anOldOrMissingPasswordChangeIsRefused() {
        saveAccount("pete", 7200L, "ROLE_PASS_EXP");
        saveAccount("paul", null, "ROLE_PASS_EXP");
        saveAccount("fred", 60L, "ROLE_PASS_EXP");

        assertThrows(BadCredentialsException.class, () -> login("pete"));
        assertThrows(BadCredentialsException.class, () -> login("paul"));
        assertNotNull(login("fred"));
    }

    @Test
    void theExceptRoleAndAdminsAreExempt() {
        saveAccount("xena", 7200L, "ROLE_PASS_EXP", "ROLE_NO_PASS_EXP");
        saveAccount("adam", 7200L, "ROLE_PASS_EXP", "ROLE_ADMIN");

        assertNotNull(login("xena"));
        assertNotNull(login("adam"));
    }

    @Test
    void withInvalidateAfterLoginTheNextPasswordLoginIsRefused() throws InterruptedException {
        saveAccount("ivan", 60L, "ROLE_PASS_EXP");

        assertNotNull(login("ivan"));
        // Polls at most 100 times, 10 ms apart (about one second), and stops early once the stored
        // account reports expired credentials. The assertion below runs even if the flag never
        // flips.
        for (int i = 0; i < 100 && accountService.loadAccount("ivan").block().isCredentialsNonExpired(); i++)
            Thread.sleep(10); // the login does not wait for the save
        assertThrows(BadCredentialsException.class, () -> login("ivan"));
    }
}
