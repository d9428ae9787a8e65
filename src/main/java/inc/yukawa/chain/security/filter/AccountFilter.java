package inc.yukawa.chain.security.filter;

import inc.yukawa.chain.security.domain.Account;

/**
 * Selects accounts. It holds no criterion yet, so it matches every account.
 */
public class AccountFilter {

    public boolean matches(Account account) {
        return true;
    }
}
