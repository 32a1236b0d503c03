/*
 * Static helpers the screens call while setting up. They read the theme's primary colour, paint
 * the action bar with it, toggle the up affordance, pick the share title and give menu items a
 * chance to be handled globally. Each action bar method does nothing when the bar is null, so
 * callers need not check.
 */
package com.mivorio.dev283381.app336264;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * The screens' shared styling: the theme colour, the action bar coloured with it, the title used
 * as share text and the global options items. A null action bar is ignored.
 */
public final class ThemeHelper {

    private ThemeHelper() {
    }

    /**
     * The colour the activity's theme gives as its primary colour.
     */
    public static int getThemeColor(Activity activity) {
        TypedValue value = new TypedValue();
        // With the true flag, resolveAttribute follows references, so value.data holds the final
        // colour; if the theme lacks colorPrimary, data stays at its initial 0.
        activity.getTheme().resolveAttribute(android.R.attr.colorPrimary, value, true);
        return value.data;
    }

    /**
     * Turns the home / up affordance of the action bar on or off.
     */
    public static void setHomeEnabled(ActionBar actionBar, boolean enabled) {
        if (actionBar != null) {
            // Both calls are made together so the home button and its up arrow are always on or
            // off at once.
            actionBar.setHomeButtonEnabled(enabled);
            actionBar.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    /**
     * Colours the action bar with the theme colour.
     */
    public static void applyTheme(ActionBar actionBar, int themeColor) {
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(themeColor));
        }
    }

    /**
     * Each screen is launched as an app of its own, so the app title is the screen's title (its
     * label). The theme colour does not change it.
     */
    public static String getAppTitle(Activity activity, int themeColor) {
        // String.valueOf turns a null title into the text "null" instead of throwing.
        return String.valueOf(activity.getTitle());
    }

    /**
     * Global options: the shared default menu holds only items that the screens handle
     * themselves, so no item is left here and false hands it on to the superclass.
     */
    public static boolean handleMenuItem(Activity activity, MenuItem item) {
        return false;
    }
}
