/*
 * Keeps the login session in a private SharedPreferences file named "preferences". saveTokens and
 * saveUser write the access token, its expiry, the refresh window bounds, the user id and the
 * email, and the getters read them back. isAuthenticated and isSignedIn treat a stored token as
 * valid until its expiry or while the refresh window is open. clear removes the session values but
 * keeps the email while the stored remember-me flag is true. Every write goes through apply, which
 * queues the disk write instead of committing it synchronously.
 */
package com.sydalor.eminstall.ui.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Date;

public final class PreferencesSessionStore implements SessionStore {
    private static final String EMAIL = "eimpapp:email";
    private static final String REMEMBER_ME = "eimpapp:rememberMe";

    private static final String ACCESS_TOKEN = "eimpapp:accessToken";
    private static final String ACCESS_TOKEN_EXPIRY_DATE = "eimpapp:accessTokenExpiryDate";
    private static final String REFRESH_WINDOW_STARTS_AT = "eimpapp:refreshWindowStartsAt";
    private static final String REFRESH_WINDOW_ENDS_AT = "eimpapp:refreshWindowEndsAt";
    private static final String USER_ID = "eimpapp:userid";

    private final SharedPreferences prefs;

    private boolean dirty;

    public PreferencesSessionStore(Context context) {
        prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    /**
     * Determine whether there is no access token cached.
     *
     * @return true if there is no access token
     */
    private boolean hasNoAccessToken() {
        return getAccessToken() == null;
    }

    @Override
    public boolean isAuthenticated() {
        if (hasNoAccessToken()) {
            return false;
        }
        //  Valid while the token has not expired or a refresh is still possible.
        return (new Date().compareTo(getAccessTokenExpiryDate()) < 0) || isRefreshWindowOpen();
    }

    @Override
    public boolean isRefreshWindowOpen() {
        //  If no token saved, don't bother with anything else.
        if(hasNoAccessToken()) {
            return false;
        }

        //  Get starting and ending dates of refresh window.
        Date now = new Date();
        Date refreshStartsAt = getRefreshWindowStartsAt();
        Date refreshEndsAt = getRefreshWindowEndsAt();

        //  Check if now is in refresh window.
        return ((refreshStartsAt != null) && (refreshEndsAt != null) &&
                (refreshStartsAt.compareTo(now) < 0) && (refreshEndsAt.compareTo(now) > 0));

    }

    @Override
    public void clear() {

        Log.i("EMCBInstall", "Clearing Shared Preferences");

        dirty = false;

        SharedPreferences.Editor editor = prefs.edit();

        // The remember-me flag is read before any removal and is itself never removed, so a
        // remembered email survives clearing.
        if (!isRememberMe()) {
            editor.remove(EMAIL);
        }
        editor.remove(ACCESS_TOKEN);
        editor.remove(ACCESS_TOKEN_EXPIRY_DATE);
        editor.remove(REFRESH_WINDOW_STARTS_AT);
        editor.remove(REFRESH_WINDOW_ENDS_AT);
        editor.remove(USER_ID);
        editor.apply();
    }

    @Override
    public boolean isRememberMe() {
        return prefs.getBoolean(REMEMBER_ME, false);
    }

    @Override
    public void setRememberMe(boolean rememberMe) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(REMEMBER_ME, rememberMe);
        editor.apply();
    }

    @Override
    public void saveTokens(String accessToken, Date accessTokenExpiryDate,
                           Date refreshWindowStartsAt, Date refreshWindowEndsAt) {
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(ACCESS_TOKEN, accessToken);
        // Dates are stored as epoch milliseconds, and each date passed in must be non-null because
        // getTime is called on it.
        editor.putLong(ACCESS_TOKEN_EXPIRY_DATE, accessTokenExpiryDate.getTime());
        editor.putLong(REFRESH_WINDOW_STARTS_AT, refreshWindowStartsAt.getTime());
        editor.putLong(REFRESH_WINDOW_ENDS_AT, refreshWindowEndsAt.getTime());
        editor.apply();
    }

    @Override
    public void saveUser(String userId, String email) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(USER_ID, userId);
        editor.putString(EMAIL, email);
        editor.apply();
    }

    @Override
    public String getAccessToken() {
        return prefs.getString(ACCESS_TOKEN, null);
    }

    @Override
    public Date getAccessTokenExpiryDate() {
        // Long.MIN_VALUE is the default for an absent key and is turned into null. The two
        // refresh-window getters below follow the same rule.
        long date = prefs.getLong(ACCESS_TOKEN_EXPIRY_DATE, Long.MIN_VALUE);
        return date == Long.MIN_VALUE ? null : new Date(date);
    }

    public Date getRefreshWindowEndsAt() {
        long date = prefs.getLong(REFRESH_WINDOW_ENDS_AT, Long.MIN_VALUE);
        return date == Long.MIN_VALUE ? null : new Date(date);
    }

    public Date getRefreshWindowStartsAt() {
        long date = prefs.getLong(REFRESH_WINDOW_STARTS_AT, Long.MIN_VALUE);
        return date == Long.MIN_VALUE ? null : new Date(date);
    }

    @Override
    public String getEmail() {
        return prefs.getString(EMAIL, null);
    }

    @Override
    public String getUserId() {
        return prefs.getString(USER_ID, null);
    }

    @Override
    public boolean isSignedIn() {
        // Gives the same result as isAuthenticated, including the case where only the refresh
        // window is open.
        return isAuthenticated();
    }
}
