package com.drarevel.blinkup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.sydalor.eminstall.EIApplication;
import com.sydalor.eminstall.R;
import com.sydalor.eminstall.StartCommissioningApi;
import com.sydalor.eminstall.TestHost;
import com.sydalor.eminstall.model.AppState;
import com.sydalor.eminstall.model.CommissioningData;
import com.sydalor.eminstall.model.StartCommissioningRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlinkupCompleteActivityTest {
    private EIApplication app;
    private CommissioningData data;

    @Before
    public void setUp() throws Exception {
        app = TestHost.prepare();
        TestHost.signIn(TestHost.INSTALLER);
        StartCommissioningRequest request = new StartCommissioningRequest();
        request.parentLocationId = "loc-104";
        data = app.getServerConfig().getApi().getRetrofit().create(StartCommissioningApi.class)
                .startCommissioning(request, "Production").execute().body().getData();
    }

    private BlinkupCompleteActivity open(int timeoutMillis) {
        Intent intent = new Intent(app, BlinkupCompleteActivity.class)
                .putExtra("com.sydalor.corp.enroll.success.extras.commissioningData", data)
                .putExtra("parentLocationId", "loc-104")
                .putExtra("mode", TutorialActivity.Mode.WIRELESS)
                .putExtra("timeout", timeoutMillis);
        return TestHost.launch(BlinkupCompleteActivity.class, intent).get();
    }

    private static String text(BlinkupCompleteActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheDeviceOnceTheBreakerClaimsTheToken() {
        BlinkupCompleteActivity activity = open(20000);
        assertEquals(app.getString(R.string.gathering_device_data), text(activity, R.id.message));
        String deviceId = TestHost.server().claim(data.getEnrollToken());

        TestHost.idleUntil(() -> activity.findViewById(R.id.result).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.device_is_connected), text(activity, R.id.message));
        assertEquals(deviceId, text(activity, R.id.device_id));
        assertEquals(deviceId, text(activity, R.id.agent_url));
        assertEquals(app.getString(R.string.agent_id), text(activity, R.id.agent_url_label));
        assertTrue(AppState.isExpertUser());

        activity.findViewById(R.id.share_button).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(deviceId, share.getStringExtra(Intent.EXTRA_TEXT));
        activity.findViewById(R.id.what_now_button).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("whatNow"));
    }

    @Test
    public void failsWhenNoBreakerClaimsItBeforeTheTimeout() {
        AppState.setExpertUser(true);
        BlinkupCompleteActivity activity = open(1000);
        TestHost.idleUntil(() -> activity.findViewById(R.id.try_again_button).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.device_did_not_connect), text(activity, R.id.message));
        assertFalse(AppState.isExpertUser());

        activity.findViewById(R.id.try_again_button).performClick();
        Intent retry = shadowOf(activity).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), retry.getComponent().getClassName());
        assertTrue(retry.getBooleanExtra("immediateBlinkUp", false));
        assertEquals("loc-104", retry.getStringExtra("parentLocationId"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelWhileWaitingEndsTheAttemptButKeepsTheExpertFlag() {
        AppState.setExpertUser(true);
        BlinkupCompleteActivity activity = open(20000);
        activity.findViewById(R.id.cancel_button).performClick();
        assertEquals(app.getString(R.string.device_did_not_connect), text(activity, R.id.message));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.try_again_button).getVisibility());
        assertTrue(AppState.isExpertUser());
    }
}
