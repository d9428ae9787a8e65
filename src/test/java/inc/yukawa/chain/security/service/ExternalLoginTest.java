/*
 * Checks that TokenAuthService can log a user in through an external provider. A login code is
 * registered with the stub provider for a username, and a login is sent with that code as its
 * password and no username. The test then reads the username back from the token map. An
 * unregistered code, and a service built without any provider, are both refused with
 * BadCredentialsException.
 */
package inc.yukawa.chain.security.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import inc.yukawa.chain.security.domain.Credentials;
import inc.yukawa.chain.stubs.StubExternalAuthService;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.BadCredentialsException;

class ExternalLoginTest extends ExampleContextTest {

    @Autowired
    TokenAuthService tokenAuthService;
    @Autowired
    StubExternalAuthService externalAuthService;

    /**
     * Builds provider credentials with the code in the password slot and a null username, because
     * StubExternalAuthService looks the code up as the password and the username comes back from
     * its ID token.
     */
    private static Credentials providerLogin(String code) {
        Credentials credentials = new Credentials(null, code, null);
        credentials.setProvider("google");
        return credentials;
    }

    @Test
    void loginTakesTheUsernameFromTheProviderWithoutAPassword() {
        saveAccount("ella", a -> {});
        externalAuthService.register("code-42", "ella");

        Map<String, Object> tokens = tokenAuthService.login(providerLogin("code-42")).block();
        assertEquals("ella", tokens.get("username"));
        assertEquals("g", detail(tokens, "ea"));
        // code-0 was never registered, so the stub's obtainIdToken fails and the login is refused.
        assertThrows(BadCredentialsException.class, () -> tokenAuthService.login(providerLogin("code-0")).block());
    }

    @Test
    void loginThroughAProviderIsRefusedWithoutAnExternalAuthService() {
        // All three constructor arguments are null, so this service has no external auth service
        // to ask.
        TokenAuthService withoutProvider = new TokenAuthService(null, null, null);
        assertThrows(BadCredentialsException.class, () -> withoutProvider.login(providerLogin("code-42")).block());
    }
}
