/*
 * Checks AccountService on the example context. Stored passwords must be encoder hashes, and an
 * account without credentials must get no password. Re-saving a loaded account must keep its
 * password usable, while a new plain password must replace it. Find and query must agree, and a
 * deleted account must leave nothing to load. The tests share one store, so each uses its own
 * usernames and the query test checks only containment.
 */
package inc.yukawa.chain.security.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inc.yukawa.chain.base.core.domain.result.QueryResult;
import inc.yukawa.chain.security.domain.Account;
import inc.yukawa.chain.security.filter.AccountFilter;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.password.PasswordEncoder;

class AccountServiceTest extends ExampleContextTest {

    @Autowired
    PasswordEncoder passwordEncoder;

    @Test
    void editAccountHashesThePasswordAndStoresTheAccount() {
        saveAccount("anna", a -> {});
        accountService.editAccount(new Account("nopass")).block();

        String stored = accountService.loadAccount("anna").block().getPassword();
        // Both halves are needed: inequality rules out plain storage, and matches shows the stored
        // value is a hash of "secret".
        assertTrue(!stored.equals("secret") && passwordEncoder.matches("secret", stored));
        assertNull(accountService.loadAccount("nopass").block().getPassword());

        Account anna = accountService.loadAccount("anna").block();
        // The loaded account's credentials now hold the hash. The next assert shows saving it
        // again leaves a value that still matches "secret".
        accountService.editAccount(anna).block();
        assertTrue(passwordEncoder.matches("secret", accountService.loadAccount("anna").block().getPassword()));
        anna.getCredentials().setPassword("changed");
        accountService.editAccount(anna).block();
        assertTrue(passwordEncoder.matches("changed", accountService.loadAccount("anna").block().getPassword()));
    }

    @Test
    void findAndQueryReturnTheStoredAccounts() {
        saveAccount("reader1", a -> {});
        saveAccount("reader2", a -> {});

        List<String> found = accountService.findAccounts(new AccountFilter()).map(Account::getUsername).collectList().block();
        QueryResult<Account> result = accountService.queryAccounts(new AccountFilter()).block();
        assertTrue(found.containsAll(List.of("reader1", "reader2")));
        // Sizes are compared with the find result rather than with 2, because accounts from other
        // tests sit in the same store.
        assertEquals(found.size(), result.getCount());
        assertEquals(found.size(), result.getItems().size());
    }

    @Test
    void deleteAccountRemovesIt() {
        saveAccount("gone", a -> {});
        accountService.deleteAccount("gone").block();
        assertNull(accountService.loadAccount("gone").block());
    }
}
