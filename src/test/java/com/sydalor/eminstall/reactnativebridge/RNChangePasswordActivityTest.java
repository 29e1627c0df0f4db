/*
 * Checks that when the change-password module reports success, the activity finishes, the stored
 * access token is cleared, and the login screen starts with the please-login-again message.
 */
package com.sydalor.eminstall.reactnativebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sydalor.eminstall.EIApplication;
import com.sydalor.eminstall.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RNChangePasswordActivityTest {
    @Test
    public void successfulChangeFinishesAndLogsOut() {
        EIApplication app = TestHost.prepare();
        TestHost.signIn(TestHost.INSTALLER);
        RNChangePasswordActivity activity = TestHost.start(RNChangePasswordActivity.class);

        // Reaches the module through the helper in RNLoginActivityTest, the same way the screen's
        // JavaScript would.
        RNLoginActivityTest.loginManager(activity).onSuccessfulChangePassword(1);

        assertTrue(activity.isFinishing());
        assertNull(app.loginStore.getAccessToken());
        // The login screen is started from the application, not the activity, so the Intent is
        // read from the application's shadow.
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(RNLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(app.getString(com.sydalor.eminstall.R.string.please_login_again), login.getStringExtra("msg"));
    }
}
