/*
 * Handles taps in the navigation drawer by mapping each menu item id to one action. Depending on
 * the item, it shows bundled markdown, a bundled PDF or a local HTML page in the app's own
 * activities, opens a remote page in an external viewer, starts the change-password or status-code
 * screens, or shows an app info dialog. setupMenuItemListeners installs the single listener. Every
 * helper it calls takes the hosting activity and starts the next screen from it. The class holds
 * no per-activity state, so the one shared INSTANCE serves every caller.
 */
package com.sydalor.eminstall.model;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.sydalor.eminstall.MessageDialogFragment;
import com.sydalor.eminstall.R;
import com.sydalor.eminstall.activity.BlinkUpStatusCodeActivity;
import com.sydalor.eminstall.activity.PDFViewActivity;
import com.sydalor.eminstall.activity.SimpleWebViewActivity;
import com.sydalor.eminstall.reactnativebridge.RNChangePasswordActivity;
import com.sydalor.eminstall.ui.markdown.MarkdownActivity;
import com.google.android.material.navigation.NavigationView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Helper class which holds the logic for handling navigation menu item clicks.
 */
public final class MenuHelper {
    /**
     * The constructor is private, so this is the only instance, and the listener reaches the
     * helpers through it.
     */
    public static final MenuHelper INSTANCE = new MenuHelper();
    /**
     * Locale.US keeps the year in ASCII digits whatever the device locale is.
     */
    private static final SimpleDateFormat TWO_DIGIT_YEAR_FORMAT = new SimpleDateFormat("yy", Locale.US);

    private MenuHelper() {
    }

    /**
     * Passes the raw resource id under MarkdownActivity's own extra key constant, so sender and
     * receiver share one key.
     */
    final void goToMarkdownActivity(AppCompatActivity activity, int rawResourceId) {
        Intent intent = new Intent(activity, MarkdownActivity.class);
        intent.putExtra(MarkdownActivity.EXTRA_MARKDOWN_RES_ID, rawResourceId);
        activity.startActivity(intent);
    }

    final void openLocalHTML(AppCompatActivity activity, String url) {
        Intent intent = new Intent(activity, SimpleWebViewActivity.class);
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }

    final void openPDFAsset(AppCompatActivity activity, String assetName) {
        Intent intent = new Intent(activity, PDFViewActivity.class);
        // assetName is an asset file name such as "about_emcb.pdf".
        intent.putExtra("name", assetName);
        activity.startActivity(intent);
    }

    /**
     * Uses an implicit ACTION_VIEW intent, so the system picks an installed browser or viewer.
     * startActivity throws ActivityNotFoundException if no app can handle the URI.
     */
    final void openRemoteURL(AppCompatActivity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        activity.startActivity(intent);
    }

    /**
     * Fills the app_info_msg string resource with four format arguments, then shows it, rendered
     * as HTML, in a dialog tagged "appInfo".
     */
    final void showAppInfoDialog(AppCompatActivity activity) {
        Spanned styledMessage;
        String year = TWO_DIGIT_YEAR_FORMAT.format(Calendar.getInstance().getTime());
        // Version, build stamp, git SHA and the current two-digit year
        String message = activity.getString(R.string.app_info_msg, "1.2.2", "20220525-215701", "38f772caa", year);
        // From API 24 (N), the overload that takes flags is used so that CSS color styles in the
        // message are kept. Older releases only have the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            styledMessage = Html.fromHtml(message, Html.FROM_HTML_OPTION_USE_CSS_COLORS, null, null);
        } else {
            styledMessage = Html.fromHtml(message);
        }
        new MessageDialogFragment.Builder().setMessage(styledMessage).build().showSafely(activity.getSupportFragmentManager(), "appInfo");
    }

    final void showBlinkUpStatusCodes(AppCompatActivity activity) {
        activity.startActivity(new Intent(activity, BlinkUpStatusCodeActivity.class));
    }

    final void showChangePassword(AppCompatActivity activity) {
        activity.startActivity(new Intent(activity, RNChangePasswordActivity.class));
    }

    /**
     * Replaces any listener already set on navigationView. The listener captures activity and
     * keeps it for as long as the view holds the listener.
     */
    public final void setupMenuItemListeners(final AppCompatActivity activity, NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public final boolean onNavigationItemSelected(MenuItem menuItem) {
                // Every branch, including unknown ids, returns true, so the tap is always reported
                // as handled and the item is shown as selected.
                switch (menuItem.getItemId()) {
                    case R.id.action_about_blinkup:
                        MenuHelper.INSTANCE.goToMarkdownActivity(activity, R.raw.about_blinkup);
                        return true;
                    case R.id.action_about_emcb:
                        MenuHelper.INSTANCE.openPDFAsset(activity, "about_emcb.pdf");
                        return true;
                    case R.id.action_app_info:
                        MenuHelper.INSTANCE.showAppInfoDialog(activity);
                        return true;
                    case R.id.action_blinkup_status_codes:
                        MenuHelper.INSTANCE.showBlinkUpStatusCodes(activity);
                        return true;
                    case R.id.action_change_password:
                        MenuHelper.INSTANCE.showChangePassword(activity);
                        return true;
                    case R.id.action_cybersecurity_recommendations:
                        MenuHelper.INSTANCE.openPDFAsset(activity, "cybersecurity_recommendations.pdf");
                        return true;
                    case R.id.action_eula:
                        MenuHelper.INSTANCE.openRemoteURL(activity, "https://www.vendor.example/legal/end-user-license-agreement.html");
                        return true;
                    case R.id.action_instruction_leaflet:
                        MenuHelper.INSTANCE.openPDFAsset(activity, "emcb_instruction_manual.pdf");
                        return true;
                    case R.id.action_network_support:
                        MenuHelper.INSTANCE.goToMarkdownActivity(activity, R.raw.network_support);
                        return true;
                    case R.id.action_privacy_policy:
                        MenuHelper.INSTANCE.openRemoteURL(activity, "https://www.vendor.example/legal/privacy-statement.html");
                        return true;
                    case R.id.action_software_licenses:
                        MenuHelper.INSTANCE.openLocalHTML(activity, "file:///android_asset/open_source_licenses.html");
                        return true;
                    case R.id.action_troubleshooting:
                        MenuHelper.INSTANCE.goToMarkdownActivity(activity, R.raw.troubleshooting);
                        return true;
                    default:
                        return true;
                }
            }
        });
    }
}
