/*
 * Tests the login screen through its LoginManager native module, calling it the way the React
 * JavaScript would. loginManager digs the module out of the activity's React root. resolve turns
 * the asynchronous initiateSecurity callback into a plain map of auth data. The tests cover a full
 * sign-in that reaches the main screen, dates that cannot be parsed, a notice passed in the launch
 * Intent, and a redirect when a session already exists.
 */
package com.sydalor.eminstall.reactnativebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Promise;
import com.google.gson.JsonObject;
import com.sydalor.eminstall.EIApplication;
import com.sydalor.eminstall.MainActivity;
import com.sydalor.eminstall.R;
import com.sydalor.eminstall.TestHost;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RNLoginActivityTest {
    private EIApplication app;

    @Before
    public void setUp() {
        app = TestHost.prepare();
    }

    /** The LoginManager module as the login screen's JavaScript reaches it. */
    static LoginManagerModule loginManager(Activity activity) {
        // The React root is the content view's first child. The module comes from the current
        // React context, so the activity must already have started.
        ViewGroup content = activity.findViewById(android.R.id.content);
        ReactRootView root = (ReactRootView) content.getChildAt(0);
        return root.getReactInstanceManager().getCurrentReactContext().getNativeModule(LoginManagerModule.class);
    }

    /**
     * A rejection throws so the test fails. The map is read right after initiateSecurity returns,
     * so it is filled only if the promise resolves within that call.
     */
    static Map<String, Object> resolve(LoginManagerModule module) throws Exception {
        Map<String, Object> result = new HashMap<>();
        module.initiateSecurity(new Promise() {
            @Override public void resolve(Object value) { result.putAll(((com.facebook.react.bridge.WritableMap) value).toHashMap()); }
            @Override public void reject(String code, String message) { throw new AssertionError(message); }
        });
        return result;
    }

    @Test
    public void signInThroughTheModuleReachesMainWithTheEmailInTheDrawer() throws Exception {
        RNLoginActivity login = TestHost.start(RNLoginActivity.class);
        LoginManagerModule module = loginManager(login);
        // Before sign-in, the auth data reports not authenticated and the module reports "No
        // Token".
        assertEquals(false, resolve(module).get("authenticated"));
        assertEquals("No Token", module.getAccessToken());

        JsonObject session = TestHost.signInAsJs(TestHost.INSTALLER);
        // A real session from the test server is passed to the module field by field, as the
        // JavaScript would pass it after signing in.
        module.onUserAuthenticated(TestHost.INSTALLER, session.get("id").getAsString(), true,
                session.get("token").getAsString(), session.get("expiresAt").getAsString(),
                session.get("refreshWindowStartsAt").getAsString(), session.get("refreshWindowEndsAt").getAsString());

        // Authentication starts MainActivity and finishes the login screen. The module now returns
        // the session token, and initiateSecurity reports the email and the remember-me choice.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertEquals(session.get("token").getAsString(), module.getAccessToken());
        Map<String, Object> authData = resolve(module);
        assertEquals(true, authData.get("authenticated"));
        assertEquals(TestHost.INSTALLER, authData.get("email"));
        assertEquals(true, authData.get("rememberMe"));

        // Launching Main with that exact Intent shows the signed-in email in the drawer header.
        MainActivity main = TestHost.launch(MainActivity.class, next).get();
        TextView username = main.findViewById(R.id.navigation_view).findViewById(R.id.username);
        assertEquals("Signed in as " + TestHost.INSTALLER, username.getText().toString());
    }

    @Test
    public void unparsableDatesStoreNothingButStillOpenMain() {
        RNLoginActivity login = TestHost.start(RNLoginActivity.class);
        // None of the date strings parse, so no token is stored, yet the screen still moves on to
        // MainActivity.
        loginManager(login).onUserAuthenticated(TestHost.INSTALLER, "user-1", false, "token", "yesterday", "now", "later");
        assertNull(app.loginStore.getAccessToken());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showsTheMessageNoticeAndFinishesWhenJsAsks() {
        Intent intent = new Intent(app, RNLoginActivity.class).putExtra("msg", "Please log in again");
        // A "msg" extra in the launch Intent is shown in an alert dialog as soon as the screen
        // starts.
        RNLoginActivity login = TestHost.launch(RNLoginActivity.class, intent).get();
        assertEquals("Please log in again", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        loginManager(login).finishActivity();
        assertTrue(login.isFinishing());
    }

    @Test
    public void redirectsToMainWhenAlreadyLoggedIn() {
        // With a stored session, starting the login screen immediately opens MainActivity and
        // finishes itself.
        TestHost.signIn(TestHost.SOLO);
        RNLoginActivity login = TestHost.start(RNLoginActivity.class);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }
}
