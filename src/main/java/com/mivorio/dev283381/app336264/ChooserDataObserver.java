/*
 * Passes change and invalidation events from the observed data on to the chooser's field b by
 * calling the matching notify method.
 */
package com.mivorio.dev283381.app336264;

import android.database.DataSetObserver;

final class ChooserDataObserver extends DataSetObserver {
    final ActivityChooserView chooser;

    ChooserDataObserver(ActivityChooserView chooser) {
        this.chooser = chooser;
    }

    @Override
    public final void onChanged() {
        super.onChanged();
        chooser.b.notifyDataSetChanged();
    }

    @Override
    public final void onInvalidated() {
        super.onInvalidated();
        chooser.b.notifyDataSetInvalidated();
    }
}
