/*
 * Walks the user through a two-page tutorial, power up and then blinkup, and on finish starts the
 * clear-device flow of the CloudLaunchConfig singleton with BlinkupClearActivity stored as its
 * clearIntent. The form state, IP settings and proxy settings passed to the finish listener are
 * ignored. Whatever result the flow returns to this activity is handed to the same singleton,
 * after which the activity closes.
 */
package com.sydalor.eminstall.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.sydalor.eminstall.R;
import com.sydalor.eminstall.model.AppCenterEvent;
import com.sydalor.eminstall.widget.TutorialView;
import com.sydalor.eminstall.widget.WifiFormController;
import com.drarevel.blinkup.CloudLaunchConfig;
import com.drarevel.blinkup.IpSettings;
import com.drarevel.blinkup.ProxySettings;

import java.util.Arrays;

public class DisconnectActivity extends FragmentActivity {
    /**
     * clearIntent is set before startClearDevice(this) is called, after the event is logged.
     */
    private void launchBlinkup() {
        AppCenterEvent.log("blinkup_disconnect");
        CloudLaunchConfig controller = CloudLaunchConfig.getInstance();
        controller.clearIntent = new Intent(this, BlinkupClearActivity.class);
        controller.startClearDevice(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result, whatever its request code, goes to CloudLaunchConfig.getInstance().handleActivityResult, and then this activity
        // finishes.
        CloudLaunchConfig.getInstance().handleActivityResult(this, requestCode, resultCode, data);
        this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tutorial view is built in code and set directly as the whole content, with no layout
        // resource, and its pages are set once here.
        TutorialView tutorialView = new TutorialView(this);
        this.setContentView(tutorialView);
        tutorialView.setPages(Arrays.asList(new TutorialView.TutorialPage[]{(new TutorialView.TutorialPage.PageBuilder(R.string.power_up_title, R.string.power_up_msg)).setImage(R.drawable.tutorial_enable_blinkup).build(), (new TutorialView.TutorialPage.PageBuilder(R.string.blinkup_title, R.string.blinkup_msg)).setImage(R.drawable.tutorial_blinkup).setFooter(R.drawable.ic_warning, R.string.setup_footer_text).build()}));
        tutorialView.setOnFinishListener(new TutorialView.FinishListener() {
            @Override
            public void onFinish(WifiFormController.WifiFormState formState, IpSettings ipSettings, ProxySettings proxySettings) {
                DisconnectActivity.this.launchBlinkup();
            }
        });
    }
}
