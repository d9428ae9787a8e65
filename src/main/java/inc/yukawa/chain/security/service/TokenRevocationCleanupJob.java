/*
 * Runs the revocation store's cleanup on a cron schedule, by default 05:10:30 daily, set through
 * chain.security.revocation.cleanup.cron.
 */
package inc.yukawa.chain.security.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;

import reactor.core.scheduler.Schedulers;

public class TokenRevocationCleanupJob {
    private static final Logger LOG = LoggerFactory.getLogger(TokenRevocationCleanupJob.class);
    private final RevocationAspect revocationAspect;

    public TokenRevocationCleanupJob(RevocationAspect revocationAspect) {
        this.revocationAspect = revocationAspect;
    }

    @Scheduled(cron = "${chain.security.revocation.cleanup.cron:30 10 5 * * ?}")
    public void revocationCleanup() {
        LOG.info("RevocationCleanupJob triggered");
        // Subscribes without waiting: the scheduled method returns at once and cleanup errors are
        // not seen here.
        revocationAspect.cleanup().subscribeOn(Schedulers.boundedElastic()).subscribe();
    }
}
