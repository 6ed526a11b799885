/*
 * Shows a knob as one of 128 frames stacked vertically in a filmstrip bitmap, choosing the frame
 * from a value in 0..1. A down touch opens a SliderOverlay popup covering the knob's column from
 * the screen top to the visible display bottom. The overlay reports drags to onDragEvent, which
 * clamps each change and applies it, and a FINISH event or a click hides it again.
 * setBitmapResource must run before a touch, since it loads the bitmap and creates the overlay.
 */
package com.brivirex.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.brivirex.drawable.DrawableCache;

public class Knob extends View implements View.OnClickListener, DragListener {

  /**
   * Shared by all knobs and measured once by the first to get a bitmap; 0 means not yet measured.
   */
  private static int screenBottom = 0;
  private ValueListener listener;
  private Bitmap bitmap;
  private Rect destRect = new Rect(), srcRect = new Rect();
  private int frameHeight, frameWidth;
  private float value = 0.5f;
  /**
   * Matches the default value: round(0.5*127) is round(63.5), which is 64.
   */
  private int frameIndex = 64;
  private SliderOverlay overlay;
  private boolean dragging = false;

  public Knob(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public final float getValue() {
    return value;
  }

  public final void setValue(float value) {
    // Exact comparison skips no-op sets. The listener hears every change, but a redraw happens
    // only if the frame changes; moving from 0.5 to 0.503 stays on frame round(63.88)=64.
    if(this.value != value) {
      this.value = value;
      if(listener != null)
        listener.onValueChanged(this, this.value);
      int newFrameIndex = Math.round(value*127);
      if(frameIndex != newFrameIndex) {
        frameIndex = newFrameIndex;
        invalidate();
      }
    }
  }

  public final void setBitmapResource(int resourceId) {
    BitmapDrawable drawable = (BitmapDrawable)DrawableCache.getDrawable(resourceId);
    bitmap = drawable.getBitmap();
    // The bitmap must hold 128 frames; a 10240 px tall strip gives 80 px frames.
    frameHeight = bitmap.getHeight() / 128;
    frameWidth = bitmap.getWidth();
    if(screenBottom == 0) {
      Rect rect = new Rect();
      // The visible display bottom becomes the overlay's height.
      getWindowVisibleDisplayFrame(rect);
      screenBottom = rect.bottom;
    }
    setOnClickListener(this);
    overlay = new SliderOverlay(getContext(), null);
    // Routes the overlay's drag events back to this knob.
    overlay.listener = this;
  }

  public final void setValueListener(ValueListener listener) {
    this.listener = listener;
  }

  @Override
  public final void onDragEvent(DragEvent event) {
    if(event.type == DragEvent.MOVE) {
      // Adds the delta, then clamps to 0..1; value 0.99 with delta 0.03 becomes 1.
      float newValue = value + event.delta;
      if(newValue < 0)
        newValue = 0;
      if(newValue > 1)
        newValue = 1;
      setValue(newValue);
    }
    else if(event.type == DragEvent.FINISH) {
      overlay.hide();
      dragging = false;
    }
  }

  @Override
  public void onClick(View v) {
    // A click during a drag closes the overlay.
    if(dragging) {
      dragging = false;
      overlay.hide();
    }
  }

  @Override protected void onDraw(Canvas canvas) {
    getDrawingRect(destRect);
    if(bitmap != null) {
      // Draws the chosen frame at its natural size; the source rectangle picks frame frameIndex,
      // so frame 64 with 80 px frames starts at row 5120.
      destRect.right = frameWidth;
      destRect.bottom = frameHeight;
      srcRect.left = 0;
      srcRect.right = frameWidth;
      srcRect.top = frameHeight * frameIndex;
      srcRect.bottom = srcRect.top + frameHeight;
      canvas.drawBitmap(bitmap, srcRect, destRect, null);
    }
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Ignores the measure specs; 80x80 is a placeholder until a bitmap is set.
    if(bitmap != null)
      setMeasuredDimension(frameWidth, frameHeight);
    else
      setMeasuredDimension(80, 80);
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    // Only the first down opens the overlay; dragging stays true until FINISH or a click clears
    // it.
    if(event.getAction() == MotionEvent.ACTION_DOWN && !dragging) {
      dragging = true;
      int[] location = new int[2];
      getLocationInWindow(location);
      // Places the overlay at the knob's window x, one frame wide, from the top down to
      // screenBottom.
      overlay.showAt(getRootView(), location[0], frameWidth, screenBottom);
    }
    return true;
  }

}
