/*
 * Shared builder for a screen's basic dialog: the title is read from the activity at creation, and
 * OK only dismisses because its listener is null.
 */
package com.mivorio.dev283381.app336264;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Builds the screens' dialog 0, a plain dialog titled with the screen's title.
 */
public final class DialogFactory {

    private DialogFactory() {
    }

    public static Dialog create(Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(activity.getTitle())
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
