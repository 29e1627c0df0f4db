/*
 * Checks how ConnectActivity hands off to TutorialActivity. The wireless button passes mode
 * WIRELESS, legacyMode and advancedSettings both false, and the parentLocationId it received. The
 * advanced button sets advancedSettings and carries legacyMode from the switch, and close finishes
 * the activity.
 */
package com.sydalor.eminstall.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CompoundButton;

import com.drarevel.blinkup.TutorialActivity;
import com.sydalor.eminstall.R;
import com.sydalor.eminstall.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {
    @Test
    public void wirelessButtonsOpenTheTutorialAndCloseFinishes() {
        // No sign-in is needed here, because prepare() only resets launched activities,
        // native-library and media setup, and the server.
        TestHost.prepare();
        Intent launch = new Intent().putExtra("parentLocationId", "loc-104");
        ConnectActivity connect = TestHost.launch(ConnectActivity.class, launch).get();

        connect.findViewById(R.id.wireless_button).performClick();
        Intent basic = shadowOf(connect).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), basic.getComponent().getClassName());
        assertEquals(TutorialActivity.Mode.WIRELESS, basic.getSerializableExtra("mode"));
        // Each default given to getBooleanExtra is the opposite of the expected value, so a
        // missing extra fails the assertion instead of passing by default.
        assertFalse(basic.getBooleanExtra("legacyMode", true));
        assertFalse(basic.getBooleanExtra("advancedSettings", false));
        assertEquals("loc-104", basic.getStringExtra("parentLocationId"));

        ((CompoundButton) connect.findViewById(R.id.legacy_mode_switch)).setChecked(true);
        // The switch is set before the click, so legacyMode shows the switch state that is read
        // when advanced is tapped.
        connect.findViewById(R.id.advanced_wireless_button).performClick();
        Intent advanced = shadowOf(connect).getNextStartedActivity();
        assertTrue(advanced.getBooleanExtra("legacyMode", false));
        assertTrue(advanced.getBooleanExtra("advancedSettings", false));

        connect.findViewById(R.id.close_button).performClick();
        assertTrue(connect.isFinishing());
    }
}
