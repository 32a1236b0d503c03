/*
 * Hides a SlidingPanel when its animation finishes; start and repeat events are ignored.
 */
package com.mivorio.dev283381.app336264;

import android.view.View;
import android.view.animation.Animation;

final class PanelAnimationListener implements Animation.AnimationListener {
  final SlidingPanel panel;
  PanelAnimationListener(SlidingPanel panel){
   this.panel = panel;
  }
  @Override
  public final void onAnimationRepeat(Animation animation){
  }
  @Override
  public final void onAnimationEnd(Animation animation){
   // GONE rather than INVISIBLE, so the panel also stops taking layout space.
   panel.setVisibility(View.GONE);
  }
  @Override
  public final void onAnimationStart(Animation animation){
  }
}
