package com.sydalor.eminstall.service;

import static org.junit.Assert.assertEquals;

import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.sydalor.eminstall.TestHost;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric records JobIntentService work on its JobScheduler but never runs it: this plays
 * Android's part, taking the job off the scheduler and handing its intent to a new service.
 */
public final class ServiceHost {
    public static final int REFRESHER_JOB = 1006;
    public static final int REFRESH_TIMER_JOB = 1007;
    public static final int REFRESH_TOKEN_JOB = 1005;

    private ServiceHost() {
    }

    private static JobScheduler scheduler(Class<?> service) {
        try {
            Field field = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
            field.setAccessible(true);
            Map<?, ?> enqueuers = (Map<?, ?>) field.get(null);
            Object enqueuer;
            synchronized (enqueuers) {
                enqueuer = enqueuers.get(new ComponentName(RuntimeEnvironment.getApplication(), service));
            }
            if (enqueuer == null) {
                return null;
            }
            Field jobScheduler = enqueuer.getClass().getDeclaredField("mJobScheduler");
            jobScheduler.setAccessible(true);
            return (JobScheduler) jobScheduler.get(enqueuer);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Forgets work an earlier test left behind. */
    public static void reset() {
        for (Class<?> service : new Class<?>[]{RefresherService.class, RefreshTimerService.class, RefreshTokenService.class}) {
            JobScheduler scheduler = scheduler(service);
            if (scheduler != null) {
                scheduler.cancelAll();
            }
        }
    }

    public static boolean isEnqueued(Class<?> service, int jobId) {
        JobScheduler scheduler = scheduler(service);
        return scheduler != null && scheduler.getPendingJob(jobId) != null;
    }

    /** Waits until the app enqueues work for the service, and takes it off the scheduler. */
    public static void awaitEnqueued(Class<?> service, int jobId) {
        TestHost.idleUntil(() -> isEnqueued(service, jobId));
        scheduler(service).cancel(jobId);
    }

    /** Runs RefresherService's work once the app has enqueued it. */
    public static void runRefresher() {
        awaitEnqueued(RefresherService.class, REFRESHER_JOB);
        RefresherService service = Robolectric.buildService(RefresherService.class).create().get();
        service.onHandleWork(new Intent("com.sydalor.drarevel.REFRESH_TOKEN"));
    }

    /** Android runs the fetch a screen starts; Robolectric only records it. */
    public static void runStartedFetch() {
        Intent intent = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FetchEnrollService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(FetchEnrollService.class, intent).create().startCommand(0, 1);
    }

    public static void runTimer(Intent work) {
        Robolectric.buildService(RefreshTimerService.class).create().get().onHandleWork(work);
    }

    public static RefreshTokenService refreshTokenService() {
        return Robolectric.buildService(RefreshTokenService.class).create().get();
    }
}
