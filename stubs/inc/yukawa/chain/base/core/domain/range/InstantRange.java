package inc.yukawa.chain.base.core.domain.range;

import java.time.Instant;

/**
 * Stand-in for the framework's InstantRange: a span of time whose null end is open.
 */
public class InstantRange {

    private final Instant from;
    private final Instant to;

    public InstantRange(Instant from, Instant to) {
        this.from = from;
        this.to = to;
    }

    public Instant getFrom() {
        return from;
    }

    public Instant getTo() {
        return to;
    }
}
