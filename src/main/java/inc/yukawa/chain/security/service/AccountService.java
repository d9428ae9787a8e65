/*
 * Wraps a keyed account repository to load, search, page and delete accounts by username, and
 * decides before saving an edit whether the credential password must be hashed. Only editAccount
 * does more than delegate: it loads the stored account, compares the passwords, and encodes the
 * password before handing the account to the repository.
 */
package inc.yukawa.chain.security.service;

import inc.yukawa.chain.base.core.domain.result.EditResult;
import inc.yukawa.chain.base.core.domain.result.QueryResult;
import inc.yukawa.chain.base.mono.repos.MonoRepository;
import inc.yukawa.chain.security.domain.Account;
import inc.yukawa.chain.security.filter.AccountFilter;

import java.util.Objects;

import org.springframework.security.crypto.password.PasswordEncoder;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public class AccountService implements AccountAspect {

    private final MonoRepository<String, Account, AccountFilter> repository;
    private final PasswordEncoder passwordEncoder;

    public AccountService(MonoRepository<String, Account, AccountFilter> repository, PasswordEncoder passwordEncoder) {
        this.repository = repository;
        this.passwordEncoder = passwordEncoder;
    }

    public Mono<Account> loadAccount(String username) {
        return repository.load(username);
    }

    @Override
    public Mono<EditResult> editAccount(Account account) {
        // Hashes the plaintext password in place on the passed account, so the caller's object is
        // changed. A value equal to the stored hash is kept as it is. Accounts without
        // credentials or a password are saved as given.
        return repository.load(account.getUsername())
                .filter(stored -> Objects.equals(stored.getPassword(), account.getPassword()))
                .hasElement()
                .flatMap(keepsStoredHash -> {
                    // keepsStoredHash is false both when the passwords differ and when load finds
                    // no account for the username, so a new account's credential password is
                    // encoded too.
                    if (!keepsStoredHash && account.getCredentials()!=null && account.getCredentials().getPassword()!=null)
                        account.getCredentials().setPassword(passwordEncoder.encode(account.getCredentials().getPassword()));

                    return repository.edit(account);
                });
    }

    public Flux<Account> findAccounts(AccountFilter filter) {
        return repository.find(filter);
    }

    public Mono<QueryResult<Account>> queryAccounts(AccountFilter filter) {
        return repository.query(filter);
    }

    /**
     * Removes by key, so the username is the repository key here, just as in loadAccount and the
     * lookup in editAccount.
     */
    public Mono<EditResult> deleteAccount(String username) {
        return repository.removeKey(username);
    }
}
