/*
 * Tests the share ranking and the share menu against two share targets registered for one
 * plain-text send intent. The targets are registered in package manager order, mail then chat. An
 * ActivityRanker orders the targets by a weighted history of past choices, and each intentForItem
 * call both returns a target and records it as a choice. The order in which the assertions read
 * the targets is part of the test. The second test sends a menu click through
 * ShareItemClickListener and checks which activity the ShareActionProvider starts.
 */
package com.mivorio.dev283381.app336264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareRankingTest {

    /**
     * JUnit creates a new test instance for each test, so each test gets a fresh intent.
     */
    private final Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Listening to a station");

    /**
     * The registration order, mail before chat, is the order the ranking starts from when there is
     * no history.
     */
    @Before
    public void twoShareTargets() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(send, target("com.example.mail"));
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(send, target("com.example.chat"));
    }

    /**
     * Builds a bare target whose activity name is the package name plus ".Send". packageAt reads
     * the package back from the chosen intent's component.
     */
    private static ResolveInfo target(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Send";
        return info;
    }

    private static String packageAt(ActivityRanker ranker, int index) {
        return ranker.intentForItem(index).getComponent().getPackageName();
    }

    @Test
    public void targetsRankedByHistory() {
        ActivityRanker ranker = RankerSource.get(RuntimeEnvironment.getApplication(), "ranking.xml");
        // Before an intent is set, the ranker has no targets, so item 0 gives null.
        assertNull(ranker.intentForItem(0));
        ranker.setIntent(send);

        // With no history the order is the package manager's. Every choice is history: walking
        // back from the latest, each counts 0.95 times the one after it.
        assertEquals("com.example.mail", packageAt(ranker, 0));
        // One choice each: the latest (chat, 1) leads the earlier (mail, 0.95).
        assertEquals("com.example.chat", packageAt(ranker, 1));
        // mail again: 1 + 0.9025 leads chat's 0.95.
        assertEquals("com.example.mail", packageAt(ranker, 1));
        // Mail now leads with 1.9025 against chat's 0.95, so index 0 is mail, and this call adds
        // one more mail choice.
        assertEquals("com.example.mail", packageAt(ranker, 0));
    }

    @Test
    public void shareItemClickStartsTheChosenTarget() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShareActionProvider provider = new ShareActionProvider(activity);
        // A history file of its own keeps this provider's choices apart from the ranking test's
        // file.
        provider.setShareHistoryFileName("clicks.xml");
        provider.setShareIntent(send);

        // The menu item has id 1 and the title "chat". With no history, the targets stand in
        // registration order, mail then chat, and the click must start chat with the shared text
        // unchanged.
        new ShareItemClickListener(provider, (byte) 0)
                .onMenuItemClick(new ActionMenuItem(activity, 0, 1, 0, 0, "chat"));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, started.getAction());
        assertEquals("com.example.chat", started.getComponent().getPackageName());
        assertEquals("Listening to a station", started.getStringExtra(Intent.EXTRA_TEXT));
    }
}
