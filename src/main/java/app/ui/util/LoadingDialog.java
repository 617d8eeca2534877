/*
 * Wraps a small spinner in a dialog the user can't cancel, which the caller shows and hides.
 */
package app.ui.util;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The type Loading dialog
 */
public class LoadingDialog {
    public ProgressBar progressBar;
    public AlertDialog dialog;

    /**
     * Instantiates a new Loading dialog.
     *
     * @param context the context
     */
    public LoadingDialog(Context context) {
        progressBar = new ProgressBar(context, (AttributeSet) null,
                android.R.attr.progressBarStyleSmall);
        // With setCancelable(false), back presses and outside touches don't close it, so only
        // dismiss() does.
        dialog = new AlertDialog.Builder(context).setView(progressBar)
                .setCancelable(false)
                .create();
    }

    /**
     * Dismiss.
     */
    public void dismiss() {
        // Exceptions are swallowed, so a dismiss after the dialog's window has gone doesn't crash
        // the caller.
        try {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Show.
     */
    public void show() {
        try {
            // The transparent window background leaves only the spinner visible; any failure to
            // show is ignored.
            dialog.getWindow()
                    .setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.show();
        } catch (Exception ignored) {
        }
    }
}
