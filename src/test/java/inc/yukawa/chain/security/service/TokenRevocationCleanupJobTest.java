/*
 * Schedules the revocation cleanup every second through its cron property. It then checks that a
 * scheduled run, not a direct call to cleanup, removes a single revocation whose instant lies 5
 * seconds in the past.
 */
package inc.yukawa.chain.security.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import inc.yukawa.chain.security.domain.Revocation;
import inc.yukawa.chain.security.domain.RevocationFilter;

import java.time.Instant;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.TestPropertySource;

@TestPropertySource(properties = "chain.security.revocation.cleanup.cron=* * * * * *")
class TokenRevocationCleanupJobTest extends ExampleContextTest {

    @Autowired
    RevocationService revocationService;

    private long count(String tokenId) {
        return revocationService.find(new RevocationFilter(tokenId)).count().block();
    }

    @Test
    void theScheduledCleanupRemovesAnEndedSingleRevocation() throws InterruptedException {
        revocationService.create(new Revocation("ann", "ended", Instant.now().minusSeconds(5))).block();

        // Polls at most 30 times, 100 ms apart, which gives the every-second job about three
        // seconds to run.
        for (int i = 0; i < 30 && count("ended") > 0; i++)
            Thread.sleep(100);
        assertEquals(0, count("ended"));
    }
}
