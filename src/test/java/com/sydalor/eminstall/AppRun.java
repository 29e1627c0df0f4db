package com.sydalor.eminstall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.sydalor.eminstall.ui.StartupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way Android would, under Robolectric (README: "Run the app"): the server
 * stand-in, EIApplication, then the launcher StartupActivity and the screen it opens.
 * Not a test: Surefire runs it only when named with -Dtest=AppRun.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void run() throws ClassNotFoundException {
        EIApplication app = TestHost.prepare();
        System.out.println("EMCB API stand-in: " + app.getServerConfig().getBaseUrl());
        Activity screen = TestHost.start(StartupActivity.class);
        System.out.println("Launched " + screen.getClass().getSimpleName());
        Intent next = shadowOf(screen).getNextStartedActivity();
        while (next != null) {
            screen = TestHost.launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).get();
            next = shadowOf(screen).getNextStartedActivity();
        }
        System.out.println("Showing " + screen.getClass().getSimpleName());
    }
}
