/*
 * Wraps a share-target adapter in a view whose enabled state follows whether the adapter holds at
 * least one entry.
 */
package com.mivorio.dev283381.app336264;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;

/**
 * A view offering the share targets of adapter b; it is enabled only while b has a target.
 */
class ActivityChooserView extends View {

    final BaseAdapter b;

    ActivityChooserView(Context context, BaseAdapter adapter) {
        super(context);
        b = adapter;
        updateAppearance();
    }

    /**
     * Nothing here registers for adapter changes, so callers must call this again after the
     * adapter's contents change, or the enabled state goes stale.
     */
    void updateAppearance() {
        setEnabled(b.getCount() > 0);
    }
}
