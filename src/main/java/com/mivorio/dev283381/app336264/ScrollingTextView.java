/*
 * A TextView that always reports itself as focused and ignores focus-loss events, so behaviour
 * that depends on focus, such as marquee scrolling, keeps running while other views hold focus.
 */
package com.mivorio.dev283381.app336264;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

  public ScrollingTextView(Context context) {
    super( context );
  }

  public ScrollingTextView(Context context, AttributeSet attrs) {
    super( context, attrs );
  }

  public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
    super( context, attrs, defStyle );
  }

  @Override
  public boolean isFocused() {
    return true;
  }

  @Override
  protected void onFocusChanged( boolean focused, int direction, Rect previouslyFocusedRect ) {
    // Only gaining focus is passed on, so the superclass never sees the view lose focus.
    if (focused) super.onFocusChanged( focused, direction, previouslyFocusedRect );
  }

  @Override
  public void onWindowFocusChanged( boolean focused ) {
    if (focused) super.onWindowFocusChanged( focused );
  }
}
