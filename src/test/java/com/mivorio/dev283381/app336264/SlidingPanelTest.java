/*
 * Robolectric tests of SlidingPanel: that its animation listener hides the panel when an animation
 * ends, and that SavedState reads and writes one int after the superclass state, through its
 * CREATOR in both directions.
 */
package com.mivorio.dev283381.app336264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.view.AbsSavedState;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SlidingPanelTest {

    @Test
    public void panelHidesWhenItsAnimationEnds() {
        // A layout builds the panel from its attributes (animationDuration, read at index 0).
        SlidingPanel panel = new SlidingPanel(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.animationDuration, "500").build());
        // The listener is called directly with a null animation, so the test needs the end handler
        // not to use its argument.
        panel.animationListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void savedStateParcelsItsValueAfterTheSuperState() {
        Parcel parcel = Parcel.obtain();
        new View.BaseSavedState(AbsSavedState.EMPTY_STATE).writeToParcel(parcel, 0);
        parcel.writeInt(7);
        // Writing leaves the position at the end of the data, so it is rewound; CREATOR then reads
        // the superclass state first and the 7 after it.
        parcel.setDataPosition(0);
        SlidingPanel.SavedState state =
                (SlidingPanel.SavedState) SlidingPanel.SavedState.CREATOR.createFromParcel(parcel);
        assertEquals(7, state.value);

        Parcel copy = Parcel.obtain();
        state.writeToParcel(copy, 0);
        copy.setDataPosition(0);
        assertEquals(7, ((SlidingPanel.SavedState) SlidingPanel.SavedState.CREATOR.createFromParcel(copy)).value);
        assertTrue(SlidingPanel.SavedState.CREATOR.newArray(2) instanceof SlidingPanel.SavedState[]);
        parcel.recycle();
        copy.recycle();
    }
}
