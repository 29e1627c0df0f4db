/*
 * Shows a device screen with a blinking LED view, inside the toolbar frame that ToolbarActivity
 * builds around the layout. The blink runs only while the activity is resumed: onResume loads the
 * blinking animation and starts it on the LED view, and onPause clears it.
 */
package com.sydalor.eminstall.activity;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.sydalor.eminstall.R;
import com.sydalor.eminstall.StepInterpolator;
import com.sydalor.eminstall.ViewUtils;

public class BlinkupClearActivity extends ToolbarActivity {
    private View ledView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.blinkup_clear);
        this.ledView = this.findViewById(R.id.imp_device_led);
        // Only on first creation does the device vibrate and beep; a recreated activity, such as
        // after a rotation, stays silent.
        if (savedInstanceState == null) {
            ViewUtils.vibrate(this);
            ViewUtils.playBeep(this);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        this.ledView.clearAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.blinking);
        if (animation != null) {
            animation.setInterpolator(new StepInterpolator());
            this.ledView.startAnimation(animation);
        }

    }
}
