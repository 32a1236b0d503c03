/*
 * A LinearLayout that reads its animation duration from styled attributes, defaulting to 300 ms,
 * and loads the fade animation once when it is constructed. SavedState holds a single int written
 * after the superclass state and read back in the same order.
 */
package com.mivorio.dev283381.app336264;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

  private int       animationDuration  =   300;
  private boolean   isOpen             = false;
  private Animation animation          = null;

  /**
   * The listener is given this panel so its callbacks can act on it.
   */
  Animation.AnimationListener animationListener = new PanelAnimationListener( this );

  public SlidingPanel(Context context, AttributeSet attrs) {
    super( context, attrs );

    // get the attributes specified in attrs.xml using the name we included
    TypedArray typedArray = context.obtainStyledAttributes( attrs, Styleables.SlidingPanel, 0, 0 );

    // the animation duration
    animationDuration = typedArray.getInt( 0, 300 );

    typedArray.recycle();

    // create the animation
    animation = AnimationUtils.loadAnimation( context, R.anim.fade );
  }

  /**
   * Saved state of a SlidingPanel.
   */
  static class SavedState extends View.BaseSavedState {
    /**
     * Android uses CREATOR to rebuild SavedState from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new SavedStateCreator();
    int value;

    private SavedState( Parcel in ) {
      super( in );
      value = in.readInt();
    }

    /**
     * The unused byte only sets this constructor's signature apart from the private one, so code
     * outside the class can build a SavedState from a Parcel.
     */
    SavedState( Parcel in, byte unused ) {
      this( in );
    }

    @Override
    public void writeToParcel( Parcel out, int flags ) {
      super.writeToParcel( out, flags );
      out.writeInt( value );
    }
  }
}
