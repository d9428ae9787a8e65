package inc.yukawa.chain.security.domain;

import java.io.Serializable;

/**
 * What a login presents: a username and password, the org to log in to, and for an external
 * login the provider that vouches for the user.
 */
public class Credentials implements Serializable {

    private String username;
    private String password;
    private String orgId;
    private String provider;

    public Credentials(String username, String password, String orgId) {
        this.username = username;
        this.password = password;
        this.orgId = orgId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }
}
