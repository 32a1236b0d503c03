package com.mivorio.dev283381.app336264;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

/**
 * Saved state of a SlidingPanel.
 */
class SlidingPanel$SavedState extends View.BaseSavedState {
  public static final Parcelable.Creator CREATOR = new SavedStateCreator();
  int value;

  private SlidingPanel$SavedState( Parcel in ) {
    super( in );
    value = in.readInt();
  }

  /**
   * The byte parameter only gives this constructor a signature distinct from the private one. It
   * is ignored.
   */
  SlidingPanel$SavedState( Parcel in, byte unused ) {
    this( in );
  }

  @Override
  public void writeToParcel( Parcel out, int flags ) {
    super.writeToParcel( out, flags );
    // The int is written after the superclass state, and the parcel constructor reads it in the
    // same order.
    out.writeInt( value );
  }
}
