package inc.yukawa.chain.security.domain;

public enum RevocationType {
    /** Every token issued before the cut-off is revoked. */
    GLOBAL_CUT_OFF,
    /** Every token of one user issued before the cut-off is revoked. */
    USER_CUT_OFF,
    /** One token is revoked, until its refresh token would have expired. */
    USER_SINGLE
}
