package app.tabs;

import app.persistent.PersistentHashMap;

/**
 * A char class: the class of a char is the key reached after reading it. A key's transitions fall
 * back to its parent's, up the chain.
 */
public final class Key {

  /**
   * The end of every chain: it has no parent, so a char no key on the chain maps gives null.
   */
  public static final Key EMPTY = new Key(null, false);
  public static final Key ROOT = EMPTY.derive();
  // Inserted before the classes are recomputed; no transition reaches it.
  public static final Key NONE = EMPTY.derive();

  private final Key parent;
  private final boolean boundary;
  private PersistentHashMap transitions = PersistentHashMap.empty();

  private Key(Key parent, boolean boundary) {
    this.parent = parent;
    this.boundary = boundary;
  }

  /**
   * Continues a token: c leads back to this key, every other char falls back to parent.
   */
  public Key(char c, Key parent) {
    this(parent, false);
    put(c, this);
  }

  /**
   * A key that starts a token and falls back to this one.
   */
  public final Key derive() {
    return new Key(this, true);
  }

  final void put(char c, Key next) {
    // Each put swaps in a new map; derived keys see it at once, because next reads the parent when
    // it runs.
    transitions = transitions.put(c, next);
  }

  public final Key next(char c) {
    // The nearest key wins: a child's transition hides its parent's for the same char.
    for (Key key = this; key != null; key = key.parent) {
      Object next = key.transitions.get(c);
      if (next != null) return (Key) next;
    }
    return null;
  }

  public final boolean isBoundary() {
    return boundary;
  }
}
