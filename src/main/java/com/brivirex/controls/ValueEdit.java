/*
 * Text field that edits a number clamped to minValue..maxValue, 20..250 by default, shown with one
 * decimal or as an integer. It stays unfocusable until touched, so editing starts only with a tap.
 * An editor action parses the text, clamps and redisplays the value, makes the field unfocusable
 * again and notifies the listener.
 */
package com.brivirex.controls;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

public class ValueEdit extends EditText implements TextView.OnEditorActionListener {

  public float value;
  private float minValue = 20;
  private float maxValue = 250;
  private ValueListener listener;
  private boolean integerMode = false;
  private Handler handler = new Handler();

  public ValueEdit(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    setFocusable(false);
    setSelectAllOnFocus(true);
  }

  public final void setValue(float value) {
    this.value = value;
    if(this.value < minValue)
      this.value = minValue;
    if(this.value > maxValue)
      this.value = maxValue;
    // Pads to width 5; 120 in decimal mode becomes " 120.0".
    String text = String.format(integerMode ? "%5.0f" : "%5.1f", this.value);
    // Locales with a decimal comma would produce "120,0"; the dot keeps the text readable by
    // Float.parseFloat.
    setText(text.replace(",", "."));
    // Editor actions are handled only after the first setValue.
    setOnEditorActionListener(this);
  }

  public final void setValueListener(ValueListener listener) {
    this.listener = listener;
  }

  @Override
  public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
    // Text that does not parse as a float keeps the current value.
    float newValue = value;
    try {
      newValue = Float.parseFloat(getText().toString());
    } catch(NumberFormatException e) {
    }
    setValue(newValue);
    // Drops focusability until the next touch.
    setFocusable(false);
    if(listener != null)
      listener.onValueChanged(this, value);
    // False lets the default editor-action handling run as well.
    return false;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if(event.getAction() == MotionEvent.ACTION_DOWN) {
      // Both flags are needed for the field to take focus from a touch.
      setFocusable(true);
      setFocusableInTouchMode(true);
    }
    return super.onTouchEvent(event);
  }

}
