/*
 * Walks DisconnectActivity through two Next pages, the BlinkUp warning, the flashing and the
 * hand-off to BlinkupClearActivity, and checks that the clear screen animates only while resumed.
 * The frames BlinkupHost.play returns for the started intent must equal Stage.forClear's shades,
 * read one by one up to getFrameCount. AppState keeps the accepted warning, so a second
 * DisconnectActivity in the same test flashes without a new dialog.
 */
package com.sydalor.eminstall.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import com.drarevel.blinkup.BlinkupHost;
import com.drarevel.blinkup.Stage;
import com.sydalor.eminstall.R;
import com.sydalor.eminstall.TestHost;
import com.sydalor.eminstall.model.AppState;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DisconnectActivityTest {
    @Before
    public void setUp() {
        TestHost.prepare();
    }

    @Test
    public void twoPagesThenAClearingBlinkUpEndInTheClearScreen() throws Exception {
        DisconnectActivity disconnect = TestHost.start(DisconnectActivity.class);
        View next = disconnect.findViewById(R.id.next_button);
        // The second tap on Next is what brings up the warning.
        next.performClick();
        next.performClick();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the positive button's posted work before AppState is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppState.understandsBlinkUpWarning());

        ShadowActivity.IntentForResult blinkup = shadowOf(disconnect).getNextStartedActivityForResult();
        List<Integer> frames = BlinkupHost.play(blinkup.intent);
        Stage clear = Stage.forClear();
        List<Integer> expected = new ArrayList<>();
        for (int frame = 0; frame < clear.getFrameCount(); frame++) {
            expected.add(clear.getShade(frame));
        }
        assertEquals(expected, frames);

        // RESULT_OK from the flashing screen is what leads on to BlinkupClearActivity and finishes
        // this activity.
        shadowOf(disconnect).receiveResult(blinkup.intent, Activity.RESULT_OK, null);
        assertEquals(BlinkupClearActivity.class.getName(), shadowOf(disconnect).getNextStartedActivity().getComponent().getClassName());
        assertTrue(disconnect.isFinishing());

        // The warning is remembered: the next disconnect flashes without it.
        DisconnectActivity again = TestHost.start(DisconnectActivity.class);
        again.findViewById(R.id.next_button).performClick();
        again.findViewById(R.id.next_button).performClick();
        // The latest dialog is still the first one, so no new warning was shown on the second run.
        assertEquals(warning, ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(shadowOf(again).getNextStartedActivityForResult());
    }

    @Test
    public void theClearScreenBlinksOnlyWhileResumed() {
        // TestHost.launch resumes the activity, so the LED animation is expected to be running at
        // once.
        ActivityController<BlinkupClearActivity> controller = TestHost.launch(BlinkupClearActivity.class, null);
        View led = controller.get().findViewById(R.id.imp_device_led);
        assertNotNull(led.getAnimation());
        controller.pause();
        assertNull(led.getAnimation());
        controller.resume();
        assertNotNull(led.getAnimation());
    }
}
