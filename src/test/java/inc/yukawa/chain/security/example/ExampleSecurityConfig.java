/*
 * Wires the example setup. Two in-memory stores hold accounts and revocation records. One BCrypt
 * encoder is shared by the account service, the authentication manager and both token auth
 * services. The revocation service acts as the JWT factory's revoker and is also handed to the
 * cleanup job. Login looks users up through a ReactiveUserDetailsService that reads the account
 * store, so an account saved through AccountService can log in. The JWT secret and lifetimes come
 * from example.properties, and @EnableScheduling lets any scheduled methods of these beans run.
 */
package inc.yukawa.chain.security.example;

import inc.yukawa.chain.security.domain.Account;
import inc.yukawa.chain.security.domain.Credentials;
import inc.yukawa.chain.security.domain.Revocation;
import inc.yukawa.chain.security.domain.RevocationFilter;
import inc.yukawa.chain.security.domain.RoleContext;
import inc.yukawa.chain.security.filter.AccountFilter;
import inc.yukawa.chain.security.jwt.token.JwsTokenFactory;
import inc.yukawa.chain.security.service.AccountService;
import inc.yukawa.chain.security.service.OrgTokenAuthService;
import inc.yukawa.chain.security.service.RevocationService;
import inc.yukawa.chain.security.service.TokenAuthService;
import inc.yukawa.chain.security.service.TokenRevocationCleanupJob;
import inc.yukawa.chain.stubs.InMemoryStore;
import inc.yukawa.chain.stubs.StubExternalAuthService;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.security.authentication.ReactiveAuthenticationManager;
import org.springframework.security.authentication.UserDetailsRepositoryReactiveAuthenticationManager;
import org.springframework.security.core.userdetails.ReactiveUserDetailsService;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * The example: a Spring configuration that creates the services and hands them to each other,
 * over the in-memory store and the sign-in stand-in of stubs/. Its main saves an account, logs in to its org, refreshes
 * and decodes the tokens.
 */
@Configuration
@EnableScheduling
@PropertySource("classpath:inc/yukawa/chain/security/example/example.properties")
public class ExampleSecurityConfig {

    @Bean
    public InMemoryStore<String, Account, AccountFilter> accountStore() {
        // Accounts are keyed by username; AccountFilter::matches decides which accounts a filtered
        // lookup returns.
        return new InMemoryStore<>(Account::getUsername, AccountFilter::matches);
    }

    @Bean
    public InMemoryStore<Long, Revocation, RevocationFilter> revocationStore() {
        // The counter lives only in this bean's key function, so ids are unique within this store
        // and start at 1.
        final AtomicLong ids = new AtomicLong();
        return new InMemoryStore<>(r -> {
            // Because the id is set on the record itself, a record saved again keeps its id. For
            // example, the first new record gets 1, the next gets 2, and re-saving the first still
            // yields 1.
            if (r.getId() == null) r.setId(ids.incrementAndGet()); // A new record gets the next id
            return r.getId();
        }, RevocationFilter::matches);
    }

    @Bean
    public PasswordEncoder passwordEncoder() {
        // BCrypt salts each hash, so one password hashed twice gives different strings, and checks
        // must use matches rather than equality.
        return new BCryptPasswordEncoder();
    }

    @Bean
    public AccountService accountService(InMemoryStore<String, Account, AccountFilter> accountStore, PasswordEncoder passwordEncoder) {
        return new AccountService(accountStore, passwordEncoder);
    }

    @Bean
    public RevocationService revocationService(InMemoryStore<Long, Revocation, RevocationFilter> revocationStore) {
        return new RevocationService(revocationStore);
    }

    @Bean
    public TokenRevocationCleanupJob tokenRevocationCleanupJob(RevocationService revocationService) {
        return new TokenRevocationCleanupJob(revocationService);
    }

    @Bean
    public JwsTokenFactory tokenFactory(RevocationService revocationService) {
        return new JwsTokenFactory(revocationService);
    }

    @Bean
    public ReactiveUserDetailsService userDetailsService(InMemoryStore<String, Account, AccountFilter> accountStore) {
        // The cast only retypes each emitted Account, which is a UserDetails, so the manager sees
        // the stored hash and status flags.
        return username -> accountStore.load(username).cast(UserDetails.class);
    }

    @Bean
    public ReactiveAuthenticationManager authManager(ReactiveUserDetailsService userDetailsService, PasswordEncoder passwordEncoder) {
        UserDetailsRepositoryReactiveAuthenticationManager manager = new UserDetailsRepositoryReactiveAuthenticationManager(userDetailsService);
        // Giving the manager the same encoder that hashed the stored passwords lets it check
        // logins against those BCrypt hashes.
        manager.setPasswordEncoder(passwordEncoder);
        return manager;
    }

    @Bean
    public StubExternalAuthService externalAuthService() {
        return new StubExternalAuthService();
    }

    @Bean
    public TokenAuthService tokenAuthService(ReactiveUserDetailsService userDetailsService, JwsTokenFactory tokenFactory, PasswordEncoder passwordEncoder) {
        return new TokenAuthService(userDetailsService, tokenFactory, passwordEncoder);
    }

    @Bean
    public OrgTokenAuthService orgTokenAuthService(ReactiveUserDetailsService userDetailsService, JwsTokenFactory tokenFactory, PasswordEncoder passwordEncoder) {
        return new OrgTokenAuthService(userDetailsService, tokenFactory, passwordEncoder);
    }

    /**
     * Arguments: username, password, org.
     */
    public static void main(String[] args) {
        // Try-with-resources closes the context, with its scheduler, whether the run finishes or
        // fails.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ExampleSecurityConfig.class)) {
            final Account account = new Account(args[0]);
            // The stored credentials carry no org; the org is only supplied at login further down.
            account.setCredentials(new Credentials(args[0], args[1], null));
            account.setPassChangeDate(Instant.now());
            // The org from the third argument goes into both the organisationIds detail and a
            // RoleContext holding ROLE_USER.
            account.getDetails().put("organisationIds", List.of(args[2]));
            account.getRoleContexts().add(new RoleContext(args[2], "ROLE_USER"));
            // Blocking waits for the save, so the account exists before login runs.
            context.getBean(AccountService.class).editAccount(account).block();

            final OrgTokenAuthService auth = context.getBean(OrgTokenAuthService.class);
            // The login map is read below under the keys refresh_token and access_token; a missing
            // key would pass null on.
            final Map<String, Object> tokens = auth.login(new Credentials(args[0], args[1], args[2])).block();
            System.out.println("login:   " + tokens);
            // Each call is blocked in turn, so the printed lines follow login, refresh, then
            // decode.
            System.out.println("refresh: " + auth.refresh((String) tokens.get("refresh_token")).block());
            System.out.println("decode:  " + auth.decode((String) tokens.get("access_token")).block());
        }
    }
}
