package inc.yukawa.chain.base.core.filter;

/**
 * Stand-in for the framework's Pager: how many results a query may return.
 */
public class Pager {

    private final int size;

    public Pager(int size) {
        this.size = size;
    }
}
