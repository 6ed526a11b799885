/*
 * Callback through which SliderOverlay reports drag moves and the drag's finish, implemented by
 * Knob.
 */
package com.brivirex.controls;

public interface DragListener {
  void onDragEvent(DragEvent event);
}
