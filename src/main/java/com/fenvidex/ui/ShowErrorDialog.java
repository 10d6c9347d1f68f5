/*
 * When run, builds and shows an AlertDialog that joins the message and the trimmed error text with
 * a blank line. It always adds OK, and adds a Details button only for non-blank details; that
 * button closes the first dialog and opens a second. It must run on the UI thread with a context
 * that can show windows, since run calls show directly.
 */
package com.fenvidex.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.fenvidex.businesscardreader.R;

/**
 * Error dialog: the message with the error text below it and an OK button. When details are given,
 * a Details button opens a second dialog with them. A Runnable, so it can also be posted to the UI
 * thread.
 */
public class ShowErrorDialog implements Runnable {
    private final Context context;
    private final String title;
    private final String message;
    private final String error;
    private final String details;

    /**
     * An empty title shows no title; an empty error shows the message alone.
     */
    public ShowErrorDialog(Context context, String title, String message, String error, String details) {
        this.context = context;
        this.title = title;
        this.message = message;
        this.error = error;
        this.details = details;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        // A null message becomes empty text, so the concatenation below never prints "null".
        String text = TextUtils.isEmpty(message) ? "" : message;
        // Whitespace-only errors are dropped. For example, message "Upload failed" with error "
        // timeout\n" shows "Upload failed\n\ntimeout".
        if (!TextUtils.isEmpty(error) && !TextUtils.isEmpty(error.trim())) {
            text = TextUtils.isEmpty(text) ? error.trim() : text + "\n\n" + error.trim();
        }
        builder.setMessage(text);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Uses the same blank test as error, so showDetails can trim details without a null check.
        if (!TextUtils.isEmpty(details) && !TextUtils.isEmpty(details.trim())) {
            builder.setNeutralButton(R.string.details, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The first dialog is dismissed before the second opens, so only the details
                    // dialog stays on screen.
                    dialog.dismiss();
                    showDetails();
                }
            });
        }
        // Back or a tap outside closes the dialog without any button.
        builder.setCancelable(true);
        builder.show();
    }

    private void showDetails() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.details);
        builder.setMessage(details.trim());
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
