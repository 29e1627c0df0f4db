package com.drarevel.blinkup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;

/**
 * The display's part of a BlinkUp: Robolectric draws no GL frames, so this opens the flashing
 * screen the app started and hands its FrameRenderer frames at 60 fps, recording each shade.
 */
public final class BlinkupHost {
    private BlinkupHost() {
    }

    /** Plays the flashing screen to its end and returns the stage's shades, one per frame. */
    public static List<Integer> play(Intent blinkupIntent) throws Exception {
        assertEquals(BlinkupActivity.class.getName(), blinkupIntent.getComponent().getClassName());
        BlinkupActivity activity = Robolectric.buildActivity(BlinkupActivity.class, blinkupIntent).setup().get();
        FrameSurfaceView view = (FrameSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Field field = FrameSurfaceView.class.getDeclaredField("renderer");
        field.setAccessible(true);
        FrameRenderer renderer = (FrameRenderer) field.get(view);

        List<Integer> shades = new ArrayList<>();
        float[] clear = new float[1];
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (proxy, method, args) -> {
            if (method.getName().equals("glClearColor")) {
                clear[0] = (Float) args[0];
            } else if (method.getName().equals("glClear")) {
                shades.add(clear[0] == 0f ? 0 : clear[0] == 1f ? 2 : 1);
            }
            return null;
        });
        renderer.onSurfaceCreated(gl, null);
        shades.clear();
        // Black frames while the rate is measured, until the screen hands over the stage.
        for (int i = 0; i < 60; i++) {
            renderer.onDrawFrame(gl);
            Thread.sleep(1000 / 60);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shades.clear();
        for (int frame = 0; frame < 100000 && !activity.isFinishing(); frame++) {
            renderer.onDrawFrame(gl);
        }
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The last 60 are the black frames after the stage.
        return shades.subList(0, shades.size() - 60);
    }
}
