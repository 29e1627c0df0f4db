/*
 * Runs on the UI thread for RefreshTimerService.startTimer: it builds an ExpiryCountdown of
 * durationMs with one-second ticks, stores it as the service's shared timer and starts it.
 */
package com.sydalor.eminstall.service;

import android.os.CountDownTimer;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * A runnable class that holds the context to convert into a timer instance.
 */
final class TimerStarter implements Runnable {
    final RefreshTimerService service;
    final LocalBroadcastManager broadcastManager;
    final long durationMs;

    TimerStarter(RefreshTimerService timerService, LocalBroadcastManager localBroadcastManager, long durationInMs) {
        service = timerService;
        broadcastManager = localBroadcastManager;
        durationMs = durationInMs;
    }

    @Override
    public final void run() {
        // ExpiryCountdown later uses this object's service and broadcastManager to send the
        // expired intent.
        RefreshTimerService.setTimer(service, new ExpiryCountdown(this, durationMs, 1000));
        CountDownTimer timer = RefreshTimerService.getTimer(service);
        if (timer != null) { timer.start(); }
    }
}
