/*
 * Mutable holder for one session token string, which is null until set and replaced by each set.
 */
package mobi.calrono.app.sso;

public final class SsoSessionHolder {
    private String sessionToken;

    public final String getSessionToken() {
        return sessionToken;
    }
    public final void setSessionToken(String token) {
        this.sessionToken = token;
    }

}
