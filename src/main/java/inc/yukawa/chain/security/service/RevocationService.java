/*
 * Records revocations as repository entries of three kinds: single revoked tokens, one global
 * cut-off and per-user cut-offs. isRevoked answers with one combined query over all three. A
 * cut-off is updated in place when an entry of that kind exists and created otherwise, and cleanup
 * removes single-token entries once their validity has passed.
 */
package inc.yukawa.chain.security.service;

import inc.yukawa.chain.base.core.domain.range.InstantRange;
import inc.yukawa.chain.base.core.filter.Pager;
import inc.yukawa.chain.base.mono.repos.CrudRepository;
import inc.yukawa.chain.base.service.RepoAspectBase;
import inc.yukawa.chain.security.domain.AccessToken;
import inc.yukawa.chain.security.domain.Revocation;
import inc.yukawa.chain.security.domain.RevocationFilter;
import inc.yukawa.chain.security.domain.RevocationType;
import inc.yukawa.chain.security.jwt.token.JwsTokenRevoker;

import java.time.Instant;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

import reactor.core.publisher.Mono;

public class RevocationService extends RepoAspectBase<Long, Revocation, RevocationFilter> implements JwsTokenRevoker, RevocationAspect {

    private static final Logger LOG = LoggerFactory.getLogger(RevocationService.class);

    public RevocationService(CrudRepository<Long, Revocation, RevocationFilter> repo) {
        super(repo);
    }

    public Mono<Boolean> revoke(AccessToken token) {
        // The entry stores the token's expiration, which cleanup later compares with now; an
        // expired token needs no entry because isRevoked reports it revoked anyway.
        if (token.getExpiration().toInstant().isBefore(Instant.now()))
            return Mono.just(false); // Expired tokens are not stored

        return create(new Revocation(token.getSubject(), token.getId(), token.getExpiration().toInstant())).thenReturn(true);
    }

    public Mono<Void> revokeAllBefore(Instant cutOff) {
        Assert.notNull(cutOff, "cutOff");
        // A cut-off equal to now passes, since only later instants are rejected.
        Assert.isTrue(!cutOff.isAfter(Instant.now()), "cutOff shall be in the past");
        RevocationFilter f = new RevocationFilter(RevocationType.GLOBAL_CUT_OFF);

        // An existing global cut-off entry gets its instant replaced. For example, moving it from
        // 09:00 to 11:00 also revokes tokens issued in between.
        return read(f)
                .flatMap(r-> {
                    r.setCutOff(cutOff);
                    return update(r); // Existing cutOffTime changed
                })
                .switchIfEmpty(create(new Revocation(cutOff))) // No previous cutOffTimes found
                .then();
    }

    public Mono<Void> revokeAllBefore(String username, Instant cutOff) {
        Assert.notNull(username, "username");
        Assert.notNull(cutOff, "cutOff");
        Assert.isTrue(!cutOff.isAfter(Instant.now()), "cutOff shall be in the past");
        // This is the same update-or-create as for the global cut-off, but filtered by username,
        // so each user keeps their own entry.
        RevocationFilter f = new RevocationFilter(RevocationType.USER_CUT_OFF);
        f.setUsername(username);

        return read(f)
                .flatMap(r-> {
                    r.setCutOff(cutOff);
                    return update(r); // Existing cutOffTime changed
                })
                .switchIfEmpty(create(new Revocation(username,cutOff))) // No previous cutOffTimes found
                .then();
    }

    @Override
    public Mono<Void> cleanup()
    {
        RevocationFilter f = new RevocationFilter(RevocationType.USER_SINGLE);
        f.setRefreshTokenValidityRange(new InstantRange(null, Instant.now()));

        // collectList drains the delete stream so each matching removal runs before completion;
        // the removed entries themselves are discarded.
        return deleteAll(f).collectList().then(); //Remove all single revocations of old tokens
    }

    @Override
    public Mono<Boolean> isRevoked(AccessToken token) {
        if (token.getExpiration().toInstant().isBefore(Instant.now())) return Mono.just(true); // Expired tokens are always considered revoked

        // The range starts at issue time and is open-ended, so a cut-off matches only if it is
        // later than issuance. A token issued at 10:00 is revoked by a cut-off at 11:00 but not by
        // one at 09:00.
        InstantRange afterTokenCreation = new InstantRange(token.getIssuedAt().toInstant(), null);
        RevocationFilter revokedByGlobalCutOff = new RevocationFilter(RevocationType.GLOBAL_CUT_OFF, afterTokenCreation);
        RevocationFilter revokedByUserCutOff = new RevocationFilter(RevocationType.USER_CUT_OFF, token.getSubject(), afterTokenCreation);
        RevocationFilter revokedExplicitly = new RevocationFilter(token.getId());
        List<RevocationFilter> revokeFilters = Stream.of(revokedByGlobalCutOff, revokedByUserCutOff, revokedExplicitly).collect(Collectors.toList());

        RevocationFilter revokedByAnyRule = new RevocationFilter(revokeFilters);
        // One match is enough to report revoked, so at most three results are fetched and the list
        // is only tested for emptiness.
        revokedByAnyRule.setPager(new Pager(3)); // limit results to 3
        return find(revokedByAnyRule)
                .take(3)
                .collectList()
                .filter(r->!r.isEmpty())
                .doOnNext(r->LOG.debug("Token {} for {} is revoked by Revocations: {}",token.getId(),token.getSubject(),r))
                .hasElement();
    }
}
