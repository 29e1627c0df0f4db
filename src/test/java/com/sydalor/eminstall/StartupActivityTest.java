/*
 * Checks that StartupActivity routes by sign-in state. With no stored session it starts
 * RNLoginActivity, and once TestHost.signIn has saved tokens and the user it starts MainActivity.
 */
package com.sydalor.eminstall;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.sydalor.eminstall.reactnativebridge.RNLoginActivity;
import com.sydalor.eminstall.ui.StartupActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {
    private EIApplication app;

    @Before
    public void setUp() {
        app = TestHost.prepare();
    }

    @Test
    public void opensLoginWhenLoggedOutAndMainWhenLoggedIn() {
        StartupActivity startup = TestHost.start(StartupActivity.class);
        assertEquals(RNLoginActivity.class.getName(), shadowOf(startup).getNextStartedActivity().getComponent().getClassName());

        // A fresh StartupActivity is launched after sign-in, so the routing is checked on a new
        // launch.
        TestHost.signIn(TestHost.INSTALLER);
        startup = TestHost.start(StartupActivity.class);
        assertEquals(MainActivity.class.getName(), shadowOf(startup).getNextStartedActivity().getComponent().getClassName());
    }
}
