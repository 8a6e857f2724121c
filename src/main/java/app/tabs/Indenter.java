package app.tabs;

/**
 * Two spaces of indent per bracket still open; a row that starts by closing one gets one level
 * less.
 */
public final class Indenter {

  /**
   * What newline puts behind the cursor: after an opening bracket, what followed goes on a line of
   * its own.
   */
  public final String indentFor(char prevChar) {
    // The string goes after the cursor; at offset 0 PageEditor passes '\n', which yields nothing.
    return "([{".indexOf(prevChar) >= 0 ? "\n" : "";
  }

  /**
   * One delta a row: the spaces to add, or to remove when negative.
   */
  public final int[] computeIndents(TextEditor editor) {
    int[] deltas = new int[editor.getLineCount()];
    int depth = 0;
    for (int row = 0; row < deltas.length; row++) {
      int start = editor.getLineStart(row), end = editor.getLineEnd(row);
      int spaces = editor.countLeadingSpaces(start);
      int level = depth;
      // Only a row whose first non-space char closes a bracket moves out; a blank row keeps the
      // depth.
      if (start + spaces < end && weight(editor, start + spaces) < 0) level--;
      // Example: depth 1 and four leading spaces give 2 - 4 = -2.
      deltas[row] = 2 * Math.max(0, level) - spaces;
      // a closing bracket with none open closes nothing
      for (int i = start + spaces; i < end; i++) depth = Math.max(0, depth + weight(editor, i));
    }
    return deltas;
  }

  private static int weight(TextEditor editor, int index) {
    // Classes without a weight count as 0.
    return (Integer) CharTrie.weights.getOrDefault(editor.getCharClass(index), 0);
  }
}
