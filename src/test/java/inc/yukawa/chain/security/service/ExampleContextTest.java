/*
 * Gives tests the example configuration's Spring context and a shortcut that stores a ready
 * account. Spring's test context cache shares one context across subclasses with this
 * configuration, so accounts saved in one test remain visible to the others.
 */
package inc.yukawa.chain.security.service;

import inc.yukawa.chain.security.domain.Account;
import inc.yukawa.chain.security.domain.Credentials;
import inc.yukawa.chain.security.example.ExampleSecurityConfig;

import java.time.Instant;
import java.util.Map;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/**
 * Runs a test on the beans of the example configuration.
 */
@SpringJUnitConfig(ExampleSecurityConfig.class)
abstract class ExampleContextTest {

    @Autowired
    protected AccountService accountService;

    /**
     * Saves an account with the password "secret" and ROLE_USER, set up further by setup.
     */
    protected Account saveAccount(String username, Consumer<Account> setup) {
        Account account = new Account(username);
        account.setCredentials(new Credentials(username, "secret", null));
        account.setPassChangeDate(Instant.now());
        account.getRoles().add("ROLE_USER");
        // Setup runs before the save, so any change it makes is what gets stored.
        setup.accept(account);
        accountService.editAccount(account).block();
        return account;
    }

    @SuppressWarnings("unchecked")
    protected static Object detail(Map<String, Object> tokenMap, String key) {
        // Reads one entry from the nested details map of a token map. A details value that is not
        // a map raises ClassCastException, and a missing one raises NullPointerException.
        return ((Map<String, Object>) tokenMap.get("details")).get(key);
    }
}
