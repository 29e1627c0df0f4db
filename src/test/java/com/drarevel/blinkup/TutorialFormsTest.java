/*
 * Exercises the tutorial's form pages one at a time. It covers the WPS form in legacy mode, saved
 * networks kept in shared preferences with the password encrypted, field checks on the static IP
 * and proxy pages, the connectivity probe on the current network, and state kept across
 * recreation. The runs reuse the TutorialActivityTest helpers to pick a loadcenter and reach the
 * flashing screen. Touches are built by hand as single ACTION_UP events carrying both screen and
 * view positions, because the saved-network list tells a pick from a delete by where a row is
 * released.
 */
package com.drarevel.blinkup;

import static com.drarevel.blinkup.TutorialActivityTest.acceptSeizureWarning;
import static com.drarevel.blinkup.TutorialActivityTest.awaitBlinkup;
import static com.drarevel.blinkup.TutorialActivityTest.chooseLoadcenter;
import static com.drarevel.blinkup.TutorialActivityTest.setText;
import static com.drarevel.blinkup.TutorialActivityTest.tutorial;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.sydalor.eminstall.EIApplication;
import com.sydalor.eminstall.R;
import com.sydalor.eminstall.TestHost;
import com.sydalor.eminstall.service.FetchEnrollService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

/** The tutorial's Wi-Fi, static IP, proxy and connectivity pages. */
@RunWith(RobolectricTestRunner.class)
public class TutorialFormsTest {
    private EIApplication app;

    @Before
    public void setUp() {
        app = TestHost.prepare();
        FetchEnrollService.clearAllQueues();
        TestHost.signIn(TestHost.INSTALLER);
    }

    private static void touchUp(View view, float x) {
        // For a view that starts at the screen's edge.
        touchUp(view, x, 0);
    }

