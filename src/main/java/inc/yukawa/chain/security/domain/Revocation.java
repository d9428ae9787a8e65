/*
 * Records one revocation in one of three shapes, chosen by the public constructor used. The first
 * is a single token of one user, kept with its refresh token's validity. The second is a cut-off
 * for everyone, and the third a cut-off for one user. Fields that do not apply to the chosen type
 * stay null, so a filter with a range on such a field does not match that record.
 */
package inc.yukawa.chain.security.domain;

import java.io.Serializable;
import java.time.Instant;

/**
 * A revocation record: one revoked token, or a cut-off for all tokens or those of one user.
 */
public class Revocation implements Serializable {

    /**
     * Null until a store assigns one; the example revocation store sets it on the first save.
     */
    private Long id;
    private final RevocationType type;
    private final String username;
    private final String tokenId;
    /**
     * Apart from the id, the only field that is not final, so a cut-off can be moved after
     * creation.
     */
    private Instant cutOff;
    private final Instant refreshTokenValidity;

    public Revocation(String username, String tokenId, Instant refreshTokenValidity) {
        this(RevocationType.USER_SINGLE, username, tokenId, null, refreshTokenValidity);
    }

    public Revocation(Instant cutOff) {
        this(RevocationType.GLOBAL_CUT_OFF, null, null, cutOff, null);
    }

    public Revocation(String username, Instant cutOff) {
        this(RevocationType.USER_CUT_OFF, username, null, cutOff, null);
    }

    private Revocation(RevocationType type, String username, String tokenId, Instant cutOff, Instant refreshTokenValidity) {
        this.type = type;
        this.username = username;
        this.tokenId = tokenId;
        this.cutOff = cutOff;
        this.refreshTokenValidity = refreshTokenValidity;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public RevocationType getType() {
        return type;
    }

    public String getUsername() {
        return username;
    }

    public String getTokenId() {
        return tokenId;
    }

    public Instant getCutOff() {
        return cutOff;
    }

    public void setCutOff(Instant cutOff) {
        this.cutOff = cutOff;
    }

    public Instant getRefreshTokenValidity() {
        return refreshTokenValidity;
    }
}
