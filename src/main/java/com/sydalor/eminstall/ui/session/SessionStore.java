/*
 * Contract for a persisted login session: tokens with their expiry and refresh window, the user id
 * and email, the remember-me flag, authentication checks and clearing.
 */
package com.sydalor.eminstall.ui.session;

import java.util.Date;

public interface SessionStore {
    String getUserId();

    boolean isRefreshWindowOpen();

    boolean isSignedIn();

    void clear();

    boolean isRememberMe();

    void saveTokens(String accessToken, Date accessTokenExpiryDate,
                    Date refreshWindowStartsAt, Date refreshWindowEndsAt);

    boolean isAuthenticated();

    Date getAccessTokenExpiryDate();

    String getEmail();

    void setRememberMe(boolean rememberMe);

    void saveUser(String userId, String email);

    String getAccessToken();
}
