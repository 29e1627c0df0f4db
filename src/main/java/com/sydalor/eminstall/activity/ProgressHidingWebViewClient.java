/*
 * Hides the given progress bar whenever a WebView finishes loading a page; this client never shows
 * it again, so the bar stays hidden after the first finished page.
 */
package com.sydalor.eminstall.activity;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public final class ProgressHidingWebViewClient extends WebViewClient {
    final ProgressBar progressBar;

    ProgressHidingWebViewClient(ProgressBar progressBar) {
        super();
        this.progressBar = progressBar;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // INVISIBLE, so the bar keeps its space in the layout.
        this.progressBar.setVisibility(View.INVISIBLE);
    }
}
