/*
 * Shows a progress dialog from a custom layout, configured through a Bundle that the nested
 * Builder fills and build attaches as arguments. onCreateDialog reads the message id and whether
 * to hide the cancel button. The cancel button cancels the dialog, which reaches onCancel and
 * reports RESULT_CANCELED to a ResultListener host, with all arguments in the Intent so the host
 * sees the keys it set.
 */
package com.sydalor.eminstall.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.sydalor.eminstall.R;

public class ProgressDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // msgId is -1 when the Builder did not set one; the message view then keeps the layout's text.
        int msgId = this.getArguments().getInt("msgId", -1);
        View contentView = LayoutInflater.from(this.getActivity()).inflate(R.layout.dialog_progress, null);
        TextView msgView = contentView.findViewById(R.id.msg);
        if (msgView != null && msgId != -1) {
            msgView.setText(msgId);
        }

        // The dialog is created before the button is wired so the listener can capture it; calling
        // cancel rather than dismiss is what makes onCancel report a result.
        final AlertDialog dialog = (new AlertDialog.Builder(this.getActivity())).setView(contentView).create();
        View cancelButton = contentView.findViewById(R.id.cancel_button);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.cancel();
                }
            });
            int visibility;
            // INVISIBLE, so a hidden button keeps its space.
            if (this.getArguments().getBoolean("hideCancelButton", false)) {
                visibility = View.INVISIBLE;
            } else {
                visibility = View.VISIBLE;
            }

            // Hiding the button does not make the dialog non-cancelable, so back still cancels it
            // and reports RESULT_CANCELED.
            cancelButton.setVisibility(visibility);
        }

        return dialog;
    }

    /**
     * Reports RESULT_CANCELED on any cancel, including back, with requestCode defaulting to 1006. A plain
     * dismiss reports nothing.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        FragmentActivity activity = this.getActivity();
        // instanceof is false when getActivity returns null, so a detached fragment reports
        // nothing.
        if (activity instanceof ResultListener) {
            Intent intent = new Intent();
            intent.putExtras(this.getArguments());
            ((ResultListener)activity).onDialogResult(this.getArguments().getInt("requestCode", 1006), Activity.RESULT_CANCELED, intent);
        }

    }

    /**
     * Ignores IllegalStateException from show, so callers need not check the fragment manager's
     * state first.
     */
    public void showSafely(FragmentManager manager, String tag) {
        try {
            this.show(manager, tag);
        } catch (IllegalStateException e) {
            // The dialog cannot be shown in the current state; ignore
        }

    }

    /**
     * Setters return this for chaining; keys left unset fall back to -1 for the message, false for
     * hiding the button and 1006 for the request code.
     */
    public static class Builder {
        private final Bundle args = new Bundle();

        public ProgressDialogFragment build() {
            ProgressDialogFragment fragment = new ProgressDialogFragment();
            fragment.setArguments(this.args);
            return fragment;
        }

        public Builder setHideCancelButton(boolean hide) {
            this.args.putBoolean("hideCancelButton", hide);
            return this;
        }

        public Builder setMessageId(int msgId) {
            this.args.putInt("msgId", msgId);
            return this;
        }

        public Builder setRequestCode(int requestCode) {
            this.args.putInt("requestCode", requestCode);
            return this;
        }
    }
}
