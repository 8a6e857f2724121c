package app.tabs;

/**
 * The char classes of code: space runs, newlines, the six brackets, words, and every other char a
 * token of its own.
 */
final class CodeTrie extends CharTrie {

  private final Key root = Key.ROOT.derive();

  CodeTrie() {
    // Word chars loop back here; any other char falls back to EMPTY's chain.
    Key wordPart = new Key('_', Key.EMPTY);
    // A word's first char starts a token; the rest continue through wordPart.
    Key wordStart = wordPart.derive();
    Key other = Key.ROOT.derive();
    // Covers all 256 one-byte chars the buffer holds.
    for (char c = 0; c < 256; c++) {
      boolean word = c == '_' || Character.isLetterOrDigit(c);
      if (word) wordPart.put(c, wordPart);
      root.put(c, switch (c) {
        case ' ' -> spaceStart;
        case '\n' -> newlineNode;
        case '(' -> openParen;
        case ')' -> closeParen;
        case '[' -> openBracket;
        case ']' -> closeBracket;
        case '{' -> openBrace;
        case '}' -> closeBrace;
        default -> word ? wordStart : other;
      });
    }
  }

  @Override
  protected final Key root() {
    return root;
  }
}
