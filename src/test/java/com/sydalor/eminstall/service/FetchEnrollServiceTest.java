/*
 * Tests FetchEnrollService against the test server. A fetch broadcasts SUCCESS_ACTION with
 * commissioning data, or FAILURE_ACTION with a code or a message. An enqueue stores its result in
 * the static productionQueue, and a later fetch consumes it instead of calling the server. setUp
 * clears the static queues, signs in, and registers a local receiver that records every broadcast;
 * tearDown unregisters it. Robolectric only records service starts, so each test runs the service
 * itself through ServiceHost or onHandleIntent.
 */
package com.sydalor.eminstall.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sydalor.eminstall.EIApplication;
import com.sydalor.eminstall.TestHost;
import com.sydalor.eminstall.model.CommissioningData;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FetchEnrollServiceTest {
    private EIApplication app;
    /**
     * Broadcasts in arrival order; awaitResult removes from the front.
     */
    private final List<Intent> results = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            results.add(intent);
        }
    };

    @Before
    public void setUp() {
        app = TestHost.prepare();
        // The queues are static and outlive a single test, so a token queued by an earlier test
        // could otherwise answer this test's fetch.
        FetchEnrollService.clearAllQueues();
        TestHost.signIn(TestHost.INSTALLER);
        IntentFilter filter = new IntentFilter(FetchEnrollService.SUCCESS_ACTION);
        filter.addAction(FetchEnrollService.FAILURE_ACTION);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    private static List<?> productionQueue() {
        try {
            // productionQueue is private and static: reflection opens it, get(null) reads it
            // without an instance, and any reflection failure becomes an unchecked error.
            java.lang.reflect.Field field = FetchEnrollService.class.getDeclaredField("productionQueue");
            field.setAccessible(true);
            return (List<?>) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private Intent awaitResult() {
        // Idles until at least one broadcast has arrived, then removes the oldest so the next call
        // sees the one after it.
        TestHost.idleUntil(() -> !results.isEmpty());
        return results.remove(0);
    }

    @Test
    public void fetchBroadcastsCommissioningData() {
        // For loc-104 the server issues commissioning data with plan "plan-org-1" and the token it
        // issued last.
        FetchEnrollService.Companion.startFetch(app, "loc-104", true);
        ServiceHost.runStartedFetch();
        Intent success = awaitResult();
        assertEquals(FetchEnrollService.SUCCESS_ACTION, success.getAction());
        CommissioningData data = (CommissioningData) success.getSerializableExtra(FetchEnrollService.SUCCESS_EXTRAS_ENROL_DATA);
        assertEquals("plan-org-1", data.getPlanId());
        assertEquals(TestHost.server().latestEnrollToken(), data.getEnrollToken());
    }

    @Test
    public void anEnqueuedFetchAnswersTheNextOneWithoutTheServer() {
        // An enqueue broadcasts nothing; its token waits in productionQueue, and the test keeps
        // that token for comparison.
        FetchEnrollService.Companion.startEnqueue(app, "loc-104", true);
        ServiceHost.runStartedFetch();
        TestHost.idleUntil(() -> !productionQueue().isEmpty());
        String queued = TestHost.server().latestEnrollToken();
        assertTrue(results.isEmpty());

        // Maintenance mode makes a server call fail, so a success carrying the queued token shows
        // the fetch was answered from the queue. No second broadcast follows.
        TestHost.server().setMaintenance(true);
        FetchEnrollService.Companion.startFetch(app, "loc-104", true);
        ServiceHost.runStartedFetch();
        Intent success = awaitResult();
        assertEquals(queued, ((CommissioningData) success.getSerializableExtra(FetchEnrollService.SUCCESS_EXTRAS_ENROL_DATA)).getEnrollToken());
        assertTrue(results.isEmpty());
    }

    @Test
    public void anEnqueueStillQueuesWhenAFetchIsHandledBeforeItsReply() {
        // Both Intents are recorded before either runs, and one service instance handles the
        // enqueue and then the fetch. The wait counts broadcasts and queued items together because
        // the replies can land in either order. The end state must be one answer for the fetch
        // plus one queued result.
        FetchEnrollService.Companion.startEnqueue(app, "loc-104", true);
        FetchEnrollService.Companion.startFetch(app, "loc-104", true);
        FetchEnrollService service = Robolectric.buildService(FetchEnrollService.class).create().get();
        service.onHandleIntent(shadowOf(app).getNextStartedService());
        service.onHandleIntent(shadowOf(app).getNextStartedService());
        TestHost.idleUntil(() -> results.size() + productionQueue().size() == 2);
        assertEquals(1, results.size());
        assertEquals(1, productionQueue().size());
    }

    @Test
    public void failuresReportTheCodeOrTheTransportError() {
        // The server refuses loc-105, and the failure carries 403 as its code.
        FetchEnrollService.Companion.startFetch(app, "loc-105", true);
        ServiceHost.runStartedFetch();
        Intent refused = awaitResult();
        assertEquals(FetchEnrollService.FAILURE_ACTION, refused.getAction());
        assertEquals(403, refused.getIntExtra(FetchEnrollService.SUCCESS_EXTRAS_FAILURE_CODE, 0));

        // With the server stopped, the failure has no code extra at all (not 0). Its message
        // carries the transport error text, which must contain "8731".
        TestHost.stopServer();
        FetchEnrollService.Companion.startFetch(app, "loc-104", true);
        ServiceHost.runStartedFetch();
        Intent unreachable = awaitResult();
        assertEquals(FetchEnrollService.FAILURE_ACTION, unreachable.getAction());
        assertNull(unreachable.getSerializableExtra(FetchEnrollService.SUCCESS_EXTRAS_FAILURE_CODE));
        assertTrue(unreachable.getStringExtra(FetchEnrollService.SUCCESS_EXTRAS_FAILURE_MESSAGE).contains("8731"));
    }
}
