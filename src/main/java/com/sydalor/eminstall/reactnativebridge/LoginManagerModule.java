package com.sydalor.eminstall.reactnativebridge;

import android.app.Activity;

import com.sydalor.eminstall.EIApplication;
import com.sydalor.eminstall.model.AuthData;
import com.sydalor.eminstall.model.AuthDataKt;
import com.sydalor.eminstall.model.CustomDateAdapter;
import com.sydalor.eminstall.navigation.Navigator;
import com.sydalor.eminstall.ui.session.SessionStore;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import com.google.gson.GsonBuilder;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native module to allow login managing capabilities in ReactNative (i.e. sign in, password change)
 */
public final class LoginManagerModule extends ReactContextBaseJavaModule {
    private final ReactApplicationContext reactContext;
    /**
     * Used only to navigate after login; the other calls use the current activity instead.
     */
    private final Activity parentActivity;
    private final SessionStore loginStore;

    public static final String TAG = "LoginManagerModule";
    public static final ModuleCompanion Companion = new ModuleCompanion(null);

    /**
     * The constructor
     * @param reactContext The React application context
     * @param parentActivity The parent Activity
     * @param loginStore The LoginStore
     */
    public LoginManagerModule(ReactApplicationContext reactContext, Activity parentActivity, SessionStore loginStore) {
        super(reactContext);
        this.reactContext = reactContext;
        this.parentActivity = parentActivity;
        this.loginStore = loginStore;
    }

    @Override
    public String getName() {
        // ReactNative callers reach this module by this name, so renaming it breaks every caller.
        return "LoginManager";
    }

    /**
     * Exposed function to get the access token
     * @return The access token
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getAccessToken() {
        // Runs synchronously on the calling bridge thread. A missing token comes back as the
        // literal string "No Token", never as null, so callers must compare against that text.
        String token = loginStore.getAccessToken();
        return token != null ? token : "No Token";
    }

    /**
     * Exposed function to finish the activity
     */
    @ReactMethod
    public void finishActivity() {
        // Uses the activity the React context currently holds, not parentActivity; does nothing
        // when none is attached.
        Activity activityCtx = getCurrentActivity();
        if (activityCtx != null) {
            activityCtx.finish();
        }
    }

    /**
     * Copies a JSON object into a WritableMap, recursing into nested objects. Booleans, ints and
     * doubles keep their type. Everything else, including arrays, longs and JSONObject.NULL, is
     * stored as its string form, so a JSON null becomes "null".
     */
    private WritableMap convertJsonToMap(JSONObject jsonObject) throws JSONException {
        WritableMap map = new WritableNativeMap();

        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = jsonObject.get(key);
            if (value instanceof JSONObject) {
                map.putMap(key, convertJsonToMap((JSONObject) value));
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                map.putInt(key, (Integer) value);
            } else if (value instanceof Double) {
                map.putDouble(key, (Double) value);
            } else {
                map.putString(key, String.valueOf(value));
            }
        }

        return map;
    }

    /**
     * Exposed function to return the initial AuthData object for ReactNative security screen
     * @param promise The promise containing the AuthData object
     * @throws JSONException If we can't deserialize the object
     */
    @ReactMethod
    public void initiateSecurity(Promise promise) throws JSONException {
        AuthData authData;
        // Signed-in users get an authenticated payload whose email is never null (empty if
        // absent). Others get an unauthenticated payload carrying the stored email, which may be
        // null.
        if (this.loginStore.isSignedIn()) {
            final String email = this.loginStore.getEmail();
            authData = AuthDataKt.authenticated(email != null ? email : "", this.loginStore.isRememberMe());
        } else {
            authData = AuthDataKt.unauthenticated(this.loginStore.getEmail());
        }

        // Goes through a JSON string so the promise resolves with a bridge map rather than the
        // AuthData object.
        String jsonAuthData = new GsonBuilder().create().toJson(authData);
        promise.resolve(convertJsonToMap(new JSONObject(jsonAuthData)));
    }

    /**
     * Exposed function to save the user data upon login
     * @param email The email
     * @param id The ID
     * @param rememberMe If we should remember the user
     * @param accessToken The access token
     * @param expirationDateStr The string representation of the expiration date
     * @param refreshStartDateStr The string representation of the refresh start date
     * @param refreshEndDateStr The string representation of the refresh end date
     */
    @ReactMethod
    public void onUserAuthenticated(final String email,
                                    final String id,
                                    final boolean rememberMe,
                                    final String accessToken,
                                    final String expirationDateStr,
                                    final String refreshStartDateStr,
                                    final String refreshEndDateStr) {
        // A null or unparsable string yields null for that date.
        Date expirationDate = this.dateFromString(expirationDateStr);
        Date refreshStartDate = this.dateFromString(refreshStartDateStr);
        Date refreshEndDate = this.dateFromString(refreshEndDateStr);

        // Tokens, user and remember-me are stored only when all three dates parse. Otherwise
        // nothing is saved, yet the main screen is still presented.
        if (expirationDate != null && refreshStartDate != null && refreshEndDate != null) {
            this.loginStore.saveTokens(accessToken, expirationDate, refreshStartDate, refreshEndDate);
            this.loginStore.saveUser(id, email);
            this.loginStore.setRememberMe(rememberMe);
        }
        Navigator.presentMain(this.parentActivity, true);
    }

    /**
     * Exposed function called after a successful password change; finishes the current activity
     * and logs out
     * @param sessionId Unused
     */
    @ReactMethod
    public void onSuccessfulChangePassword(double sessionId) {
        // Logout runs only when an activity is attached; with none, the call does nothing.
        Activity currentActivity = getCurrentActivity();
        if (currentActivity != null) {
            currentActivity.finish();
            EIApplication.Companion.getInstance().logout();
        }
    }

    /**
     * Returns null instead of throwing on any parse failure.
     */
    private Date dateFromString(String dateStr) {
        SimpleDateFormat dateFormat = CustomDateAdapter.Companion.dateFormat();
        try {
            return dateFormat.parse(dateStr);
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Holds no state; the constructor argument is ignored.
     */
    public static final class ModuleCompanion {
        private ModuleCompanion() {}

        public ModuleCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
