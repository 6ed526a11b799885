/*
 * Draws a translucent, outlined popup that turns finger movement into DragEvents for its listener.
 * showAt opens the PopupWindow and registers with TouchDispatcher; the popup is not touchable, so
 * touches arrive through the dispatcher calling onTouchEvent. Vertical drags report 0.003 per
 * pixel moved up, once 130 ms have passed since the down. A quick tap, other than the gesture that
 * opened the overlay, makes release send FINISH. hide unregisters and dismisses.
 */
package com.brivirex.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

public class SliderOverlay extends View implements TouchTarget {
  private Paint paint;
  private boolean vertical;
  private boolean pressed;
  private PopupWindow popup;
  private Rect bounds;
  private boolean visible;
  private boolean shownOnDown;
  private float lastPosition;
  DragListener listener;
  private Rect drawRect = new Rect();
  private long downTime;

  public SliderOverlay(Context context, AttributeSet attrs) {
    super(context, attrs);
    paint = new Paint();
    paint.setColor(Color.BLUE);
    paint.setStyle(Paint.Style.STROKE);
    listener = null;
    pressed = false;
    // The initial 64x100 size is replaced by showAt; false keeps the popup unfocusable.
    popup = new PopupWindow(this, 64, 100, false);
    popup.setTouchable(false);
  }

  public final void showAt(View parent, int screenX, int width, int height) {
    vertical = true;
    // Screen-space rectangle used by the dispatcher's hit test, from the top down to height.
    bounds = new Rect(screenX, 0, screenX + width, height);
    popup.setWidth(width);
    popup.setHeight(height);
    popup.showAtLocation(parent, Gravity.NO_GRAVITY, screenX, 0);
    // Marks the opening gesture, so its up is not counted as a tap.
    shownOnDown = true;
    visible = true;
    TouchDispatcher.getInstance().addTarget(this);
  }

  @Override
  public final void release() {
    if(listener != null) {
      listener.onDragEvent(new DragEvent(DragEvent.FINISH, 0));
    }
  }

  public final void hide() {
    TouchDispatcher.getInstance().removeTarget(this);
    popup.dismiss();
  }

  @Override protected void onDraw(Canvas canvas) {
    // Set only by showAt, so nothing is drawn before the first show.
    if(visible) {
      if(pressed)
        canvas.drawARGB(100, 0, 0, 255);
      else
        canvas.drawARGB(64, 0, 0, 128);
      getDrawingRect(drawRect);
      // Pulls the right and bottom edges in by one so the stroked outline stays inside the view.
      drawRect.right--;
      drawRect.bottom--;
      canvas.drawRect(drawRect, paint);
    }
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    if(event.getAction() == MotionEvent.ACTION_DOWN) {
      // Coordinate on the drag axis where the last reported delta ended.
      lastPosition = vertical ? event.getRawY() : event.getRawX();
      pressed = true;
      downTime = event.getEventTime();
      invalidate();
    }
    if(event.getAction() == MotionEvent.ACTION_MOVE) {
      if(listener != null && pressed) {
        long t = event.getEventTime() - downTime;
        // Moves within 130 ms of the down are dropped without updating lastPosition, so the first
        // delta reported covers all movement since the down.
        if(t > 130) {
          float delta;
          if(vertical) {
            float y = event.getRawY();
            // Upward is positive: lastPosition 500 and y 400 give 0.003*100=0.3.
            delta = 0.003f * (lastPosition - y);
            lastPosition = y;
          }
          else {
            float x = event.getRawX();
            // Horizontal drags report 0.005 per pixel, with rightward as positive.
            delta = 0.005f * (x - lastPosition);
            lastPosition = x;
          }
          listener.onDragEvent(new DragEvent(DragEvent.MOVE, delta));
        }
      }
    }
    if(event.getAction() == MotionEvent.ACTION_UP) {
      pressed = false;
      invalidate();
      // Gesture length measured from the event's own down time.
      long t = event.getEventTime() - event.getDownTime();
      // The opening gesture's up is skipped; any later tap shorter than 130 ms sends FINISH, which
      // Knob answers by hiding.
      if(!shownOnDown && t < 130)
        release();
      shownOnDown = false;
    }
    return true;
  }

  @Override
  public final Rect getBounds() {
    return bounds;
  }

  @Override
  public final boolean isTouched() {
    // While true, TouchDispatcher.addTarget will not evict this overlay.
    return pressed;
  }
}
