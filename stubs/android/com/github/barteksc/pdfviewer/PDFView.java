// Stand-in for AndroidPdfViewer (com.github.barteksc.pdfviewer.PDFView). It does NOT render PDF
// content: load() reads the asset, checks the "%PDF-" header and counts pages by their
// "/Type /Page" entries; onDraw paints a white page placeholder with "Page x of n". Swipe, zoom
// and touch are not implemented.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {
    private static final Pattern PAGE = Pattern.compile("/Type ?/Page(?!s)");
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String assetName;
    private int pageCount;
    private int currentPage;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Starts configuring a load of the given asset (path inside assets/). */
    public Configurator fromAsset(String assetName) {
        return new Configurator(assetName);
    }

    public int getPageCount() { return pageCount; }

    /** Zero-based. */
    public int getCurrentPage() { return currentPage; }

    /** The asset last loaded successfully, or null. */
    public String getAssetName() { return assetName; }

    private void loadAsset(String name, int defaultPage) {
        byte[] bytes;
        try (InputStream in = getContext().getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            bytes = out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot open PDF asset " + name, e);
        }
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) throw new IllegalArgumentException("Not a PDF: " + name);
        int pages = 0;
        for (Matcher m = PAGE.matcher(text); m.find(); ) pages++;
        assetName = name;
        pageCount = pages;
        currentPage = Math.max(0, Math.min(defaultPage, pages - 1));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (assetName == null) return;
        paint.setColor(Color.WHITE);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(16 * getResources().getDisplayMetrics().density);
        int shown = pageCount == 0 ? 0 : currentPage + 1;
        canvas.drawText("Page " + shown + " of " + pageCount, getWidth() / 2f, getHeight() / 2f, paint);
    }

    /** Load options; enableSwipe is kept but has no effect. */
    public class Configurator {
        private final String assetName;
        private int defaultPage;
        private boolean enableSwipe = true;

        private Configurator(String assetName) {
            this.assetName = assetName;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            this.enableSwipe = enableSwipe;
            return this;
        }

        /** Loads now. Throws UncheckedIOException for a missing asset and
         * IllegalArgumentException for a non-PDF one; the view keeps its old state then. */
        public void load() {
            loadAsset(assetName, defaultPage);
        }
    }
}
