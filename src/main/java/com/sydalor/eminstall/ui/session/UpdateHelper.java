package com.sydalor.eminstall.ui.session;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;

import com.sydalor.eminstall.R;
import com.sydalor.eminstall.activity.ConfirmDialogFragment;

/**
 * This utility class assists with redirecting the user to the market store for app upgrade,
 * as well as handling the visual prompt for the user encouraging them to upgrade.
 */
public abstract class UpdateHelper {

    private static ConfirmDialogFragment buildUpdateDialog(CharSequence message) {
        return new ConfirmDialogFragment.Builder()
                .setMessage(message)
                .setPositiveButtonId(R.string.download_new_version)
                .setNegativeButtonId(R.string.later)
                .build();
    }

    /**
     * Hands the store listing to whatever app handles market: links; startActivity throws
     * ActivityNotFoundException when none is installed.
     */
    public static void openStore(Context context) {
        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
        marketIntent.setData(Uri.parse("market://details?id=com.sydalor.drarevel"));
        context.startActivity(marketIntent);
    }

    public static void showUpdatePrompt(FragmentManager fm, CharSequence message) {

        // An empty message shows nothing, and the "versionCheck" tag keeps at most one update
        // dialog on screen at a time.
        if(TextUtils.isEmpty(message)) {
            return;
        }

        if(fm.findFragmentByTag("versionCheck") != null) {
            return;
        }

        ConfirmDialogFragment fragment = buildUpdateDialog(message);
        fragment.show(fm, "versionCheck");

    }
}
