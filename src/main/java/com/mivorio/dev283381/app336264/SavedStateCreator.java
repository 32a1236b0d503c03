/*
 * Parcelable creator that rebuilds SlidingPanel.SavedState from a Parcel and allocates typed
 * arrays of it.
 */
package com.mivorio.dev283381.app336264;

import android.os.Parcel;
import android.os.Parcelable;

final class SavedStateCreator implements Parcelable.Creator {
  SavedStateCreator(){
  }
  @Override
  public final Object createFromParcel(Parcel source){
    // The byte argument only selects the package-level constructor that reads from the parcel.
    SlidingPanel.SavedState s = new SlidingPanel.SavedState(source, (byte)0);
   return s;
  }
  @Override
  public final Object[] newArray(int size){
   // Elements start as null; the parcel framework fills them.
   return new SlidingPanel.SavedState[size];
  }
}
