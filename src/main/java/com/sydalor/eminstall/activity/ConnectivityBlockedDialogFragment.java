/*
 * Shows a custom-layout dialog explaining that connectivity is blocked, with its message rendered
 * from an HTML string. Tapping the message opens a fixed troubleshooting web page through an
 * ACTION_VIEW intent, and a done button dismisses the dialog. Views missing from the layout are
 * skipped, and showSafely swallows IllegalStateException from show.
 */
package com.sydalor.eminstall.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.sydalor.eminstall.R;

public class ConnectivityBlockedDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        View contentView = LayoutInflater.from(this.getActivity()).inflate(R.layout.dialog_connectivity_blocked, null);
        TextView msgView = contentView.findViewById(R.id.msg);
        if (msgView != null) {
            // The listener covers the whole message view, so a tap anywhere on it opens the page,
            // not only a tap on a link inside the HTML.
            msgView.setText(Html.fromHtml(this.getString(R.string.connectivity_blocked_msg)));
            msgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://drarevel.com/docs/troubleshooting/networks/"));
                    ConnectivityBlockedDialogFragment.this.startActivity(intent);
                }
            });
        }

        // The dialog is created before the done button is wired, so the click listener can capture
        // it as a final local and dismiss it.
        final AlertDialog dialog = (new AlertDialog.Builder(this.getActivity())).setView(contentView).create();
        View doneButton = contentView.findViewById(R.id.done_button);
        if (doneButton != null) {
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }

        return dialog;
    }

    /**
     * Calls show and ignores IllegalStateException, so callers need not check state first.
     */
    public void showSafely(FragmentManager manager, String tag) {
        try {
            this.show(manager, tag);
        } catch (IllegalStateException e) {
            // The dialog cannot be shown in the current state; ignore
        }

    }
}
