/*
 * Checks that the screen's action bar takes the theme colour. The screen's accentColor must equal
 * ThemeHelper.getThemeColor, and the background of the framework's action bar container must be a
 * ColorDrawable of that colour.
 */
package com.mivorio.dev283381.app336264;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ThemeHelperTest {

    @Test
    public void themeColourOnTheScreensActionBar() {
        // The host's part: the screen binds AudioService.
        Application app = RuntimeEnvironment.getApplication();
        ScreenHost.bindAudioService(app);
        Radio56198 screen = Robolectric.buildActivity(Radio56198.class).setup().get();

        int barContainer = Resources.getSystem().getIdentifier("action_bar_container", "id", "android");
        View container = screen.getWindow().getDecorView().findViewById(barContainer);
        // The background is read from the View's private field by reflection; the cast fails
        // unless it is a ColorDrawable.
        ColorDrawable background = ReflectionHelpers.getField(container, "mBackground");
        assertEquals(ThemeHelper.getThemeColor(screen), screen.accentColor);
        assertEquals(screen.accentColor, background.getColor());
        // The bar must not show the up arrow, so the DISPLAY_HOME_AS_UP bit of its display options
        // must be clear.
        assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }
}
