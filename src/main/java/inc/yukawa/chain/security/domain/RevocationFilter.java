package inc.yukawa.chain.security.domain;

import inc.yukawa.chain.base.core.domain.range.InstantRange;
import inc.yukawa.chain.base.core.filter.Pager;

import java.time.Instant;
import java.util.List;

/**
 * Selects revocation records. A record matches when every criterion that is set holds; a filter
 * made of a list matches when any filter of the list matches.
 */
public class RevocationFilter {

    private RevocationType type;
    private String username;
    private String tokenId;
    private InstantRange cutOffRange;
    private InstantRange refreshTokenValidityRange;
    private List<RevocationFilter> anyOf;
    private Pager pager;

    public RevocationFilter(RevocationType type) {
        this.type = type;
    }

    public RevocationFilter(RevocationType type, InstantRange cutOffRange) {
        this.type = type;
        this.cutOffRange = cutOffRange;
    }

    public RevocationFilter(RevocationType type, String username, InstantRange cutOffRange) {
        this.type = type;
        this.username = username;
        this.cutOffRange = cutOffRange;
    }

    public RevocationFilter(String tokenId) {
        this.tokenId = tokenId;
    }

    public RevocationFilter(List<RevocationFilter> anyOf) {
        this.anyOf = anyOf;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setRefreshTokenValidityRange(InstantRange refreshTokenValidityRange) {
        this.refreshTokenValidityRange = refreshTokenValidityRange;
    }

    public void setPager(Pager pager) {
        this.pager = pager;
    }

    public boolean matches(Revocation r) {
        if (anyOf != null)
            return anyOf.stream().anyMatch(f -> f.matches(r));
        return (type == null || type == r.getType())
                && (username == null || username.equals(r.getUsername()))
                && (tokenId == null || tokenId.equals(r.getTokenId()))
                && within(cutOffRange, r.getCutOff())
                && within(refreshTokenValidityRange, r.getRefreshTokenValidity());
    }

    /**
     * Both ends are inclusive and a null end is open. With a range set, a record without the
     * instant does not match.
     */
    private static boolean within(InstantRange range, Instant instant) {
        if (range == null) return true;
        return instant != null
                && (range.getFrom() == null || !instant.isBefore(range.getFrom()))
                && (range.getTo() == null || !instant.isAfter(range.getTo()));
    }
}
