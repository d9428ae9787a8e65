package inc.yukawa.chain.base.core.domain.result;

import java.util.List;

/**
 * Stand-in for the framework's QueryResult: the items a query matched, and their count.
 */
public class QueryResult<T> {

    private final List<T> items;
    private final long count;

    public QueryResult(List<T> items, long count) {
        this.items = items;
        this.count = count;
    }

    public List<T> getItems() {
        return items;
    }

    public long getCount() {
        return count;
    }
}
