/*
 * Wraps every subclass layout in a shared activity_title frame: both setContentView forms first
 * set that frame, then place the given layout or view in its container and make the container's
 * first child the support action bar.
 */
package com.sydalor.eminstall.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.sydalor.eminstall.R;

public abstract class ToolbarActivity extends AppCompatActivity {
    /**
     * The cast needs the frame's Toolbar to be the container's first child, ahead of the added
     * content.
     */
    private void setupToolbar(ViewGroup container) {
        this.setSupportActionBar((Toolbar)container.getChildAt(0));
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(R.layout.activity_title);
        ViewGroup container = this.findViewById(R.id.container);
        // Without a container the requested content is not added and no toolbar is set.
        if (container != null) {
            LayoutInflater.from(this).inflate(layoutResId, container);
            this.setupToolbar(container);
        }

    }

    @Override
    public void setContentView(View view) {
        super.setContentView(R.layout.activity_title);
        ViewGroup container = this.findViewById(R.id.container);
        if (container != null) {
            container.addView(view);
            this.setupToolbar(container);
        }

    }
}
