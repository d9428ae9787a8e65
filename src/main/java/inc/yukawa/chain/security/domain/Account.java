/*
 * Holds one stored user in the form Spring Security reads. The username is fixed at construction;
 * credentials, status flags and the password change instant can be replaced through setters. The
 * password that login checks is read through the credentials object. Authorities are built from
 * the flat role set only, so the per-org role contexts never become authorities here. The details
 * map and both role sets are live collections that callers fill directly, with no setters.
 */
package inc.yukawa.chain.security.domain;

import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * A stored user: credentials with the hashed password, roles, per-org role contexts, details and
 * status flags. As UserDetails it can be served by a ReactiveUserDetailsService.
 */
public class Account implements UserDetails {

    private final String username;
    private Credentials credentials;
    /**
     * Never null; the getter returns this same map, so entries put by callers are stored with the
     * account.
     */
    private final Map<String, Object> details = new HashMap<>();
    private final Set<String> roles = new HashSet<>();
    /**
     * Each entry ties one org to the roles held there. getAuthorities ignores these entries.
     */
    private final Set<RoleContext> roleContexts = new HashSet<>();
    /**
     * All four flags start true, so a new account can log in until a setter turns one off. Spring
     * Security's default user checks refuse a user when any of these flags is false.
     */
    private boolean enabled = true;
    private boolean accountNonExpired = true;
    private boolean accountNonLocked = true;
    private boolean credentialsNonExpired = true;
    private Instant passChangeDate;

    public Account(String username) {
        this.username = username;
    }

    @Override
    public String getUsername() {
        return username;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    @Override
    public String getPassword() {
        // Null credentials give a null password rather than an exception, which the account
        // service test expects for an account saved without credentials.
        return credentials == null ? null : credentials.getPassword();
    }

    public Map<String, Object> getDetails() {
        return details;
    }

    public Set<String> getRoles() {
        return roles;
    }

    public Set<RoleContext> getRoleContexts() {
        return roleContexts;
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // Builds a new list on each call and adds no prefix. The role "ROLE_USER" becomes an
        // authority with exactly that text.
        return roles.stream().map(SimpleGrantedAuthority::new).collect(Collectors.toList());
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isAccountNonExpired() {
        return accountNonExpired;
    }

    public void setAccountNonExpired(boolean accountNonExpired) {
        this.accountNonExpired = accountNonExpired;
    }

    @Override
    public boolean isAccountNonLocked() {
        return accountNonLocked;
    }

    public void setAccountNonLocked(boolean accountNonLocked) {
        this.accountNonLocked = accountNonLocked;
    }

    @Override
    public boolean isCredentialsNonExpired() {
        return credentialsNonExpired;
    }

    public void setCredentialsNonExpired(boolean credentialsNonExpired) {
        this.credentialsNonExpired = credentialsNonExpired;
    }

    public Instant getPassChangeDate() {
        return passChangeDate;
    }

    public void setPassChangeDate(Instant passChangeDate) {
        this.passChangeDate = passChangeDate;
    }
}
