/*
 * Extends the ActionBarSherlock share provider so that each share intent set on it is also passed
 * to the RankerSource for the current history file name. The name starts as the library default
 * and follows setShareHistoryFileName. That call must therefore come before setShareIntent, or the
 * intent reaches the source for the old name.
 */
package com.mivorio.dev283381.app336264;

import android.content.Context;
import android.content.Intent;

/**
 * The share action of a menu item: ActionBarSherlock's provider, which does the sharing. It keeps
 * its context and history file name where the app's share helpers read them, and hands the share
 * intent to the app's ranking of share targets too (RankerSource, read by ShareItemClickListener).
 */
public class ShareActionProvider extends com.actionbarsherlock.widget.ShareActionProvider {

    final Context context;
    String sourceName = DEFAULT_SHARE_HISTORY_FILE_NAME;
    ShareAvailability shareAvailability;

    public ShareActionProvider(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void setShareHistoryFileName(String shareHistoryFile) {
        super.setShareHistoryFileName(shareHistoryFile);
        sourceName = shareHistoryFile;
    }

    @Override
    public void setShareIntent(Intent shareIntent) {
        super.setShareIntent(shareIntent);
        RankerSource.get(context, sourceName).setIntent(shareIntent);
    }
}
