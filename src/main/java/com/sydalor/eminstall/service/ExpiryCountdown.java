package com.sydalor.eminstall.service;

import android.os.CountDownTimer;

/**
 * A countdown timer that emits the refresh timer expired intent
 * at the end of the allocated time.
 */
public final class ExpiryCountdown extends CountDownTimer {
    final TimerStarter starter;

    /**
     * countDownInterval only paces onTick, which does nothing here.
     */
    ExpiryCountdown(TimerStarter timerStarter, long millisInFuture, long countDownInterval) {

        super(millisInFuture, countDownInterval);
        starter = timerStarter;
    }

    /**
     * Hands the service's expiredIntent to the starter's broadcastManager once the full duration
     * has elapsed.
     */
    @Override public void onFinish() {
        starter.broadcastManager.sendBroadcast(RefreshTimerService.getExpiredIntent(starter.service));
    }
    @Override public void onTick(long millisUntilFinished) {
        // Not needed.
    }
}
