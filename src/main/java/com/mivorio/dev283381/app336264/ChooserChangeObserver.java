/*
 * Refreshes an ActivityChooserView whenever its observed data set reports a change.
 */
package com.mivorio.dev283381.app336264;

import android.database.DataSetObserver;

final class ChooserChangeObserver extends DataSetObserver{
    final ActivityChooserView chooser;
    ChooserChangeObserver(ActivityChooserView chooser1){
     super();
     chooser = chooser1;
    }
    @Override
    public final void onChanged(){
     super.onChanged();
     // Asks the chooser to redraw, so it reflects the new data.
     chooser.updateAppearance();
    }
}
