/*
 * Shows a fixed screen: the activity only inflates the activity_blink_up_status_code layout and
 * adds no behaviour of its own.
 */
package com.sydalor.eminstall.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.sydalor.eminstall.R;

public final class BlinkUpStatusCodeActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_blink_up_status_code);
    }
}
