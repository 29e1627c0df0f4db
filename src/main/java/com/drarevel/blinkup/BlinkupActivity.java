package com.drarevel.blinkup;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

/**
 * The flashing screen. It draws black frames while FrameRenderer measures the display's frame
 * rate, then plays the Stage it was started with; FrameRenderer finishes it with RESULT_OK after
 * the last frame. Back cancels.
 */
public class BlinkupActivity extends Activity {
    public static final String EXTRA_STAGE = "com.drarevel.blinkup.stage";
    /**
     * How long black frames are drawn to measure the frame rate before the stage starts.
     */
    private static final long MEASURE_MILLIS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private FrameSurfaceView surfaceView;
    private Stage stage;

    private final Runnable startStage = new Runnable() {
        @Override
        public void run() {
            surfaceView.setStage(stage);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The flashes are read by a light sensor, so the screen runs at full brightness.
        params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        getWindow().setAttributes(params);

        stage = (Stage) getIntent().getSerializableExtra(EXTRA_STAGE);
        surfaceView = new FrameSurfaceView(this, false);
        setContentView(surfaceView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        surfaceView.onResume();
        if (stage != null) {
            handler.postDelayed(startStage, MEASURE_MILLIS);
        }
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(startStage);
        surfaceView.onPause();
        super.onPause();
    }
}
