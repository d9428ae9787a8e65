/*
 * Keeps token revocations in a plain string key-value store, with each revoked token id stored as
 * its own key and one reserved key holding a global cut-off instant as ISO text. isRevoked first
 * looks up the token id and falls back to the cut-off check only when the id is absent, so both
 * kinds of entry share one store.
 */
package inc.yukawa.chain.security.service;

import inc.yukawa.chain.base.mono.dao.MonoLoadDao;
import inc.yukawa.chain.base.mono.dao.MonoWriteDao;
import inc.yukawa.chain.security.domain.AccessToken;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

import reactor.core.publisher.Mono;

public class BaseRevocationService implements RevocationAspect {
    private static final Logger log = LoggerFactory.getLogger(BaseRevocationService.class);

    protected final MonoWriteDao<String, String> writeDao;
    protected final MonoLoadDao<String,String> readDao;

    public BaseRevocationService(MonoWriteDao<String, String> writeDao, MonoLoadDao<String, String> readDao) {
        this.writeDao = writeDao;
        this.readDao = readDao;
    }

    public Mono<Boolean> revoke(AccessToken token) {
        log.debug("Revoking token: {}", token.getId());
        Assert.hasText(token.getId(),"blank id");
        // The stored value is the id itself, and isRevoked only tests whether the key is present.
        return writeDao.put(token.getId(),token.getId()).thenReturn(true);
    }

    public Mono<Boolean> isRevoked(AccessToken token) {
        return readDao
                .load(token.getId())
                .map(t -> true) // Listed in the revocation list
                .switchIfEmpty(beforeCutOffTime(token.getIssuedAt())); // Else revoked if issued before the cut-off
    }

    public Mono<Void> revokeAllBefore(Instant cutOff) {
        Assert.state(cutOff.isBefore(Instant.now()),"cutOff in future");
        // One key holds the cut-off, so this overwrites any earlier one; beforeCutOffTime reads
        // the text back with Instant.parse.
        return writeDao.put("security-revoke-all-tokens", DateTimeFormatter.ISO_INSTANT.format(cutOff))
                .then();
    }

    public Mono<Void> revokeAllBefore(String username, Instant cutOff) {
        throw new UnsupportedOperationException("not implemented");
    }

    @Override
    public Mono<Void> cleanup()
    {
        return Mono.empty();
    }

    /**
     * Yields true only when a cut-off is stored, lies in the past, and is later than issuedAt; for
     * example, a cut-off of 12:00 and an issuedAt of 11:00 give true, while a null issuedAt or no
     * stored key give false.
     */
    private Mono<Boolean> beforeCutOffTime(Date issuedAt) {
        return readDao
                .load("security-revoke-all-tokens")
                .map(Instant::parse)
                .filter(i -> i.isBefore(Instant.now()))
                .map(i -> (issuedAt != null && i.isAfter(issuedAt.toInstant())))
                .defaultIfEmpty(false);
    }
}
