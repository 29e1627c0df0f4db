/*
 * Builds a confirm dialog from a Bundle of arguments and reports a result to the hosting activity
 * when that activity implements ResultListener. The nested Builder fills the Bundle, build
 * attaches it as the fragment's arguments, and onCreateDialog reads it back with defaults. A
 * positive click sends RESULT_OK and sets resultSent, so the dismiss that follows stays silent;
 * any other close sends RESULT_CANCELED from onDismiss. Each result carries the request code, 1000
 * when none was set, and an Intent holding all the arguments.
 */
package com.sydalor.eminstall.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.sydalor.eminstall.R;

public class ConfirmDialogFragment extends DialogFragment {
    // Set once a result was delivered, so dismissing does not report a second one
    Boolean resultSent = false;

    /**
     * The flag is set before the activity check, so a later dismiss adds nothing even when no
     * listener got the first result. Putting every argument in the Intent lets one listener tell
     * its dialogs apart by requestCode or other keys.
     */
    private void sendResult(int result) {
        this.resultSent = true;
        FragmentActivity activity = this.getActivity();
        if (activity != null && activity instanceof ResultListener) {
            Intent intent = new Intent();
            intent.putExtras(this.getArguments());
            ((ResultListener)activity).onDialogResult(this.getArguments().getInt("requestCode", 1000), result, intent);
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // Zero means unset for the title and message ids, while the button labels fall back to
        // confirm_continue and cancel.
        int titleId = this.getArguments().getInt("titleId", 0);
        int msgId = this.getArguments().getInt("msgId", 0);
        CharSequence msg = this.getArguments().getCharSequence("msg");
        int positiveButtonId = this.getArguments().getInt("positiveButtonId", R.string.confirm_continue);
        int negativeButtonId = this.getArguments().getInt("negativeButtonId", R.string.cancel);
        // The negative button has no listener; its RESULT_CANCELED comes from onDismiss.
        AlertDialog.Builder builder = (new AlertDialog.Builder(this.getActivity())).setNegativeButton(negativeButtonId, null).setPositiveButton(positiveButtonId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ConfirmDialogFragment.this.sendResult(Activity.RESULT_OK);
            }
        });
        if (titleId != 0) {
            builder.setTitle(titleId);
        }

        // A message id takes precedence over a text message; with neither set, the dialog shows no
        // message.
        if (msgId != 0) {
            builder.setMessage(msgId);
        } else if (msg != null) {
            builder.setMessage(msg);
        }

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Any close without a confirm, such as back or the negative button, reports RESULT_CANCELED.
        if (!this.resultSent) {
            this.sendResult(Activity.RESULT_CANCELED);
        }
        super.onDismiss(dialog);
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

    /**
     * Collects options in one Bundle that build hands to the fragment as its arguments, with each
     * setter returning this for chaining. No setter writes msgId, so a message set through this
     * Builder always travels under the msg text key.
     */
    public static class Builder {
        private final Bundle args = new Bundle();

        public ConfirmDialogFragment build() {
            ConfirmDialogFragment fragment = new ConfirmDialogFragment();
            fragment.setArguments(this.args);
            return fragment;
        }

        public Builder setMessage(CharSequence msg) {
            this.args.putCharSequence("msg", msg);
            return this;
        }

        public Builder setNegativeButtonId(int id) {
            this.args.putInt("negativeButtonId", id);
            return this;
        }

        public Builder setPositiveButtonId(int id) {
            this.args.putInt("positiveButtonId", id);
            return this;
        }

        public Builder setRequestCode(int requestCode) {
            this.args.putInt("requestCode", requestCode);
            return this;
        }

        public Builder setTitleId(int id) {
            this.args.putInt("titleId", id);
            return this;
        }
    }
}
