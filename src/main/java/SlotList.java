/*
 * Holds Sprite2 items in a fixed-size array of slots and hands out handles equal to the slot index
 * plus one. A free slot is reused lowest first, and highest tracks the top occupied index so that
 * update, paint and count scan only up to it. first and nextItem walk the items with a shared
 * cursor.
 */
import javax.microedition.lcdui.Graphics;

public final class SlotList {

  private Sprite2[] items;
  private boolean[] occupied;
  private int capacity;
  private int highest;
  private int cursor;

  public SlotList(int maxSize) {
    capacity = maxSize;
    items = new Sprite2[capacity];
    occupied = new boolean[capacity];
  }

  public final short add(Sprite2 item) {
    int i;
    short first = -1;

    for (i = -1; first == -1;) {
      if (++i == capacity) {
        // -1 is returned when every slot is full.
        return -1;
      }

      if (!occupied[i]) {
        first = (short)i;
      }
    }

    occupied[first] = true;
    items[first] = item;

    if (first > highest) highest = first;

    // Handles are the slot index plus one
    return (short)(first + 1);
  }

  public final void removeAt(int ind) {
    // Turns the 1-based handle back into a slot index.
    --ind;
    occupied[ind] = false;
    items[ind] = null;

    if (highest == ind) {
      // Moves highest down to the nearest occupied slot. It stops at 0 when all slots are empty.
      for (; !occupied[highest]; --highest) {
        if (highest == 0) {
          return;
        }
      }
    }
  }

  public final void remove(Sprite2 item) {
    for (int i = 0; i <= highest; ++i) {
      if (items[i] == item) {
        // The index is passed as i + 1 because removeAt expects a handle.
        removeAt(i + 1);
        return;
      }
    }
  }

  public final void update(long time) {
    for (int i = 0; i <= highest; ++i) {
      if (occupied[i]) items[i].advance(time);
    }
  }

  public final void clear() {
    clearItems(false);
  }

  public final void clearItems(boolean freeAnims) {
    for (int i = 0; i <= highest; ++i) {
      if (occupied[i]) {
        occupied[i] = false;
        // With freeAnims set, each item is recycled before its reference is dropped.
        if (freeAnims) items[i].recycle(false);
        items[i] = null;
      }
    }
    highest = 0;
  }

  public final void paint(Graphics g) {
    for (int i = 0; i <= highest; ++i) {
      if (occupied[i]) items[i].paint(g);
    }
  }

  public final void paintBack(Graphics g) {
    for (int i = 0; i <= highest; ++i) {
      if (occupied[i]) items[i].paintBack(g);
    }
  }

  public final void paintFront(Graphics g) {
    for (int i = 0; i <= highest; ++i) {
      if (occupied[i]) items[i].paintOverlay(g);
    }
  }

  public final void resetCursor() {
    cursor = -1;
  }

  public final Sprite2 first() {
    cursor = -1;
    return nextItem();
  }

  public final Sprite2 nextItem() {
    Sprite2 item;

    do {
      // Empty slots are skipped until highest is reached. The result can be null when the slot at
      // highest is empty.
      item = items[++cursor];
    } while (item == null && cursor < highest);

    return item;
  }

  public final int count() {
    int n = 0;

    for (int i = 0; i <= highest; ++i) {
      if (occupied[i]) ++n;
    }

    return n;
  }
}
