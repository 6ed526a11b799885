/*
 * Callback receiving a control's new float value together with the view that changed.
 */
package com.brivirex.controls;

import android.view.View;

public interface ValueListener {
  void onValueChanged(View view, float value);
}
