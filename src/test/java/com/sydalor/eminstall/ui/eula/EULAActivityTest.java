/*
 * Robolectric tests of the EULA screen against the test server. Accepting opens the main screen
 * and is remembered, and declining logs out without a message. A rejected token, a server error or
 * a lost connection each send the user to login. Each test starts from a fresh application and
 * ServiceHost state and signs in first. Started activities are read from the Robolectric shadow,
 * which queues them so that each read takes the next one.
 */
package com.sydalor.eminstall.ui.eula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.sydalor.eminstall.EIApplication;
import com.sydalor.eminstall.MainActivity;
import com.sydalor.eminstall.R;
import com.sydalor.eminstall.TestHost;
import com.sydalor.eminstall.reactnativebridge.RNLoginActivity;
import com.sydalor.eminstall.service.ServiceHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EULAActivityTest {
    private EIApplication app;

    @Before
    public void setUp() {
        app = TestHost.prepare();
        ServiceHost.reset();
    }

    /**
     * Idles until some activity start is queued, then takes it off the queue, so calls made in
     * turn return successive starts.
     */
    private static Intent awaitNext(EULAActivity activity) {
        TestHost.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Opens the EULA screen and lets its web view finish the page the server names. */
    private EULAActivity showEula() {
        EULAActivity activity = TestHost.start(EULAActivity.class);
        WebView webView = activity.findViewById(R.id.webView);
        TestHost.idleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        assertEquals(TestHost.server().baseUrl() + "eulas/emcbinstall", shadowOf(webView).getLastLoadedUrl());
        // Robolectric's WebView loads nothing and calls no client callbacks, so the test reports
        // the finished page itself; the content is checked visible only after this.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        return activity;
    }

    @Test
    public void acceptingTheEulaOpensMain() {
        TestHost.signIn(TestHost.INSTALLER);
        EULAActivity activity = showEula();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loadedContent).getVisibility());

        activity.findViewById(R.id.acceptButton).performClick();
        assertEquals(MainActivity.class.getName(), awaitNext(activity).getComponent().getClassName());

        // Opening the screen again after accepting goes straight to main, so the acceptance is
        // kept.
        EULAActivity again = TestHost.start(EULAActivity.class);
        assertEquals(MainActivity.class.getName(), awaitNext(again).getComponent().getClassName());
    }

    @Test
    public void decliningLogsOut() {
        TestHost.signIn(TestHost.INSTALLER);
        EULAActivity activity = showEula();
        activity.findViewById(R.id.declineButton).performClick();

        // The start is read without idling, so the login start happens inside the click itself.
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(RNLoginActivity.class.getName(), login.getComponent().getClassName());
        assertNull(login.getStringExtra("msg"));
        assertNull(app.loginStore.getAccessToken());
    }

    @Test
    public void aRejectedTokenLogsOutAfterTheRefreshFails() {
        TestHost.server().expireToken(TestHost.signIn(TestHost.INSTALLER), true);
        EULAActivity activity = TestHost.start(EULAActivity.class);
        ServiceHost.runRefresher();

        // The authenticator's failed refresh forces login, and the screen itself sends the user there.
        java.util.Set<String> messages = new java.util.HashSet<>();
        for (int i = 0; i < 2; i++) {
            Intent login = awaitNext(activity);
            assertEquals(RNLoginActivity.class.getName(), login.getComponent().getClassName());
            messages.add(login.getStringExtra("msg"));
        }
        // Comparing sets ignores which start comes first: one start carries the please_login_again
        // text and the other carries no message. Two equal messages would make a one-element set
        // and fail.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(app.getString(R.string.please_login_again), null)), messages);
        assertTrue(activity.isFinishing());
        assertNull(app.loginStore.getAccessToken());
    }

    @Test
    public void otherErrorsAndTransportFailuresLogOutWithAMessage() {
        TestHost.signIn(TestHost.SOLO);
        TestHost.server().setMaintenance(true);
        Intent login = awaitNext(TestHost.start(EULAActivity.class));
        // The maintenance case is checked by prefix only, while the stopped server below must give
        // exactly the bare sentence.
        assertTrue(login.getStringExtra("msg").startsWith("An issue occurred when retrieving the EULA. Please login again"));

        TestHost.server().setMaintenance(false);
        // Signs in again, since the first case ended at the login screen.
        TestHost.signIn(TestHost.SOLO);
        TestHost.stopServer();
        login = awaitNext(TestHost.start(EULAActivity.class));
        assertEquals("An issue occurred when retrieving the EULA", login.getStringExtra("msg"));
    }
}
