package inc.yukawa.chain.security.externalauth;

import inc.yukawa.chain.security.domain.Credentials;

import org.springframework.util.StringUtils;

public final class ExternalAuthUtils {

    private ExternalAuthUtils() {
    }

    /**
     * Credentials that name a provider log in through that provider.
     */
    public static boolean isExternalAuth(Credentials credentials) {
        return StringUtils.hasText(credentials.getProvider());
    }
}
