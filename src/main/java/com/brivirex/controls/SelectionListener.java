/*
 * Callback Keys uses to announce a touch-driven change of the selected key.
 */
package com.brivirex.controls;

public interface SelectionListener {
  void onSelectionChanged();
}