    /** A release at x in the view, which starts screenLeft pixels from the screen's edge. */
    private static void touchUp(View view, float x, float screenLeft) {
        // The event is built at the screen position, so getRawX reports screenLeft + x; shifting
        // the location back by screenLeft makes getX view-local. For screenLeft 60 and x 599, the
        // raw x is 659 and x is 599.
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, screenLeft + x, 1, 0);
        event.offsetLocation(-screenLeft, 0);
        view.dispatchTouchEvent(event);
    }

    private SharedPreferences prefs() {
        // This is the store the tutorial saves networks into, read directly to check what was
        // written.
        return app.getSharedPreferences("eimpPreferences", Context.MODE_PRIVATE);
    }

    @Test
    public void aWpsRunFlashesThePinInLegacyMode() throws Exception {
        // legacyMode true adds legacy=1 to the payload.
        TutorialActivity activity = TestHost.launch(TutorialActivity.class,
                tutorial(app, false, 0).putExtra("legacyMode", true)).get();
        Button next = activity.findViewById(R.id.next_button);
        chooseLoadcenter(app, activity);
        activity.findViewById(R.id.wps_toggle).performClick();
        // Idles a second so the toggle's delayed work has run before the forms' visibility is
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wps_form).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.wifi_form).getVisibility());
        setText(activity, R.id.wpspassword, "12345670");
        next.performClick();
        next.performClick();
        next.performClick();
        acceptSeizureWarning();

        String payload = StageTest.payloadOf(BlinkupHost.play(awaitBlinkup(activity).intent));
        // A WPS payload carries the PIN as its password and has no SSID.
        assertEquals("mode=wps\ntoken=" + TestHost.server().latestEnrollToken() + "\nplan=plan-org-1\npassword=12345670\nlegacy=1\n", payload);
    }

    @Test
    public void aRememberedNetworkIsSavedEncryptedPickedFromTheListAndDeleted() {
        TutorialActivity first = TestHost.launch(TutorialActivity.class, tutorial(app, false, 0)).get();
        chooseLoadcenter(app, first);
        // The SSID holds quotes to check that they survive both the JSON list and the preference
        // key.
        setText(first, R.id.ssid, "Home\"Net\"");
        setText(first, R.id.password, "secret");
        first.findViewById(R.id.next_button).performClick();
        // The saved list is a JSON array with the quotes escaped. The password sits under eimp:w:
        // followed by the raw SSID, and not as plain text.
        assertEquals("[\"Home\\\"Net\\\"\"]", prefs().getString("eimp:savedNetworks", null));
        assertNotEquals("secret", prefs().getString("eimp:w:Home\"Net\"", null));

        // The next tutorial starts on the saved network, its password read back through the cipher.
        TutorialActivity next = TestHost.launch(TutorialActivity.class, tutorial(app, false, 2)).get();
        TextView savedSsid = next.findViewById(R.id.saved_ssid);
        assertEquals(View.VISIBLE, next.findViewById(R.id.saved_wifi).getVisibility());
        assertEquals("Home\"Net\"", savedSsid.getText().toString());
        // The tag holds the decrypted password.
        assertEquals("secret", savedSsid.getTag());

        // Change network, then pick it again from the saved-network list, then delete it there.
        next.findViewById(R.id.change_network).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.GONE, next.findViewById(R.id.saved_wifi).getVisibility());
        TextView ssid = next.findViewById(R.id.ssid);
        for (boolean delete : new boolean[]{false, true}) {
            // A release at the field's right edge opens the saved-network dialog.
            touchUp(ssid, ssid.getRight() - 1);
            TestHost.idleUntil(() -> true);
            DialogFragment dialog = (DialogFragment) next.getSupportFragmentManager().findFragmentByTag("savedNetworks");
            ListView list = ((AlertDialog) dialog.getDialog()).getListView();
            // The row comes straight from the adapter rather than being laid out by the dialog, so
            // its 600-pixel width is set by hand.
            View row = list.getAdapter().getView(0, null, list);
            // The dialog is inset: its rows start 60 pixels from the screen's edge.
            row.layout(0, 0, 600, 96);
            // A release at 500 picks the network; at 599, the row's last pixel, it deletes it.
            touchUp(row, delete ? 599 : 500, 60);
            TestHost.idleUntil(() -> true);
        }
        // After the pick and then the delete, the picked network still shows, while both the saved
        // list entry and the stored password are gone.
        assertEquals(View.VISIBLE, next.findViewById(R.id.saved_wifi).getVisibility());
        assertEquals("Home\"Net\"", savedSsid.getText().toString());
        assertEquals("[]", prefs().getString("eimp:savedNetworks", null));
        assertNull(prefs().getString("eimp:w:Home\"Net\"", null));
    }

    @Test
    public void staticIpAndProxyFormsValidateOnFocusLossAndGateNext() {
        // An advanced run opened on page 3, the static IP page.
        TutorialActivity activity = TestHost.launch(TutorialActivity.class, tutorial(app, true, 3)).get();
        Button next = activity.findViewById(R.id.next_button);
        ((CompoundButton) activity.findViewById(R.id.assign_static_ip)).setChecked(true);
        TextView ip = activity.findViewById(R.id.ip_address);
        TextView netmask = activity.findViewById(R.id.netmask);
        setText(activity, R.id.ip_address, "192.168.1.300");
        // Errors appear only on focus loss, so the listeners are called by hand; 300 is out of
        // range for an address part.
        ip.getOnFocusChangeListener().onFocusChange(ip, false);
        netmask.getOnFocusChangeListener().onFocusChange(netmask, false);
        assertEquals("Invalid address", ip.getError().toString());
        assertEquals("Required", netmask.getError().toString());
        // dns2 was never left, so it shows no error.
        assertNull(((TextView) activity.findViewById(R.id.dns2)).getError());
        assertFalse(next.isEnabled());
        ((CompoundButton) activity.findViewById(R.id.assign_static_ip)).setChecked(false);
        // Unchecking static IP clears the errors and enables next.
        assertNull(ip.getError());
        assertTrue(next.isEnabled());
        next.performClick();

        ((CompoundButton) activity.findViewById(R.id.use_proxy)).setChecked(true);
        TextView port = activity.findViewById(R.id.port);
        TextView username = activity.findViewById(R.id.proxy_username);
        TextView password = activity.findViewById(R.id.proxy_password);
        setText(activity, R.id.server, "proxy.lan");
        // 70000 is above the largest port, 65535.
        setText(activity, R.id.port, "70000");
        port.getOnFocusChangeListener().onFocusChange(port, false);
        assertEquals("Invalid port", port.getError().toString());
        // The proxy password stays disabled until a username is entered.
        assertFalse(password.isEnabled());
        setText(activity, R.id.proxy_username, "bob");
        assertTrue(password.isEnabled());
        setText(activity, R.id.port, "8080");
        // A server and a valid port are enough to enable next.
        assertTrue(next.isEnabled());
        setText(activity, R.id.proxy_password, "pw");
        setText(activity, R.id.proxy_username, "");
        // A password without a username makes the username required.
        username.getOnFocusChangeListener().onFocusChange(username, false);
        assertEquals("Required", username.getError().toString());
        assertFalse(next.isEnabled());
    }

    @Test
    public void onTheCurrentNetworkTheConnectivityPageProbesTheUpgradeHost() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        // Robolectric's WifiManager reports HomeNet as the current network, which prefills the
        // SSID field.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        TutorialActivity activity = TestHost.launch(TutorialActivity.class, tutorial(app, false, 0)).get();
        Button next = activity.findViewById(R.id.next_button);
        chooseLoadcenter(app, activity);
        assertEquals("HomeNet", ((TextView) activity.findViewById(R.id.ssid)).getText().toString());
        FragmentManager fragments = activity.getSupportFragmentManager();

        // On the current network, next runs a probe shown by a loading fragment and keeps next
        // disabled while the probe runs.
        next.performClick();
        fragments.executePendingTransactions();
        assertNotNull(fragments.findFragmentByTag("connectivityLoading"));
        assertFalse(next.isEnabled());
        TestHost.idleUntil(() -> fragments.findFragmentByTag("connectivityLoading") == null);
        // The probe reached the host, so no blocked notice appears.
        assertNull(fragments.findFragmentByTag("connectivityBlocked"));
        assertTrue(next.isEnabled());

        // With the upgrade host gone the probe fails on every port.
        TestHost.stopServer();
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(2);
        next.performClick();
        // A failed probe shows the blocked notice but leaves next enabled.
        TestHost.idleUntil(() -> fragments.findFragmentByTag("connectivityBlocked") != null);
        assertTrue(next.isEnabled());
        TestHost.idleUntil(() -> fragments.findFragmentByTag("connectivityLoading") == null);
    }

    @Test
    public void instanceStateSurvivesRecreation() {
        // An advanced run opened on page 2, the Wi-Fi page.
        ActivityController<TutorialActivity> controller = TestHost.launch(TutorialActivity.class, tutorial(app, true, 2));
        setText(controller.get(), R.id.ssid, "Cabin");
        setText(controller.get(), R.id.password, "woods");
        controller.get().findViewById(R.id.next_button).performClick();
        ((CompoundButton) controller.get().findViewById(R.id.assign_static_ip)).setChecked(true);
        setText(controller.get(), R.id.ip_address, "10.0.0.9");

        // recreate destroys the activity and rebuilds it from saved instance state. The page, the
        // Wi-Fi fields and the static IP address must all come back.
        controller.recreate();
        TutorialActivity restored = controller.get();
        assertEquals(3, ((ViewPager) restored.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals("Cabin", ((TextView) restored.findViewById(R.id.ssid)).getText().toString());
        assertEquals("woods", ((TextView) restored.findViewById(R.id.password)).getText().toString());
        assertEquals("10.0.0.9", ((TextView) restored.findViewById(R.id.ip_address)).getText().toString());
    }
}
