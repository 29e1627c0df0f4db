/*
 * Drives the tutorial from picking a loadcenter to the flashing screen and on to the completion
 * screen. It also holds helpers the other test classes reuse, called in order: tutorial() builds
 * the launch intent, chooseLoadcenter() gets the commissioning data, acceptSeizureWarning() lets
 * flashing start, and awaitBlinkup() takes the started flashing intent. BlinkupHost then plays
 * that intent and StageTest.payloadOf decodes it. The two tests check the payload for an advanced
 * Wi-Fi run and for an Ethernet run, and what survives logout.
 */
package com.drarevel.blinkup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.sydalor.eminstall.EIApplication;
import com.sydalor.eminstall.R;
import com.sydalor.eminstall.TestHost;
import com.sydalor.eminstall.model.AppState;
import com.sydalor.eminstall.model.CommissioningData;
import com.sydalor.eminstall.service.FetchEnrollService;
import com.sydalor.eminstall.service.ServiceHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {
    private EIApplication app;

    @Before
    public void setUp() {
        app = TestHost.prepare();
        FetchEnrollService.clearAllQueues();
        TestHost.signIn(TestHost.INSTALLER);
    }

    /**
     * position is the page the tutorial opens on; advancedSettings is true for the runs that fill
     * in static IP and proxy settings.
     */
    static Intent tutorial(EIApplication app, boolean advanced, int position) {
        return new Intent(app, TutorialActivity.class).putExtra("mode", TutorialActivity.Mode.WIRELESS)
                .putExtra("advancedSettings", advanced).putExtra("legacyMode", false).putExtra("position", position);
    }

    static void setText(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Picks the organization and a loadcenter on the first two pages, fetching commissioning data. */
    static void chooseLoadcenter(EIApplication app, TutorialActivity activity) {
        Button next = activity.findViewById(R.id.next_button);
        ListView organizations = activity.findViewById(R.id.organization_list);
        // The organization list fills asynchronously, so the looper is stepped until its adapter
        // is set; the test server offers two organizations.
        TestHost.idleUntil(() -> organizations.getAdapter() != null);
        assertEquals(2, organizations.getAdapter().getCount());
        assertEquals("Bright Spark Electric", organizations.getAdapter().getItem(0));
        organizations.performItemClick(null, 0, 0);
        assertTrue(next.isEnabled());
        next.performClick();

        ListView locations = activity.findViewById(R.id.location_list);
        // Four locations are listed, and next stays off until one is picked.
        TestHost.idleUntil(() -> locations.getAdapter().getCount() == 4);
        assertFalse(next.isEnabled());
        // Row 1 is the loadcenter whose path the later summaries show.
        locations.performItemClick(null, 1, 1);
        assertTrue(next.isEnabled());
        next.performClick();
        // The last tap starts the commissioning fetch; running it here delivers the data the
        // flashing screen waits for.
        ServiceHost.runStartedFetch();
    }

    /** Every page holds a summary view; only the last page shows it. */
    static String visibleSummary(Activity activity) {
        android.view.ViewGroup pager = activity.findViewById(R.id.viewpager);
        // Returns null if no page shows its summary.
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView summary = pager.getChildAt(i).findViewById(R.id.summary);
            if (summary.getVisibility() == android.view.View.VISIBLE) {
                return summary.getText().toString();
            }
        }
        return null;
    }

    /** The flashing screen starts once the commissioning data has arrived. */
    static ShadowActivity.IntentForResult awaitBlinkup(Activity activity) {
        // Peeking first means the wait does not consume the entry; get then removes it for the
        // caller.
        TestHost.idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    static void acceptSeizureWarning() {
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aConnectRunFlashesTheSettingsAndOpensTheCompletionScreen() throws Exception {
        TutorialActivity activity = TestHost.launch(TutorialActivity.class, tutorial(app, true, 0)).get();
        Button next = activity.findViewById(R.id.next_button);
        chooseLoadcenter(app, activity);

        // Next stays off until both SSID and password are filled.
        assertFalse(next.isEnabled());
        setText(activity, R.id.ssid, "HomeNet");
        setText(activity, R.id.password, "secret");
        assertTrue(next.isEnabled());
        next.performClick();

        ((CompoundButton) activity.findViewById(R.id.assign_static_ip)).setChecked(true);
        // Checking static IP disables next until address, netmask, gateway and dns1 are all set.
        assertFalse(next.isEnabled());
        setText(activity, R.id.ip_address, "192.168.1.20");
        setText(activity, R.id.netmask, "255.255.255.0");
        setText(activity, R.id.gateway, "192.168.1.1");
        setText(activity, R.id.dns1, "192.168.1.1");
        assertTrue(next.isEnabled());
        next.performClick();

        ((CompoundButton) activity.findViewById(R.id.use_proxy)).setChecked(true);
        setText(activity, R.id.server, "proxy.lan");
        setText(activity, R.id.port, "3128");
        // These two taps reach the last page, where next becomes the start button.
        next.performClick();
        next.performClick();

        assertEquals("Bright Spark Electric\nBright Spark Main Site > 12 Oak Street > Garage Loadcenter", visibleSummary(activity));
        assertEquals(app.getString(R.string.start_blinkup), next.getText().toString());
        next.performClick();
        acceptSeizureWarning();

        ShadowActivity.IntentForResult blinkup = awaitBlinkup(activity);
        String token = TestHost.server().latestEnrollToken();
        // The decoded payload lists every setting entered, in the stage's fixed order, with the
        // token the server issued last.
        assertEquals("mode=wifi\ntoken=" + token + "\nplan=plan-org-1\nssid=HomeNet\npassword=secret\n"
                        + "ip=192.168.1.20\nnetmask=255.255.255.0\ngateway=192.168.1.1\ndns1=192.168.1.1\n"
                        + "proxy=proxy.lan\nproxyPort=3128\n",
                StageTest.payloadOf(BlinkupHost.play(blinkup.intent)));

        // Feeding RESULT_OK back makes the tutorial start the completion screen with the same data
        // and then finish.
        shadowOf(activity).receiveResult(blinkup.intent, Activity.RESULT_OK, null);
        Intent complete = shadowOf(activity).getNextStartedActivity();
        assertEquals(BlinkupCompleteActivity.class.getName(), complete.getComponent().getClassName());
        CommissioningData data = (CommissioningData) complete.getSerializableExtra("com.sydalor.corp.enroll.success.extras.commissioningData");
        assertEquals(token, data.getEnrollToken());
        assertEquals("loc-104", complete.getStringExtra("parentLocationId"));
        assertTrue(activity.isFinishing());
        // Accepting the warning is remembered in the app state.
        assertTrue(AppState.understandsBlinkUpWarning());
        // What the launch config keeps (the completion screen, with the network settings) goes on logout.
        app.logout();
        assertNull(CloudLaunchConfig.getInstance().defaultIntent);

        // The static IP and proxy overrides come back on the next advanced tutorial.
        TutorialActivity again = TestHost.launch(TutorialActivity.class, tutorial(app, true, 3)).get();
        // Opening at page 3, the static IP page, shows the saved values; one tap on next then
        // shows the saved proxy.
        assertTrue(((CompoundButton) again.findViewById(R.id.assign_static_ip)).isChecked());
        assertEquals("192.168.1.20", ((TextView) again.findViewById(R.id.ip_address)).getText().toString());
        again.findViewById(R.id.next_button).performClick();
        assertEquals("proxy.lan", ((TextView) again.findViewById(R.id.server)).getText().toString());
        assertEquals("3128", ((TextView) again.findViewById(R.id.port)).getText().toString());
    }

    @Test
    public void anEthernetRunFlashesTheTokenWithoutWifiSettings() throws Exception {
        // Ethernet mode replaces the wireless mode extra.
        Intent ethernet = tutorial(app, false, 0).putExtra("mode", TutorialActivity.Mode.ETHERNET);
        TutorialActivity activity = TestHost.launch(TutorialActivity.class, ethernet).get();
        Button next = activity.findViewById(R.id.next_button);
        chooseLoadcenter(app, activity);
        next.performClick();
        next.performClick();
        next.performClick();
        acceptSeizureWarning();

        String payload = StageTest.payloadOf(BlinkupHost.play(awaitBlinkup(activity).intent));
        // Ethernet still flashes mode=wifi, but it carries only the token and plan, with no SSID.
        assertEquals("mode=wifi\ntoken=" + TestHost.server().latestEnrollToken() + "\nplan=plan-org-1\n", payload);
    }
}
