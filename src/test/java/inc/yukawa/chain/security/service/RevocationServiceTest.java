/*
 * Checks RevocationService and BaseRevocationService. A token counts as revoked when it is listed
 * by id, when it has expired, or when it was issued before the global cut-off or its own user's
 * cut-off. The context's service also keeps Revocation records that can be found by filter, keeps
 * one cut-off record per kind and user, and drops ended single revocations on cleanup.
 * BaseRevocationService is checked on its own, over a plain in-memory key/value list.
 */
package inc.yukawa.chain.security.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inc.yukawa.chain.security.domain.AccessToken;
import inc.yukawa.chain.security.domain.Revocation;
import inc.yukawa.chain.security.domain.RevocationFilter;
import inc.yukawa.chain.security.domain.RevocationType;
import inc.yukawa.chain.security.jwt.token.JwsAccessToken;
import inc.yukawa.chain.stubs.InMemoryStore;

import java.time.Instant;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.annotation.DirtiesContext;

import io.jsonwebtoken.Jwts;

@DirtiesContext(classMode = DirtiesContext.ClassMode.AFTER_EACH_TEST_METHOD) // cut-offs revoke the context's other tokens
class RevocationServiceTest extends ExampleContextTest {

    @Autowired
    RevocationService revocationService;

    /**
     * One instant per test instance, so each cut-off and the value later compared with it come
     * from the same base.
     */
    private final Instant now = Instant.now();

    /**
     * A token issued the given seconds ago, valid for ten more minutes.
     */
    private static AccessToken token(String id, String username, long issuedSecondsAgo) {
        // JWT dates keep whole seconds. Against cut-offs 30 seconds back, tokens issued 60 or 10
        // seconds ago still fall clearly on either side.
        Instant issuedAt = Instant.now().minusSeconds(issuedSecondsAgo);
        return new JwsAccessToken(Jwts.claims().id(id).subject(username)
                .issuedAt(Date.from(issuedAt)).expiration(Date.from(issuedAt.plusSeconds(600))).build(), null);
    }

    private List<Revocation> find(RevocationFilter filter) {
        return revocationService.find(filter).collectList().block();
    }

    @Test
    void tokensAreRevokedExplicitlyOrByTheGlobalOrTheirUsersCutOff() {
        AccessToken listed = token("t1", "ann", 60);
        AccessToken catsOld = token("t2", "cat", 60);
        AccessToken dansOld = token("t3", "dan", 60);
        AccessToken dansNew = token("t4", "dan", 10);

        assertTrue(revocationService.revoke(listed).block());
        // cat's cut-off, 30 seconds back, catches catsOld, issued 60 seconds back. It applies to
        // cat only, so dansOld stays valid until the global cut-off below.
        revocationService.revokeAllBefore("cat", now.minusSeconds(30)).block();
        assertTrue(revocationService.isRevoked(listed).block());
        assertTrue(revocationService.isRevoked(catsOld).block());
        assertFalse(revocationService.isRevoked(dansOld).block());

        revocationService.revokeAllBefore(now.minusSeconds(30)).block();
        assertTrue(revocationService.isRevoked(dansOld).block());
        // dansNew was issued 10 seconds ago, after the global cut-off 30 seconds back, so it is
        // not revoked.
        assertFalse(revocationService.isRevoked(dansNew).block());
    }

    @Test
    void anExpiredTokenIsRevokedAndNeverStored() {
        AccessToken expired = token("t5", "eve", 601);

        // The token was issued 601 seconds ago and is valid for 600, so it has already expired.
        // revoke answers false and stores nothing, yet isRevoked still reports the token as
        // revoked.
        assertFalse(revocationService.revoke(expired).block());
        assertTrue(revocationService.isRevoked(expired).block());
        assertTrue(find(new RevocationFilter("t5")).isEmpty());
    }

    @Test
    void aSecondCutOffMovesTheRecordOfItsKindAndUser() {
        revocationService.revokeAllBefore(now.minusSeconds(60)).block();
        revocationService.revokeAllBefore(now.minusSeconds(30)).block();
        revocationService.revokeAllBefore("cat", now.minusSeconds(60)).block();
        revocationService.revokeAllBefore("cat", now.minusSeconds(30)).block();
        revocationService.revokeAllBefore("dan", now.minusSeconds(60)).block();

        List<Revocation> global = find(new RevocationFilter(RevocationType.GLOBAL_CUT_OFF));
        List<Revocation> cats = find(new RevocationFilter(RevocationType.USER_CUT_OFF, "cat", null));
        // The two global cut-offs leave a single record holding the later instant, and cat's two
        // likewise. dan adds a second user record, so the USER_CUT_OFF filter finds two.
        assertEquals(List.of(now.minusSeconds(30)), global.stream().map(Revocation::getCutOff).toList());
        assertEquals(List.of(now.minusSeconds(30)), cats.stream().map(Revocation::getCutOff).toList());
        assertEquals(2, find(new RevocationFilter(RevocationType.USER_CUT_OFF)).size());
        // A future cut-off is rejected when revokeAllBefore is called: the Mono is never
        // subscribed here.
        assertThrows(IllegalArgumentException.class, () -> revocationService.revokeAllBefore(now.plusSeconds(60)));
    }

    @Test
    void cleanupRemovesEndedSingleRevocationsAndKeepsCutOffs() {
        // 'ended' carries an instant 5 seconds in the past and 'live' one 10 minutes ahead;
        // cleanup removes only the first.
        revocationService.create(new Revocation("ann", "ended", now.minusSeconds(5))).block();
        revocationService.create(new Revocation("ann", "live", now.plusSeconds(600))).block();
        revocationService.revokeAllBefore(now.minusSeconds(60)).block();

        revocationService.cleanup().block();
        assertTrue(find(new RevocationFilter("ended")).isEmpty());
        assertEquals(1, find(new RevocationFilter("live")).size());
        assertEquals(1, find(new RevocationFilter(RevocationType.GLOBAL_CUT_OFF)).size());
    }

    @Test
    void baseRevocationServiceRevokesListedTokensAndThoseIssuedBeforeTheCutOff() {
        InMemoryStore<String, String, Object> revocationList = new InMemoryStore<>();
        // The same in-memory key/value list is passed as both constructor arguments.
        BaseRevocationService service = new BaseRevocationService(revocationList, revocationList);
        AccessToken listed = token("b1", "ann", 60);
        AccessToken old = token("b2", "ann", 60);
        AccessToken fresh = token("b3", "ann", 10);

        assertTrue(service.revoke(listed).block());
        assertTrue(service.isRevoked(listed).block());
        assertFalse(service.isRevoked(old).block());
        service.revokeAllBefore(now.minusSeconds(30)).block();
        assertTrue(service.isRevoked(old).block());
        assertFalse(service.isRevoked(fresh).block());
        // Unlike RevocationService, which throws IllegalArgumentException, this service throws
        // IllegalStateException for a future cut-off, again at call time.
        assertThrows(IllegalStateException.class, () -> service.revokeAllBefore(now.plusSeconds(60)));
        // A blank token id is rejected when revoke is called, before any subscription.
        assertThrows(IllegalArgumentException.class, () -> service.revoke(token(" ", "ann", 0)));
    }
}
