/*
 * Contract TouchDispatcher uses: hit bounds, event delivery, touched state and release on
 * eviction.
 */
package com.brivirex.controls;

import android.graphics.Rect;
import android.view.MotionEvent;

public interface TouchTarget {
  void release();
  boolean onTouchEvent(MotionEvent event);
  Rect getBounds();
  boolean isTouched();
}
