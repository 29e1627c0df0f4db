/*
 * Loads the URL from the launching Intent's url extra in a WebView with JavaScript enabled, and
 * hides the progress bar through ProgressHidingWebViewClient once a page finishes. Without a url
 * nothing loads, so the bar is never hidden.
 */
package com.sydalor.eminstall.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.sydalor.eminstall.R;

public final class SimpleWebViewActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_simple_web_view);
        String url = this.getIntent().getStringExtra("url");
        WebView webView = this.findViewById(R.id.simple_web_view);
        ProgressBar progressBar = this.findViewById(R.id.progress_bar);
        webView.getSettings().setJavaScriptEnabled(true);
        if (url != null) {
            webView.loadUrl(url);
        }

        webView.setWebViewClient(new ProgressHidingWebViewClient(progressBar));
    }
}
