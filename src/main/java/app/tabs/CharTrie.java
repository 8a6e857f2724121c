package app.tabs;

import app.persistent.PersistentHashMap;

public abstract class CharTrie {

  protected abstract Key root();

  /**
   * Each derive call gives its own node, so these keys differ though all derive from the root.
   */
  public static final Key leftNode = Key.ROOT.derive();
  public static final Key rightNode = Key.ROOT.derive();

  public static final Key digitNode = Key.ROOT.derive();
  public static final Key minusNode = Key.ROOT.derive();
  public static final Key plusNode = Key.ROOT.derive();
  public static final Key starNode = Key.ROOT.derive();
  public static final Key slashNode = Key.ROOT.derive();
  public static final Key dotNode = Key.ROOT.derive();

  // the weights pair the brackets in order: ( ) digit/minus, [ ] plus/star, { } slash/dot
  public static final Key openBlock = slashNode;
  public static final Key ZERO = dotNode;

  /**
   * digit, plus and slash weigh 1; minus, star and dot weigh -1.
   */
  public static final PersistentHashMap weights =
      PersistentHashMap.of(
          digitNode, 1,
          plusNode, 1,
          slashNode, 1,
          minusNode, -1,
          starNode, -1,
          dotNode, -1
      );

  public static final Key spaceNode = Key.ROOT.derive();

  /**
   * Built directly from ' ' and Key.EMPTY, not from the root, so it stays apart from spaceNode.
   */
  public static final Key spaceSentinel = new Key(' ', Key.EMPTY);
  public static final Key spaceLeaf = spaceSentinel.derive();

  public int priority(Key first, Key second) { return 0; }

  public static String label() { return ""; }

  /**
   * Returns the key that follows {@code letter} on {@code moved}, or,
   * if there is none, the key that follows the root on {@code moved}.
   *
   * @param letter the current key
   * @param moved the next character
   * @return the following key
   */
  public final Key nextNode(Key letter, char moved) {
    Key next = letter.next(moved);

    // Restarts matching from the root on a miss, so an unknown sequence does not stop the walk.
    return next != null ? next : root().next(moved);
  }

}
