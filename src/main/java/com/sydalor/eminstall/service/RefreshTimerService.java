package com.sydalor.eminstall.service;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sydalor.eminstall.EIApplication;
import com.facebook.react.bridge.UiThreadUtil;

import java.util.Date;

/**
 * This job service runs a countdown until the given expiry time and broadcasts
 * when the timer expires or is cancelled.
 */
public final class RefreshTimerService extends JobIntentService {
    /**
     * Null when no countdown is running. TimerStarter sets it on the UI thread, and cancelTimer
     * clears it. It is shared by all instances, so a cancel handled by a later instance stops it.
     */
    private static CountDownTimer timer;
    private Intent expiredIntent = new Intent("com.sydalor.eminstall.REFRESH_TIMER_EXPIRED");
    private Intent cancelledIntent = new Intent("com.sydalor.eminstall.REFRESH_TIMER_CANCELLED");

    /**
     * Read once when the class loads, so the application instance must already exist before this
     * class is first used.
     */
    private static final Context appContext = EIApplication.Companion.getInstance();

    /**
     * This can be used by any code to perform some form of event scheduling against the service
     * instance.
     */
    public static final Scheduler scheduler = new Scheduler(null);

    public static final Context getAppContext() {
        return appContext;
    }

    /**
     * These static accessors let TimerStarter and ExpiryCountdown reach the private timer and
     * intent.
     */
    public static final CountDownTimer getTimer(RefreshTimerService service) {
        return service.timer;
    }

    public static final Intent getExpiredIntent(RefreshTimerService service) {
        return service.expiredIntent;
    }

    public static final void setTimer(RefreshTimerService service, CountDownTimer timer) {
        service.timer = timer;
    }

    /**
     * cancelledIntent goes to localBroadcastManager even when no timer was running.
     */
    private void cancelTimer() {
        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        if (this.timer != null) {
            this.timer.cancel();
        }
        this.timer = null;

        Log.i("RefreshTimerService", "Timer cancelled");
        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Starts a timer that broadcasts the expired intent at expiry time.
     *
     * @param expiry
     *            The time to be reached, in milliseconds since the epoch.
     */
    private void startTimer(long expiry) {
        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Any running timer is cancelled first, so its cancelled intent precedes the new
        // countdown.
        if (timer != null) { cancelTimer(); }

        Date now = new Date();
        // An expiry already in the past starts no timer; only cancelledIntent is sent.
        if (expiry < now.getTime()) {
            String warning = "Cancelling timer, expired time already passed by " + (now.getTime() - expiry) + " ms";
            localBroadcastManager.sendBroadcast(cancelledIntent);
            return;
        }

        // For example, an expiry 90000 ms after now gives a 90000 ms countdown.
        long remainingMs = expiry - now.getTime();
        Log.i("RefreshTimerService", "Starting new refresh token timer ending in " + remainingMs + " ms...");

        // The countdown timer is created and started on the UI thread.
        // CountDownTimer needs a thread with a Looper, which the background work thread does not
        // have.
        UiThreadUtil.runOnUiThread(new TimerStarter(this, localBroadcastManager, remainingMs));
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Intents with no action or an unknown action are ignored. A missing expiry_date reads as
        // 0, which lies in the past and only sends cancelledIntent.
        if (intent.getAction() != null) {
            switch (intent.getAction()) {
                case "com.sydalor.eminstall.START_TIMER":
                    long date = intent.getLongExtra("expiry_date", 0L);
                    startTimer(date);
                    break;
                case "com.sydalor.eminstall.CANCEL_TIMER":
                    cancelTimer();
                    break;
            }
        }
    }

    public static final class Scheduler {
        private Scheduler() {}

        public Scheduler(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        private void dispatch(Intent intent) {
            // JobIntentService expects one job id for all work of a service class, so start and
            // cancel both use 1007.
            JobIntentService.enqueueWork(appContext, RefreshTimerService.class, 1007, intent);
        }

        public void cancel() {
            final Intent intent = new Intent(appContext, RefreshTimerService.class);
            intent.setAction("com.sydalor.eminstall.CANCEL_TIMER");
            dispatch(intent);
        }

        /**
         * withExpiryDate must not be null; its epoch milliseconds travel as the expiry_date extra.
         */
        public void schedule(Date withExpiryDate) {
            final Intent intent = new Intent(appContext, RefreshTimerService.class);
            intent.putExtra("expiry_date", withExpiryDate.getTime());
            intent.setAction("com.sydalor.eminstall.START_TIMER");
            dispatch(intent);
        }
    }
}
