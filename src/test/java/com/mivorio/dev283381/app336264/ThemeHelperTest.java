package com.mivorio.dev283381.app336264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ThemeHelperTest {

    /** Styles its action bar as the radio screens do in onCreate and onStart. */
    public static class ThemedScreen extends SherlockListActivity {
        int themeColor = -1;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (themeColor == -1) {
                themeColor = ThemeHelper.getThemeColor(this);
            }
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                ThemeHelper.setHomeEnabled(actionBar, false);
                ThemeHelper.applyTheme(actionBar, themeColor);
            }
        }

        @Override
        protected void onStart() {
            super.onStart();
            ThemeHelper.applyTheme(getSupportActionBar(), themeColor);
        }
    }

    @Test
    public void themeColourOnTheScreensActionBar() {
        ThemedScreen screen = Robolectric.buildActivity(ThemedScreen.class).setup().get();

        int barContainer = Resources.getSystem().getIdentifier("action_bar_container", "id", "android");
        View container = screen.getWindow().getDecorView().findViewById(barContainer);
        ColorDrawable background = ReflectionHelpers.getField(container, "mBackground");
        assertEquals(screen.themeColor, background.getColor());
        assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertFalse(screen.themeColor == -1);

        // onStart passes the bar unchecked; a screen without one is left as it is.
        ThemeHelper.applyTheme(null, screen.themeColor);
    }
}
