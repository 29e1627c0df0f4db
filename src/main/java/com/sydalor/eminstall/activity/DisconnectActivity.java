package com.sydalor.eminstall.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.sydalor.eminstall.R;
import com.sydalor.eminstall.model.AppCenterEvent;
import com.sydalor.eminstall.widget.TutorialView;
import com.sydalor.eminstall.widget.WifiFormController;
import com.drarevel.blinkup.f_2;
import com.drarevel.blinkup.m;
import com.drarevel.blinkup.s;

import java.util.Arrays;

public class DisconnectActivity extends FragmentActivity {
    /**
     * G is set before c(this) is called, after the event is logged.
     */
    private void launchBlinkup() {
        AppCenterEvent.log("blinkup_disconnect");
        f_2 controller = f_2.u();
        controller.G = new Intent(this, BlinkupClearActivity.class);
        controller.c(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result, whatever its request code, goes to f_2.u().v, and then this activity
        // finishes.
        f_2.u().v(this, requestCode, resultCode, data);
        this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TutorialView tutorialView = new TutorialView(this);
        this.setContentView(tutorialView);
        // Two tutorial pages; only the second shows the warning footer.
        tutorialView.setPages(Arrays.asList(new TutorialView.TutorialPage[]{(new TutorialView.TutorialPage.PageBuilder(R.string.power_up_title, R.string.power_up_msg)).setImage(R.drawable.tutorial_enable_blinkup).build(), (new TutorialView.TutorialPage.PageBuilder(R.string.blinkup_title, R.string.blinkup_msg)).setImage(R.drawable.tutorial_blinkup).setFooter(R.drawable.ic_warning, R.string.setup_footer_text).build()}));
        tutorialView.setOnFinishListener(new TutorialView.FinishListener() {
            @Override
            public void onFinish(WifiFormController.WifiFormState formState, s ipSettings, m proxySettings) {
                DisconnectActivity.this.launchBlinkup();
            }
        });
    }
}
