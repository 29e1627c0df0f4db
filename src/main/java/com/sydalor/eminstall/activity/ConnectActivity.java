/*
 * Offers a close button and two ways into the blinkup TutorialActivity, both in wireless mode and
 * one also with advanced settings. Each start goes through buildTutorialIntent, which first clears
 * every FetchEnrollService queue, then copies all extras of this activity's own Intent and adds
 * the legacy mode switch state. Any button missing from the layout is skipped, because each lookup
 * is null-checked.
 */
package com.sydalor.eminstall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import androidx.fragment.app.FragmentActivity;

import com.sydalor.eminstall.R;
import com.sydalor.eminstall.service.FetchEnrollService;
import com.drarevel.blinkup.TutorialActivity;

public class ConnectActivity extends FragmentActivity {
    private CompoundButton legacyModeSwitch;

    /**
     * This runs on each click rather than at creation, so the legacy flag reflects the switch at
     * the moment of the tap. replaceExtras runs first, so legacyMode and the mode keys added
     * afterwards override any same-named keys from the incoming Intent.
     */
    private Intent buildTutorialIntent() {
        FetchEnrollService.clearAllQueues();
        Intent intent = new Intent(this, TutorialActivity.class);
        intent.replaceExtras(this.getIntent());
        intent.putExtra("legacyMode", this.legacyModeSwitch.isChecked());
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.connect);
        this.legacyModeSwitch = this.findViewById(R.id.legacy_mode_switch);
        View button = this.findViewById(R.id.close_button);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ConnectActivity.this.finish();
                }
            });
        }

        button = this.findViewById(R.id.wireless_button);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = ConnectActivity.this.buildTutorialIntent();
                    intent.putExtra("mode", TutorialActivity.Mode.WIRELESS);
                    ConnectActivity.this.startActivity(intent);
                }
            });
        }

        button = this.findViewById(R.id.advanced_wireless_button);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = ConnectActivity.this.buildTutorialIntent();
                    intent.putExtra("mode", TutorialActivity.Mode.WIRELESS);
                    intent.putExtra("advancedSettings", true);
                    ConnectActivity.this.startActivity(intent);
                }
            });
        }

    }
}
