/*
 * Drives the navigation drawer on the support screen. Each test selects a menu item, lets the main
 * looper run the click, and checks the Intent that was started or the dialog that was shown. Many
 * tests then launch the target activity with that Intent to check what it renders. setUp prepares
 * the app and starts a fresh SupportActivity for every test. select performs the click and returns
 * the next started Intent; open checks that Intent's target class and builds the activity through
 * its full lifecycle.
 */
package com.sydalor.eminstall.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.material.navigation.NavigationView;
import com.sydalor.eminstall.R;
import com.sydalor.eminstall.ResourceIds;
import com.sydalor.eminstall.TestHost;
import com.sydalor.eminstall.activity.BlinkUpStatusCodeActivity;
import com.sydalor.eminstall.activity.PDFViewActivity;
import com.sydalor.eminstall.activity.SimpleWebViewActivity;
import com.sydalor.eminstall.activity.SupportActivity;
import com.sydalor.eminstall.reactnativebridge.RNChangePasswordActivity;
import com.sydalor.eminstall.ui.markdown.MarkdownActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The drawer's items, on SupportActivity, which shares them with the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MenuHelperTest {
    private SupportActivity activity;
    private NavigationView navigation;

    @Before
    public void setUp() {
        TestHost.prepare();
        activity = TestHost.start(SupportActivity.class);
        navigation = activity.findViewById(R.id.support_navigation_view);
    }

    /**
     * performIdentifierAction fires the item as a tap, and idling the main looper runs anything
     * the listener posted. getNextStartedActivity then consumes the recorded Intent, so successive
     * calls see successive starts.
     */
    private Intent select(int itemId) {
        navigation.getMenu().performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private <T extends AppCompatActivity> T open(Class<T> type, Intent intent) {
        // Checking the target class first makes a wrong destination fail here with a clear
        // message, before the activity is built from the Intent.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void supportHidesLogout() {
        // The menu is shared with the main screen, but on this screen the logout item must stay
        // hidden.
        assertFalse(navigation.getMenu().findItem(R.id.action_logout).isVisible());
    }

    @Test
    public void markdownPagesRenderTheirRawText() {
        // Each row pairs a drawer item with the raw resource its Intent must carry, and headings
        // lists the expected opening text of each rendered page in the same order.
        int[][] pages = {{R.id.action_about_blinkup, R.raw.about_blinkup}, {R.id.action_network_support, R.raw.network_support},
                {R.id.action_troubleshooting, R.raw.troubleshooting}};
        String[] headings = {"About BlinkUp", "Network Support", "Troubleshooting"};
        for (int i = 0; i < pages.length; i++) {
            Intent intent = select(pages[i][0]);
            assertEquals(pages[i][1], intent.getIntExtra(MarkdownActivity.EXTRA_MARKDOWN_RES_ID, 0));
            TextView text = open(MarkdownActivity.class, intent).findViewById(R.id.markdown);
            // The shown text starts with the heading and contains no "# " marker, so the markdown
            // was rendered and not shown as raw source.
            assertTrue(text.getText().toString().startsWith(headings[i]));
            assertFalse(text.getText().toString().contains("# "));
        }
    }

    @Test
    public void pdfItemsOpenTheirAssets() {
        int[] items = {R.id.action_about_emcb, R.id.action_cybersecurity_recommendations, R.id.action_instruction_leaflet};
        String[] names = {"about_emcb.pdf", "cybersecurity_recommendations.pdf", "emcb_instruction_manual.pdf"};
        for (int i = 0; i < items.length; i++) {
            PDFViewActivity pdfActivity = open(PDFViewActivity.class, select(items[i]));
            PDFView pdf = (PDFView) pdfActivity.findViewCached(ResourceIds.pdfViewId);
            // Each PDF is opened from the pdfs folder in the app's assets, and the loaded document
            // is expected to report one page.
            assertEquals("pdfs/" + names[i], pdf.getAssetName());
            assertEquals(1, pdf.getPageCount());
        }
    }

    @Test
    public void appInfoStatusCodesAndChangePassword() {
        // App info starts no activity; it shows a DialogFragment tagged "appInfo" whose "msg"
        // argument carries the version text.
        navigation.getMenu().performIdentifierAction(R.id.action_app_info, 0);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment info = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("appInfo");
        assertTrue(info.getArguments().getCharSequence("msg").toString().contains("Version 1.2.2"));

        BlinkUpStatusCodeActivity codes = open(BlinkUpStatusCodeActivity.class, select(R.id.action_blinkup_status_codes));
        assertEquals(View.VISIBLE, codes.findViewById(android.R.id.content).getVisibility());
        // The change-password item is checked only for its target class; that activity is not
        // launched here.
        assertEquals(RNChangePasswordActivity.class.getName(), select(R.id.action_change_password).getComponent().getClassName());
    }

    @Test
    public void eulaAndPrivacyPolicyOpenTheBrowser() {
        Intent eula = select(R.id.action_eula);
        // The EULA and privacy items start ACTION_VIEW Intents for external pages, leaving the
        // choice of app to the system.
        assertEquals(Intent.ACTION_VIEW, eula.getAction());
        assertEquals(Uri.parse("https://www.vendor.example/legal/end-user-license-agreement.html"), eula.getData());
        assertEquals(Uri.parse("https://www.vendor.example/legal/privacy-statement.html"), select(R.id.action_privacy_policy).getData());
    }

    @Test
    public void softwareLicensesLoadTheLocalPageAndHideProgressWhenDone() {
        SimpleWebViewActivity web = open(SimpleWebViewActivity.class, select(R.id.action_software_licenses));
        WebView webView = web.findViewById(R.id.simple_web_view);
        assertEquals("file:///android_asset/open_source_licenses.html", shadowOf(webView).getLastLoadedUrl());
        View progress = web.findViewById(R.id.progress_bar);
        // The progress bar is visible while the page loads.
        assertEquals(View.VISIBLE, progress.getVisibility());

        // The shadow WebView does not report finished loads by itself, so the test calls the
        // installed client's onPageFinished directly; that call must hide the bar as INVISIBLE.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, progress.getVisibility());
    }
}
