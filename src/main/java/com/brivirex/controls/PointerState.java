/*
 * Per-pointer record for TouchDispatcher: whether the pointer is down and which target owns it.
 */
package com.brivirex.controls;

public final class PointerState {
  private int pointerId;
  boolean pressed;
  TouchTarget target;

  PointerState(int pointerId) {
    this.pointerId = pointerId;
  }
}
