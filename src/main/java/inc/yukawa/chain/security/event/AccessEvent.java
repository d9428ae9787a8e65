package inc.yukawa.chain.security.event;

import inc.yukawa.chain.security.domain.AccessToken;

/**
 * An authentication event, such as auth:authenticated, with the token it issued if any.
 */
public class AccessEvent {

    private final String event;
    private final AccessToken token;

    public AccessEvent(String event, AccessToken token) {
        this.event = event;
        this.token = token;
    }

    public String getEvent() {
        return event;
    }

    public AccessToken getToken() {
        return token;
    }
}
