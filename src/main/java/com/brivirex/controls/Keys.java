/*
 * Draws a one-octave keyboard of seven white and five black keys from four drawables and lets a
 * touch select one key. Keys are numbered chromatically 0 to 11; whiteKeyToKey and blackKeyToKey
 * map drawing order to those numbers, and onDraw and onTouchEvent share the sizes that
 * updateKeySizes computes. Those sizes are set only after both loadDrawables and onLayout have
 * run, and nothing is drawn before loadDrawables. Touching the selected key again clears the
 * selection to -1, and the listener hears only of touch-driven changes.
 */
package com.brivirex.controls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.brivirex.RD3.R;

public class Keys extends View {
  private Drawable[] whiteDrawables = new Drawable[2];
  private Drawable[] blackDrawables = new Drawable[2];
  private boolean ready;
  /**
   * -1 means no key is selected.
   */
  private int pressedKey = -1;

  private Rect layoutRect = new Rect();
  private int whiteKeyWidth;
  private int blackKeyWidth;
  private int keyHeight;
  private int blackKeyHeight;
  private Rect keyRect = new Rect();
  private SelectionListener listener;
  private boolean laidOut;

  public Keys(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public final void setListener(SelectionListener listener) {
    this.listener = listener;
  }

  /**
   * Doubles the index and subtracts one from the fourth white key on, because no black key sits
   * between the third and fourth; index 3 gives 6-1=5 and index 6 gives 11, so the results are
   * 0,2,4,5,7,9,11.
   */
  private static int whiteKeyToKey(int index) {
    int key = index*2;
    if(index > 2)
      key--;
    return key;
  }

  /**
   * Gives odd numbers and adds one from the third black key on, to step over the gap; index 2
   * gives 5+1=6, so the results are 1,3,6,8,10.
   */
  private static int blackKeyToKey(int index) {
    int key = index*2+1;
    if(index > 1)
      key++;
    return key;
  }

  private void computeBlackKeyRect(int index, Rect rect) {
    // Centres the black key on the boundary after white key index, or index+1 once past the gap,
    // inside a 3 px margin; with whiteKeyWidth 40 and blackKeyWidth 24, index 2 gives
    // 3+40*4-12=151.
    rect.left = 3 + whiteKeyWidth * (1 + (index > 1 ? index + 1 : index)) - blackKeyWidth / 2;
    rect.right = rect.left + blackKeyWidth;
    rect.top = 3;
    rect.bottom = rect.top + blackKeyHeight;
  }

  private void updateKeySizes() {
    // Needs both the layout from onLayout and the drawables from loadDrawables; whichever of the
    // two runs last does the computation.
    if(laidOut && ready) {
      // Width minus a 3 px margin on each side, split into seven; width 286 gives 40, and the
      // dropped remainder is centred by onDraw.
      whiteKeyWidth = (layoutRect.width() - 6) / 7;
      keyHeight = layoutRect.height() - 6;
      // Black keys are scaled by the ratio of the artwork's intrinsic sizes, so they keep the
      // drawables' black-to-white proportions; integer division truncates.
      blackKeyWidth = (whiteKeyWidth * blackDrawables[0].getIntrinsicWidth()) / whiteDrawables[0].getIntrinsicWidth();
      blackKeyHeight = (keyHeight * blackDrawables[0].getIntrinsicHeight()) / whiteDrawables[0].getIntrinsicHeight();
    }
  }

  /**
   * Must be called before the view draws anything; index 1 in each array holds the pressed look.
   */
  public final void loadDrawables() {
    Resources resources = getContext().getResources();
    whiteDrawables[0] = resources.getDrawable(R.drawable.keys_white);
    whiteDrawables[1] = resources.getDrawable(R.drawable.keys_white_down);
    blackDrawables[0] = resources.getDrawable(R.drawable.keys_black);
    blackDrawables[1] = resources.getDrawable(R.drawable.keys_black_down);
    ready = true;
    updateKeySizes();
  }

  public final int getPressedKey() {
    return pressedKey;
  }

  /**
   * Only a different value has any effect; fromUI false lets code change the selection without
   * notifying the listener, and a redraw is requested in both cases.
   */
  public final void setPressedKey(int pressedKey, boolean fromUI) {
    if(this.pressedKey != pressedKey) {
      this.pressedKey = pressedKey;
      if(fromUI && listener != null)
        listener.onSelectionChanged();
      invalidate();
    }
  }

  @Override protected void onDraw(Canvas canvas) {
    boolean pressed;

    getDrawingRect(keyRect);

    if(ready) {
      // Draw white keys
      keyRect.left = (keyRect.width() - whiteKeyWidth*7) / 2;
      keyRect.right = keyRect.left + whiteKeyWidth;
      keyRect.top = 3;
      keyRect.bottom = keyRect.top + keyHeight;
      // Each step moves the rectangle one key width to the right.
      for(int i = 0; i < 7; ++i, keyRect.left = keyRect.right, keyRect.right += whiteKeyWidth) {
        pressed = whiteKeyToKey(i) == pressedKey;
        whiteDrawables[pressed ? 1 : 0].setBounds(keyRect);
        whiteDrawables[pressed ? 1 : 0].draw(canvas);
      }

      // Draw black keys
      for(int i = 0; i < 5; ++i) {
        // Black keys are drawn after the white ones so they paint on top of them.
        pressed = blackKeyToKey(i) == pressedKey;
        computeBlackKeyRect(i, keyRect);
        blackDrawables[pressed ? 1 : 0].setBounds(keyRect);
        blackDrawables[pressed ? 1 : 0].draw(canvas);
      }
    }
  }

  @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // Kept for updateKeySizes and for the white-key hit test in onTouchEvent.
    getDrawingRect(layoutRect);
    laidOut = true;
    updateKeySizes();
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    // Only a down changes the selection, but returning true consumes the whole gesture.
    if(event.getAction() == MotionEvent.ACTION_DOWN) {
      int x = (int)event.getX();
      int y = (int)event.getY();
      // A black key hit wins; otherwise the white index is x minus the centring offset, divided by
      // the key width and capped at 6. For example, width 286 and key width 40 give offset 3, so
      // x=130 gives 127/40=3, which is key 5.
      int newPressedKey;
      Rect rect = new Rect();

      // Check black keys
      int blackKey = -1;
      // Black keys are checked first because they lie over the white keys; where rectangles
      // overlap, the last match wins.
      for(int i = 0; i < 5; ++i) {
        computeBlackKeyRect(i, rect);
        if(rect.contains(x, y))
          blackKey = i;
      }

      // Otherwise fall back to the white key under the touch
      if(blackKey != -1)
        newPressedKey = blackKeyToKey(blackKey);
      else
        newPressedKey = whiteKeyToKey(Math.min((x - (layoutRect.width() - whiteKeyWidth*7) / 2) / whiteKeyWidth, 6));

      // Toggle notes
      setPressedKey(pressedKey == newPressedKey ? -1 : newPressedKey, true);
    }
    return true;
  }
}
