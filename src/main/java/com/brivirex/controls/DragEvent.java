/*
 * Carries one drag notification: its kind, FINISH or MOVE, and the change in value as delta.
 */
package com.brivirex.controls;

public final class DragEvent {
  public static final int FINISH = 1;
  public static final int MOVE = 2;

  int type;
  float delta;

  protected DragEvent(int type, float delta) {
    this.type = type;
    this.delta = delta;
  }
}
