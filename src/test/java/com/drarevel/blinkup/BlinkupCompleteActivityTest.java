/*
 * Drives the completion screen, which waits for a device to claim the flashed enroll token and
 * then shows the device or reports failure. Each test starts from a signed-in installer with real
 * commissioning data fetched from the test server. The screen then polls that same server, where
 * TestHost.server() later claims a token or lets it expire. The tests cover success with its
 * share, what-now and agent link actions, a timeout, a cancel, and a full retry that goes back
 * through the tutorial and flashes a fresh token.
 */
package com.drarevel.blinkup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sydalor.eminstall.EIApplication;
import com.sydalor.eminstall.R;
import com.sydalor.eminstall.StartCommissioningApi;
import com.sydalor.eminstall.TestHost;
import com.sydalor.eminstall.model.AppState;
import com.sydalor.eminstall.model.CommissioningData;
import com.sydalor.eminstall.model.StartCommissioningRequest;
import com.sydalor.eminstall.service.FetchEnrollService;
import com.sydalor.eminstall.service.ServiceHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BlinkupCompleteActivityTest {
    private EIApplication app;
    private CommissioningData data;

    @Before
    public void setUp() throws Exception {
        app = TestHost.prepare();
        // Clearing the fetch queues keeps a fetch queued by an earlier test from being run by
        // ServiceHost here.
        FetchEnrollService.clearAllQueues();
        TestHost.signIn(TestHost.INSTALLER);
        StartCommissioningRequest request = new StartCommissioningRequest();
        request.parentLocationId = "loc-104";
        // Calls the start-commissioning endpoint directly, without the tutorial, so the screen
        // gets a real enroll token for loc-104.
        data = app.getServerConfig().getApi().getRetrofit().create(StartCommissioningApi.class)
                .startCommissioning(request, "Production").execute().body().getData();
    }

    private BlinkupCompleteActivity open(int timeoutMillis) {
        // The extras match what the tutorial passes: the commissioning data under its long key,
        // the parent location, the wireless mode, and the wait limit in milliseconds after which
        // an unclaimed token counts as failed.
        Intent intent = new Intent(app, BlinkupCompleteActivity.class)
                .putExtra("com.sydalor.corp.enroll.success.extras.commissioningData", data)
                .putExtra("parentLocationId", "loc-104")
                .putExtra("mode", TutorialActivity.Mode.WIRELESS)
                .putExtra("timeout", timeoutMillis);
        // get() unwraps the activity from the controller that TestHost.launch returns.
        return TestHost.launch(BlinkupCompleteActivity.class, intent).get();
    }

    private static String text(BlinkupCompleteActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheDeviceOnceTheBreakerClaimsTheToken() {
        // A 20-second limit is long enough that only the claim below ends the wait.
        BlinkupCompleteActivity activity = open(20000);
        assertEquals(app.getString(R.string.gathering_device_data), text(activity, R.id.message));
        // The test server records the claim and returns the device id the screen should then show.
        String deviceId = TestHost.server().claim(data.getEnrollToken());

        // idleUntil steps the looper until the result panel is visible, that is, until the
        // screen's poll has seen the claim.
        TestHost.idleUntil(() -> activity.findViewById(R.id.result).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.device_is_connected), text(activity, R.id.message));
        assertEquals(deviceId, text(activity, R.id.device_id));
        // The id field and the agent link both show the bare device id, and the link's label
        // switches to the agent-id string.
        assertEquals(deviceId, text(activity, R.id.agent_url));
        assertEquals(app.getString(R.string.agent_id), text(activity, R.id.agent_url_label));
        // A successful connection leaves the expert flag set.
        assertTrue(AppState.isExpertUser());

        activity.findViewById(R.id.share_button).performClick();
        // Share starts a chooser whose wrapped EXTRA_INTENT carries the device id as plain text.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(deviceId, share.getStringExtra(Intent.EXTRA_TEXT));
        activity.findViewById(R.id.what_now_button).performClick();
        // The what-now dialog arrives as a fragment transaction, so it must be executed before
        // findFragmentByTag can see it.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("whatNow"));
        activity.findViewById(R.id.agent_url).performClick();
        // Tapping the id opens the agent page, whose URL is the agent host followed by the device
        // id.
        assertEquals(Uri.parse("https://agent.localhost/" + deviceId), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void failsWhenNoBreakerClaimsItBeforeTheTimeout() {
        // The flag is set first so the test can see that a timeout clears it.
        AppState.setExpertUser(true);
        // One second without a claim ends the wait in the failure state.
        BlinkupCompleteActivity activity = open(1000);
        TestHost.idleUntil(() -> activity.findViewById(R.id.try_again_button).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.device_did_not_connect), text(activity, R.id.message));
        assertFalse(AppState.isExpertUser());
    }

    @Test
    public void tryAgainAfterAConnectRunFlashesANewTokenForTheSameLoadcenter() throws Exception {
        // After the loadcenter pages, three taps on next reach the seizure warning that precedes
        // flashing.
        TutorialActivity tutorial = TestHost.launch(TutorialActivity.class, TutorialActivityTest.tutorial(app, false, 0)).get();
        Button next = tutorial.findViewById(R.id.next_button);
        TutorialActivityTest.chooseLoadcenter(app, tutorial);
        TutorialActivityTest.setText(tutorial, R.id.ssid, "HomeNet");
        next.performClick();
        next.performClick();
        next.performClick();
        TutorialActivityTest.acceptSeizureWarning();
        Intent first = TutorialActivityTest.awaitBlinkup(tutorial).intent;
        // Kept to show later that the retry asks for a new token.
        String firstToken = TestHost.server().latestEnrollToken();
        // Playing the flashing screen lets it finish with RESULT_OK, which is then fed back to the
        // tutorial.
        BlinkupHost.play(first);
        shadowOf(tutorial).receiveResult(first, Activity.RESULT_OK, null);
        // The token expires unclaimed, so the status request fails the attempt.
        TestHost.server().setEnrollTokenLifetime(0);
        // The completion screen opens from the intent the tutorial started for result, so it
        // carries the first run's data.
        BlinkupCompleteActivity complete = TestHost.launch(BlinkupCompleteActivity.class, shadowOf(tutorial).getNextStartedActivityForResult().intent).get();
        TestHost.idleUntil(() -> complete.findViewById(R.id.try_again_button).getVisibility() == View.VISIBLE);
        complete.findViewById(R.id.try_again_button).performClick();
        // Try again finishes the completion screen and starts a tutorial for result.
        assertTrue(complete.isFinishing());

        TutorialActivity retry = TestHost.launch(TutorialActivity.class, shadowOf(complete).getNextStartedActivityForResult().intent).get();
        // The retry keeps the same organization and loadcenter, shown on the last page's summary.
        assertEquals("Bright Spark Electric\nBright Spark Main Site > 12 Oak Street > Garage Loadcenter",
                TutorialActivityTest.visibleSummary(retry));
        // The retry goes straight to the warning before flashing.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        TutorialActivityTest.acceptSeizureWarning();
        // The first is the prefetch the app queued after the first BlinkUp, the second the retry's own fetch.
        ServiceHost.runStartedFetch();
        ServiceHost.runStartedFetch();
        // awaitBlinkup returns once the retry's fresh commissioning data has arrived.
        Intent second = TutorialActivityTest.awaitBlinkup(retry).intent;
        String payload = StageTest.payloadOf(BlinkupHost.play(second));
        shadowOf(retry).receiveResult(second, Activity.RESULT_OK, null);
        Intent again = shadowOf(retry).getNextStartedActivityForResult().intent;
        assertEquals(BlinkupCompleteActivity.class.getName(), again.getComponent().getClassName());
        String secondToken = ((CommissioningData) again.getSerializableExtra("com.sydalor.corp.enroll.success.extras.commissioningData")).getEnrollToken();
        // The retry fetched a new token instead of reusing the expired one.
        assertNotEquals(firstToken, secondToken);
        // No password was entered, so the payload ends with the SSID.
        assertEquals("mode=wifi\ntoken=" + secondToken + "\nplan=plan-org-1\nssid=HomeNet\n", payload);
    }

    @Test
    public void cancelWhileWaitingEndsTheAttemptButKeepsTheExpertFlag() {
        AppState.setExpertUser(true);
        BlinkupCompleteActivity activity = open(20000);
        // Cancelling ends the wait at once with the same message and retry button as a timeout.
        // Unlike a timeout, it leaves the expert flag set.
        activity.findViewById(R.id.cancel_button).performClick();
        assertEquals(app.getString(R.string.device_did_not_connect), text(activity, R.id.message));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.try_again_button).getVisibility());
        assertTrue(AppState.isExpertUser());
    }
}
