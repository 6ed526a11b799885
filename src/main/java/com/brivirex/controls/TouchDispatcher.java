/*
 * Splits a multi-touch stream between registered TouchTargets and ordinary single-pointer
 * handling. dispatchEvent keeps a PointerState for each pointer id. A pointer pressed inside a
 * target's screen bounds stays bound to that target and receives its own single-pointer down, move
 * and up. The first pointer that lands outside all targets claims the returned stream. A null
 * return means nothing goes on to normal handling. addTarget evicts untouched targets and passes a
 * still-pending claimed down to the new target, so a target added while a claimed down is pending
 * receives that down.
 */
package com.brivirex.controls;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public final class TouchDispatcher {
  /**
   * Created on the first getInstance; getInstance has no locking.
   */
  private static TouchDispatcher instance = null;

  /**
   * Indexed by pointer id; slot 0 is created up front and further slots are added as ids appear.
   */
  private final ArrayList<PointerState> pointers = new ArrayList<PointerState>();
  private final HashSet<TouchTarget> targets = new HashSet<TouchTarget>();
  /**
   * True while a pointer outside all targets owns the forwarded stream; activePointer is that
   * pointer and pendingEvent is its down until a target takes it.
   */
  private boolean claimed;
  private MotionEvent pendingEvent;
  private PointerState activePointer;
  /**
   * When false, dispatchEvent returns each event unchanged.
   */
  private boolean enabled = true;

  TouchDispatcher() {
    pointers.add(new PointerState(0));
    claimed = false;
  }

  public static TouchDispatcher getInstance() {
    if(instance == null)
      instance = new TouchDispatcher();
    return instance;
  }

  private MotionEvent pressPointer(PointerState pointer, long downTime, long eventTime, float x, float y, int metaState) {
    // A pointer that is already down is ignored, and null is returned.
    if(!pointer.pressed) {
      pointer.pressed = true;
      MotionEvent event = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, x, y, metaState);
      // The first target whose bounds contain the point takes the pointer; HashSet order is
      // unspecified, so with overlapping bounds the choice is not fixed.
      for(Iterator<TouchTarget> itor = targets.iterator(); itor.hasNext();) {
        TouchTarget target = itor.next();
        if(target.getBounds().contains((int)x, (int)y)) {
          pointer.target = target;
          target.onTouchEvent(event);
          return null;
        }
      }
      // Only one pointer can hold the claim; a second pointer outside all targets is marked
      // pressed, but its events are dropped.
      if(!claimed) {
        claimed = true;
        pendingEvent = event;
        activePointer = pointer;
        return event;
      }
    }
    return null;
  }

  private MotionEvent releasePointer(PointerState pointer, long downTime, long eventTime, float x, float y, int metaState) {
    // Releasing a pointer that is not down does nothing.
    if(pointer.pressed) {
      pointer.pressed = false;
      MotionEvent event = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, x, y, metaState);
      // A bound pointer's up goes to its target, and the binding is cleared.
      if(pointer.target != null) {
        pointer.target.onTouchEvent(event);
        pointer.target = null;
        return null;
      }
      // Only the claiming pointer's up is returned, and it frees the claim.
      if(claimed && pointer == activePointer) {
        claimed = false;
        return event;
      }
    }
    return null;
  }

  /**
   * Actions not handled below, such as cancel, return the original event; the handled ones return
   * the translated event or null.
   */
  public final MotionEvent dispatchEvent(MotionEvent event) {
    MotionEvent translated = event;
    if(enabled) {
      int action = event.getAction();
      int pointerCount = pointers.size();
      // A fresh down resets all state: every known pointer is released, which sends ups to targets
      // and frees the claim, and pointer 0 is released and pressed last.
      if(action == MotionEvent.ACTION_DOWN) {
        for(int i = pointerCount - 1; i >= 0; --i) {
          PointerState pointer = pointers.get(i);
          if(i == 0) {
            releasePointer(pointer, event.getDownTime(), event.getEventTime(), event.getX(), event.getY(), event.getMetaState());
            translated = pressPointer(pointer, event.getDownTime(), event.getEventTime(), event.getX(), event.getY(), event.getMetaState());
          } else {
            releasePointer(pointer, event.getDownTime(), event.getEventTime(), event.getX(), event.getY(), event.getMetaState());
          }
        }
      }
      if((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
        // The pointer's index comes from the action bits, and its id selects the slot in pointers.
        int idx = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int id = event.getPointerId(idx);
        // Adds slots until index id exists; with one slot and id 2, two are added.
        while(pointerCount <= id) {
          pointers.add(new PointerState(id));
          pointerCount++;
        }
        translated = pressPointer(pointers.get(id), event.getDownTime(), event.getEventTime(), event.getX(idx), event.getY(idx), event.getMetaState());
      }
      if((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
        translated = null;
        // Handles each pointer in the move; ids with no slot are skipped.
        for(int i = 0, cnt = event.getPointerCount(); i < cnt; ++i) {
          int id = event.getPointerId(i);
          if(id >= pointerCount)
            continue;
          PointerState pointer = pointers.get(id);
          // Moves for targeted pointers go to the target; only the claiming pointer's move is
          // forwarded.
          MotionEvent moveEvent = pointer.pressed ? MotionEvent.obtain(event.getDownTime(), event.getEventTime(), MotionEvent.ACTION_MOVE, event.getX(i), event.getY(i), event.getMetaState()) : null;
          // A bound pointer's move goes to its target. A pointer that is neither bound nor
          // claiming yields nothing, so at most the claiming pointer's move is returned.
          if(moveEvent != null && pointer.target != null) {
            pointer.target.onTouchEvent(moveEvent);
            moveEvent = null;
          } else if(!claimed || pointer != activePointer) {
            moveEvent = null;
          }
          if(moveEvent != null)
            translated = moveEvent;
        }
      }
      if((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
        int idx = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int id = event.getPointerId(idx);
        if(id < pointerCount) {
          translated = releasePointer(pointers.get(id), event.getDownTime(), event.getEventTime(), event.getX(idx), event.getY(idx), event.getMetaState());
        }
      }
      if(action == MotionEvent.ACTION_UP) {
        // The last pointer's up releases every pointer it lists; a non-null result is returned
        // only when the claiming pointer was among them.
        translated = null;
        for(int i = 0, cnt = event.getPointerCount(); i < cnt; ++i) {
          int id = event.getPointerId(i);
          if(id >= pointerCount)
            continue;
          MotionEvent result = releasePointer(pointers.get(id), event.getDownTime(), event.getEventTime(), event.getX(i), event.getY(i), event.getMetaState());
          if(result != null)
            translated = result;
        }
      }
    }
    return translated;
  }

  public final boolean addTarget(TouchTarget target) {
    // A target that is already registered is not added twice.
    targets.add(target);
    for(Iterator<TouchTarget> itor = targets.iterator(); itor.hasNext();) {
      TouchTarget existing = itor.next();
      // Every other target not currently touched is removed and released, so adding a target
      // evicts idle ones. The set is changed only through the iterator, and release runs after the
      // target is already out.
      if(target == existing || existing.isTouched())
        continue;
      itor.remove();
      existing.release();
    }
    // Gives the new target the claimed pointer's pending down. It binds that pointer to the
    // target, so its later moves and up go there and no longer return.
    if(claimed && pendingEvent != null) {
      claimed = false;
      activePointer.target = target;
      target.onTouchEvent(pendingEvent);
      pendingEvent = null;
    }
    return true;
  }

  public final boolean removeTarget(TouchTarget target) {
    targets.remove(target);
    return true;
  }

  /**
   * Removes and releases every target, touched or not.
   */
  public final void clearTargets() {
    for(Iterator<TouchTarget> itor = targets.iterator(); itor.hasNext();) {
      TouchTarget existing = itor.next();
      itor.remove();
      existing.release();
    }
  }
}
