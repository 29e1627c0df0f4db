/*
 * Wraps FrameRenderer in a GLSurfaceView that forwards setStage and getFrameRate to it. The view
 * measures itself smaller than the space it is offered: either scaled so that its longer side fits
 * maxSideLength, or at exactly half size.
 */
package com.drarevel.blinkup;

import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;

public class FrameSurfaceView extends GLSurfaceView {
    private final float maxSideLength;
    private final FrameRenderer renderer;
    private final boolean scaleToHalf;

    public FrameSurfaceView(BlinkupActivity activity, float maxSideLength) {
        super(activity);
        this.scaleToHalf = false;
        this.maxSideLength = maxSideLength;
        this.renderer = new FrameRenderer(activity);
        this.setRenderer(this.renderer);
    }

    public FrameSurfaceView(BlinkupActivity activity, boolean scaleToHalf) {
        super(activity);
        // -1 means no cap; onMeasure checks for this exact value.
        this.maxSideLength = -1.0F;
        this.scaleToHalf = scaleToHalf;
        this.renderer = new FrameRenderer(activity);
        this.setRenderer(this.renderer);
    }

    public void setStage(Stage stage) {
        this.renderer.setStage(stage);
    }

    public float getFrameRate() {
        return this.renderer.getFrameRate();
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        float longerSide;
        float scale;
        int actualWidth = GLSurfaceView.getDefaultSize(this.getSuggestedMinimumWidth(), widthSpec);
        int actualHeight = GLSurfaceView.getDefaultSize(this.getSuggestedMinimumHeight(), heightSpec);
        // With 1080x1920 offered and a cap of 960, the longer side is the height, so the scale is
        // 960/1920 = 0.5 and the result is 540x960. Sides within the cap keep scale 1.
        scale = 1.0F;
        if (this.maxSideLength != -1.0F) {
            if (actualWidth > actualHeight) {
                longerSide = actualWidth;
                if (longerSide > this.maxSideLength) {
                    scale = this.maxSideLength / longerSide;
                }
            } else {
                longerSide = actualHeight;
                if (longerSide > this.maxSideLength) {
                    scale = this.maxSideLength / longerSide;
                }
            }
        }

        // Set only by the second constructor, whose cap is -1, so the two modes never combine.
        if (this.scaleToHalf) {
            scale = 0.5F;
        }

        // Casting truncates, so a width of 1081 at scale 0.5 becomes 540.
        this.setMeasuredDimension((int)(actualWidth * scale), (int)(actualHeight * scale));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
        Surface surface = holder.getSurface();
        // Surface.setFrameRate exists only from API 30.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Asks the system to run this surface at 60 fps.
            surface.setFrameRate(60.0F, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
        }
    }
}
