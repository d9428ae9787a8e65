package inc.yukawa.chain.security.domain;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * An issued token: who it is for, when it was issued and expires, its roles and details, and its
 * compact text.
 */
public interface AccessToken {

    String getId();

    String getSubject();

    Date getIssuedAt();

    Date getExpiration();

    List<String> getRoles();

    String getToken();

    Map<String, Object> getDetails();

    default String getOrgId() {
        return (String) getDetails().get("orgId");
    }
}
