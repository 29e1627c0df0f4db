/*
 * Robolectric tests for token upkeep: the refresh countdown, refreshing when it runs out, logging
 * out when refreshing is not possible, and an API call made with an expired token. Each test
 * starts from a fresh application and ServiceHost state. Every broadcast of the four timer and
 * refresh actions lands, in order, in one list that the tests compare or poll. Work is driven by
 * hand: ServiceHost runs the timer and refresher work, and the main looper is idled or advanced in
 * virtual time, so countdowns finish without real waiting. Calls that block run on their own
 * threads while the test drives the refresher.
 */
package com.sydalor.eminstall.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sydalor.eminstall.EIApplication;
import com.sydalor.eminstall.MainActivity;
import com.sydalor.eminstall.OrganizationApi;
import com.sydalor.eminstall.TestHost;
import com.sydalor.eminstall.model.OrganizationResponse;
import com.sydalor.eminstall.reactnativebridge.RNLoginActivity;
import com.sydalor.eminstall.ui.eula.EULAActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class SessionUpkeepTest {
    private EIApplication app;
    /**
     * Actions are kept in arrival order, and tests compare whole lists, so an extra or repeated
     * broadcast fails them.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction());
        }
    };

    @Before
    public void setUp() {
        app = TestHost.prepare();
        ServiceHost.reset();
        // Only the timer's expired and cancelled actions and the refresh service's success and
        // failure actions are recorded; anything else sent locally is ignored.
        IntentFilter filter = new IntentFilter("com.sydalor.eminstall.REFRESH_TIMER_EXPIRED");
        filter.addAction("com.sydalor.eminstall.REFRESH_TIMER_CANCELLED");
        filter.addAction(RefreshTokenService.Companion.getSuccessAction());
        filter.addAction(RefreshTokenService.Companion.getFailureAction());
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    /**
     * The expiry extra is in epoch milliseconds, the same clock as the System.currentTimeMillis
     * values the callers pass.
     */
    private static Intent timerWork(String action, long expiry) {
        return new Intent(action).putExtra("expiry_date", expiry);
    }

    @Test
    public void refreshTimerCountsDownToExpiryAndCancels() {
        // An expiry one second in the past gives a cancelled broadcast as soon as the looper
        // idles, not an expired one.
        ServiceHost.runTimer(timerWork("com.sydalor.eminstall.START_TIMER", System.currentTimeMillis() - 1000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("com.sydalor.eminstall.REFRESH_TIMER_CANCELLED"), broadcasts);

        broadcasts.clear();
        // In virtual time, with the expiry 60 s ahead, nothing fires by 30 s, and by 61 s (30 +
        // 31) the single expired broadcast has arrived.
        ServiceHost.runTimer(timerWork("com.sydalor.eminstall.START_TIMER", System.currentTimeMillis() + 60000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(broadcasts.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(List.of("com.sydalor.eminstall.REFRESH_TIMER_EXPIRED"), broadcasts);

        // Each piece of work may reach a new service instance, as under Android.
        ServiceHost.runTimer(timerWork("com.sydalor.eminstall.START_TIMER", System.currentTimeMillis() + 60000));
        shadowOf(Looper.getMainLooper()).idle();
        // The list is cleared after idling, so only what follows the cancel is checked. Idling 61
        // s past a 60 s expiry then yields no expired broadcast, which shows the cancel also
        // stopped the pending countdown.
        broadcasts.clear();
        ServiceHost.runTimer(new Intent("com.sydalor.eminstall.CANCEL_TIMER"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(List.of("com.sydalor.eminstall.REFRESH_TIMER_CANCELLED"), broadcasts);
    }

    @Test
    public void timerExpiryOnMainRefreshesTheTokenAndSchedulesTheNext() {
        String oldToken = TestHost.signIn(TestHost.INSTALLER);
        TestHost.start(MainActivity.class);
        ServiceHost.awaitEnqueued(RefreshTimerService.class, ServiceHost.REFRESH_TIMER_JOB);

        // With the main screen up, this expiry broadcast leads to a token refresh. The test waits
        // for the success broadcast, then checks that the token changed, that its expiry lies in
        // the future and that a timer job is enqueued again.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.sydalor.eminstall.REFRESH_TIMER_EXPIRED"));
        ServiceHost.runRefresher();
        TestHost.idleUntil(() -> broadcasts.contains(RefreshTokenService.Companion.getSuccessAction()));
        assertNotEquals(oldToken, app.loginStore.getAccessToken());
        assertTrue(app.loginStore.getAccessTokenExpiryDate().after(new Date()));
        ServiceHost.awaitEnqueued(RefreshTimerService.class, ServiceHost.REFRESH_TIMER_JOB);
    }

    @Test
    public void timerExpiryWithTheRefreshWindowClosedLogsOut() {
        // With this server token timing, the same expiry broadcast clears the access token and
        // starts the login screen instead of refreshing.
        TestHost.server().setTokenTiming(3600, 1800, 7200);
        TestHost.signIn(TestHost.INSTALLER);
        TestHost.start(MainActivity.class);

        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.sydalor.eminstall.REFRESH_TIMER_EXPIRED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(app.loginStore.getAccessToken());
        assertEquals(RNLoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refresherFailsAndForcesLoginWithoutASession() {
        // No one is signed in here, and handling the refresh work directly yields exactly one
        // failure broadcast and starts the login screen.
        Robolectric.buildService(RefresherService.class).create().get().onHandleWork(new Intent("com.sydalor.drarevel.REFRESH_TOKEN"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(RefreshTokenService.Companion.getFailureAction()), broadcasts);
        assertEquals(RNLoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void a401RefreshesTheTokenAndRetriesOnce() throws Exception {
        String oldToken = TestHost.signIn(TestHost.INSTALLER);
        TestHost.server().expireToken(oldToken);
        OrganizationApi api = app.getServerConfig().getApi().getRetrofit().create(OrganizationApi.class);
        AtomicReference<Response<OrganizationResponse>> result = new AtomicReference<>();
        // execute() blocks until the response arrives, so it runs on its own thread while this
        // thread runs the refresher and idles the looper.
        Thread call = new Thread(() -> {
            try {
                result.set(api.getOrganization(true, true).execute());
            } catch (Exception e) {
                // An exception here ends only this worker thread; the test then finds no result
                // rather than failing at this point.
                throw new IllegalStateException(e);
            }
        });
        call.start();

        ServiceHost.runRefresher();
        TestHost.idleUntil(() -> result.get() != null);
        // The call ends with 200 and three organizations, and the stored token is no longer the
        // expired one.
        assertEquals(200, result.get().code());
        assertEquals(3, result.get().body().getOrganizations().length);
        assertNotEquals(oldToken, app.loginStore.getAccessToken());
    }

    @Test
    public void ensureCredentialsRefreshesThenPresentsAnUnacceptedEula() throws Exception {
        TestHost.signIn(TestHost.INSTALLER);
        RefreshTokenService service = ServiceHost.refreshTokenService();
        // The service work runs on its own thread so that this thread stays free to run the
        // refresher and idle the looper.
        Thread work = new Thread(() -> service.onHandleWork(new Intent(RefreshTokenService.Companion.getEnsureCredentialsAction())));
        work.start();

        ServiceHost.runRefresher();
        TestHost.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        // Waits up to 5 s for the service thread before taking the started activity, which must be
        // the EULA screen with eulaDecisionRequired set.
        work.join(5000);
        Intent eula = shadowOf(app).getNextStartedActivity();
        assertEquals(EULAActivity.class.getName(), eula.getComponent().getClassName());
        assertTrue(eula.getBooleanExtra("eulaDecisionRequired", false));
    }
}
