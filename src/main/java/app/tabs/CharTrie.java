package app.tabs;

import app.persistent.PersistentHashMap;

public abstract class CharTrie {

  protected abstract Key root();

  /**
   * Each derive call gives its own node, so these keys differ though all derive from the root.
   */
  public static final Key leftNode = Key.ROOT.derive();
  public static final Key rightNode = Key.ROOT.derive();

  public static final Key openParen = Key.ROOT.derive();
  public static final Key closeParen = Key.ROOT.derive();
  public static final Key openBracket = Key.ROOT.derive();
  public static final Key closeBracket = Key.ROOT.derive();
  public static final Key openBrace = Key.ROOT.derive();
  public static final Key closeBrace = Key.ROOT.derive();

  /**
   * Opening brackets weigh 1, closing ones -1.
   */
  public static final PersistentHashMap weights =
      PersistentHashMap.of(
          openParen, 1,
          openBracket, 1,
          openBrace, 1,
          closeParen, -1,
          closeBracket, -1,
          closeBrace, -1
      );

  public static final Key newlineNode = Key.ROOT.derive();

  /**
   * Built directly from ' ' and Key.EMPTY, not from the root, so it stays apart from the root's keys.
   */
  public static final Key spaceRun = new Key(' ', Key.EMPTY);
  public static final Key spaceStart = spaceRun.derive();

  public int priority(Key first, Key second) { return 0; }

  public static String typedIndent() { return ""; }

  /**
   * Returns the key that follows {@code key} on {@code c}, or,
   * if there is none, the key that follows the root on {@code c}.
   *
   * @param key the current key
   * @param c the next character
   * @return the following key
   */
  public final Key nextNode(Key key, char c) {
    Key next = key.next(c);

    // Restarts matching from the root on a miss, so an unknown sequence does not stop the walk.
    return next != null ? next : root().next(c);
  }

}
