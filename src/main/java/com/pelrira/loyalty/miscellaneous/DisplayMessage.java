/*
 * Shows alert dialogs with a single button. displayError puts the message under the shared error
 * title. The OK button has no listener, so pressing it only closes the dialog.
 */
package com.pelrira.loyalty.miscellaneous;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.pelrira.loyalty.R;

public class DisplayMessage {

    public static void displayError(Context context, String message) {
        displayMessage(context, context.getString(R.string.error_msg_title), message);
    }

    public static void displayMessage(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.ok_button), null)
                .show();
    }
}
