package com.talnovio.sunriseclock;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The Help menu's dialog: the app's help text and a button that closes it.
 */
public class helpDialog extends AlertDialog {

    public helpDialog(Context context) {
        super(context);
        setTitle(R.string.help_title);
        setMessage(context.getString(R.string.help_text));
        setButton(BUTTON_POSITIVE, "OK", (dialog, which) -> { });
    }
}
