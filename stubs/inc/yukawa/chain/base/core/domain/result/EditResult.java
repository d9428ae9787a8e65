package inc.yukawa.chain.base.core.domain.result;

/**
 * Stand-in for the framework's EditResult: what a store edit did, to which type and key.
 */
public class EditResult {

    private final String op;
    private final Class<?> type;
    private final Object key;

    public EditResult(String op, Class<?> type, Object key) {
        this.op = op;
        this.type = type;
        this.key = key;
    }

    public Object getKey() {
        return key;
    }
}
