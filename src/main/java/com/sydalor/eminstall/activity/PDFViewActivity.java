/*
 * Shows a PDF from the app's assets under pdfs/, named by the launching Intent's name extra,
 * opened at the first page with swiping enabled.
 */
package com.sydalor.eminstall.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.sydalor.eminstall.R;
import com.sydalor.eminstall.ResourceIds;
import com.github.barteksc.pdfviewer.PDFView;

import java.util.HashMap;

public final class PDFViewActivity extends AppCompatActivity {
    private HashMap viewCache;

    /**
     * The map is created on first use and keyed by id. A null lookup is stored too, but a stored
     * null reads back as a miss, so a missing view is searched again on every call.
     */
    public View findViewCached(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View)this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_about_emcb);
        String name = this.getIntent().getStringExtra("name");
        ((PDFView)this.findViewCached(ResourceIds.pdfViewId)).fromAsset("pdfs/" + name).defaultPage(0).enableSwipe(true).load();
    }
}
