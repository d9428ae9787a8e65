/*
 * Swaps in an event producer that records each fired AccessEvent in a shared list. It then checks
 * that a successful login fires auth:authenticated carrying the issued access token, and that a
 * failed login fires auth:denied. The list is static so that the bean, which Spring creates, and
 * the test method see the same events. It is a CopyOnWriteArrayList so it can be written from
 * whichever thread fires the event.
 */
package inc.yukawa.chain.security.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import inc.yukawa.chain.base.core.event.EventProducer;
import inc.yukawa.chain.security.domain.AccessToken;
import inc.yukawa.chain.security.domain.Credentials;
import inc.yukawa.chain.security.event.AccessEvent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.test.context.ContextConfiguration;

@ContextConfiguration(classes = LoginEventsTest.Events.class)
class LoginEventsTest extends ExampleContextTest {

    static final List<AccessEvent> FIRED = new CopyOnWriteArrayList<>();

    static class Events {
        @Bean
        EventProducer<String, AccessToken> eventProducer() {
            // The key and value are ignored and only the event is kept; it is cast to AccessEvent,
            // so any other event type would fail here.
            return (event, username, value) -> FIRED.add((AccessEvent) event);
        }
    }

    @Autowired
    TokenAuthService tokenAuthService;

    @Test
    void loginFiresAuthenticatedWithTheAccessTokenAndDeniedOnFailure() {
        saveAccount("eric", a -> {});

        Map<String, Object> tokens = tokenAuthService.login(new Credentials("eric", "secret", null)).block();
        // Indexes 0 and 1 assume the shared static list held nothing before this test ran.
        assertEquals("auth:authenticated", FIRED.get(0).getEvent());
        assertEquals(tokens.get("access_token"), FIRED.get(0).getToken().getToken());
        assertThrows(BadCredentialsException.class, () -> tokenAuthService.login(new Credentials("eric", "wrong", null)).block());
        assertEquals("auth:denied", FIRED.get(1).getEvent());
    }
}
