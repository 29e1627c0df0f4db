/*
 * Checks MainActivity's routing and controls against a signed-in session. A logged-out start goes
 * to RNLoginActivity, and a signed-in start enqueues the refresh-timer job. The connect and
 * disconnect buttons start activities for a result, while logout, back and the version prompt each
 * lead where a user expects. setUp resets ServiceHost before each test, and loggedOutGoesToLogin
 * relies on that reset when it asserts that no refresh job is enqueued. TestHost.signIn stores the
 * tokens in app.loginStore, and clearing that store makes a resumed MainActivity send the user
 * back to login.
 */
package com.sydalor.eminstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.navigation.NavigationView;
import com.sydalor.eminstall.activity.ConnectActivity;
import com.sydalor.eminstall.activity.DisconnectActivity;
import com.sydalor.eminstall.reactnativebridge.RNLoginActivity;
import com.sydalor.eminstall.service.RefreshTimerService;
import com.sydalor.eminstall.service.ServiceHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private EIApplication app;

    @Before
    public void setUp() {
        app = TestHost.prepare();
        ServiceHost.reset();
    }

    /**
     * Returns the class name of the next started activity, or null when there is none. Each call
     * takes one entry off the shadow's queue of started intents, so a second call sees the next
     * launch.
     */
    private static String nextActivity(android.app.Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Built with Robolectric.buildActivity and only create(), so the redirect and the finish must
     * already happen in onCreate.
     */
    @Test
    public void loggedOutGoesToLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(RNLoginActivity.class.getName(), nextActivity(main));
        assertTrue(main.isFinishing());
        assertFalse(ServiceHost.isEnqueued(RefreshTimerService.class, ServiceHost.REFRESH_TIMER_JOB));
    }

    @Test
    public void buttonsOpenConnectAndDisconnectAndWaitForTheirResult() {
        TestHost.signIn(TestHost.INSTALLER);
        // parentLocationId is expected to pass through to ConnectActivity's intent unchanged.
        Intent launch = new Intent(app, MainActivity.class).putExtra("parentLocationId", "loc-104");
        ActivityController<MainActivity> controller = TestHost.launch(MainActivity.class, launch);
        MainActivity main = controller.get();
        assertTrue(ServiceHost.isEnqueued(RefreshTimerService.class, ServiceHost.REFRESH_TIMER_JOB));

        main.findViewById(R.id.configure_button).performClick();
        Intent connect = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ConnectActivity.class.getName(), connect.getComponent().getClassName());
        assertEquals("loc-104", connect.getStringExtra("parentLocationId"));
        // Both buttons stay disabled while the launched activity's result is pending.
        assertFalse(main.findViewById(R.id.configure_button).isEnabled());
        assertFalse(main.findViewById(R.id.disconnect_button).isEnabled());

        // A cancelled result with no data intent is enough to enable the buttons again.
        shadowOf(main).receiveResult(connect, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(main.findViewById(R.id.disconnect_button).isEnabled());
        main.findViewById(R.id.disconnect_button).performClick();
        assertEquals(DisconnectActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void logoutItemAndALostTokenBothLogOut() {
        TestHost.signIn(TestHost.INSTALLER);
        MainActivity main = TestHost.start(MainActivity.class);
        NavigationView navigation = main.findViewById(R.id.navigation_view);
        // performIdentifierAction runs the logout item as a tap on it would.
        navigation.getMenu().performIdentifierAction(R.id.action_logout, 0);
        assertNull(app.loginStore.getAccessToken());
        assertEquals(RNLoginActivity.class.getName(), nextActivity(main));

        TestHost.signIn(TestHost.INSTALLER);
        // Launched with a null intent through TestHost.launch so that the controller stays at hand
        // for pause and resume.
        ActivityController<MainActivity> controller = TestHost.launch(MainActivity.class, null);
        // The store is cleared behind a running activity, and the following pause and resume is
        // what must notice the missing token.
        app.loginStore.clear();
        controller.pause().resume();
        assertEquals(RNLoginActivity.class.getName(), nextActivity(controller.get()));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void backOnlyClosesTheDrawer() {
        TestHost.signIn(TestHost.INSTALLER);
        MainActivity main = TestHost.start(MainActivity.class);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START, false);

        main.onBackPressed();
        // Robolectric draws no frames, so the close animation is stepped as frames would step it.
        for (int frame = 0; frame < 120; frame++) {
            // 120 steps of 16 ms give about 1.9 s of looper time. computeScroll advances the
            // drawer's scroller once per step, and the test expects the drawer to be closed by the
            // end.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        // Back is used up by closing the drawer, so the activity is not finishing.
        assertFalse(main.isFinishing());
    }

    @Test
    public void versionCheckPromptOpensTheStore() {
        TestHost.signIn(TestHost.INSTALLER);
        Intent launch = new Intent(app, MainActivity.class).putExtra("versionCheckDialog", "A new version is available.");
        MainActivity main = TestHost.launch(MainActivity.class, launch).get();
        // If the prompt was not shown, findFragmentByTag returns null and the test fails at
        // getDialog.
        DialogFragment prompt = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("versionCheck");
        Dialog dialog = prompt.getDialog();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the button, so the fragment removal is applied before the tag
        // lookup.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("versionCheck"));

        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store URI is compared whole, including the package id.
        assertEquals(Uri.parse("market://details?id=com.sydalor.drarevel"), store.getData());
    }
}
