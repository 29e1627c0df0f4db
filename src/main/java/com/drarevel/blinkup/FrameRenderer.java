/*
 * Drives a GLSurfaceView through three states: 0 clears idle black frames and counts them to time
 * the display, 1 plays a Stage by clearing each frame to the shade it names, and 2 shows black
 * frames and then finishes the activity. setStage moves from timing to playing, and the first
 * stage frame tells the stage which rate band was measured.
 */
package com.drarevel.blinkup;

import android.app.Activity;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class FrameRenderer implements GLSurfaceView.Renderer {
    private BlinkupActivity activity = null;
    private Stage stage = null;
    private int state = 0;
    private int stageFrame = 0;
    private int countdown = 0;
    private int frameCounter = 0;
    /**
     * Set on the first idle frame; getFrameRate measures from here.
     */
    private long startTimeMillis;

    public FrameRenderer(BlinkupActivity activity) {
        this.activity = activity;
    }

    /**
     * Elapsed milliseconds over frameCounter, inverted: 1000 ms after 60 frames gives 16.67 ms per
     * frame, so 60 fps.
     */
    public float getFrameRate() {
        float age = (System.currentTimeMillis() - this.startTimeMillis) * 1.0F;
        float timePerFrame = age / this.frameCounter;
        return 1000.0F / timePerFrame;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
        this.state = 1;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (this.state != 0) {
            if (this.state == 1) {
                if (this.stage == null) {
                    return;
                }

                // After the last frame has been shown, this call draws nothing, drops the stage
                // and starts the black countdown.
                if (this.stageFrame == this.stage.getFrameCount()) {
                    this.state = 2;
                    this.countdown = 60;
                    this.stage = null;
                    return;
                }

                // Checked only on the first stage frame, and only if idle frames were counted. 90
                // fps falls in the first band and 120 fps in the second; 60 fps triggers neither
                // call.
                if (this.stageFrame == 0 && this.frameCounter >  0) {
                    float fps = this.getFrameRate();
                    if (fps >= 78.0F && fps <= 102.0F) {
                        this.stage.onRateMatched();
                    }

                    if (fps > 102.0F && fps <= 132.0F) {
                        this.stage.onRateExceeded();
                    }
                }

                // A shade other than 0, 1 or 2 sets no color, so glClear reuses the last clear
                // color.
                switch(this.stage.getShade(this.stageFrame)) {
                    case 0:
                        gl.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
                        break;
                    case 1:
                        gl.glClearColor(0.75F, 0.75F, 0.75F, 1.0F);
                        break;
                    case 2:
                        gl.glClearColor(1.0F, 1.0F, 1.0F, 1.0F);
                }

                gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
                ++this.stageFrame;
            } else if (this.state == 2) {
                // The last stage frame is followed by 60 black frames before the activity returns
                // RESULT_OK.
                --this.countdown;
                gl.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
                gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
                if (this.countdown == 0) {
                    this.state = 0;
                    this.activity.setResult(Activity.RESULT_OK);
                    this.activity.finish();
                }
            }

        } else {
            if (this.frameCounter == 0) {
                this.startTimeMillis = System.currentTimeMillis();
            }

            ++this.frameCounter;
            gl.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // -19 is next to the highest Linux thread priority, -20; it applies to the GL thread.
        android.os.Process.setThreadPriority(-19);
        gl.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
    }
}
