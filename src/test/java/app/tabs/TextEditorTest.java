package app.tabs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TextEditorTest {

  @TempDir
  Path dir;

  // '|' marks the cursor
  private TextEditor editor(String text) {
    // The page sits in a notes folder, so save puts its backup under notes/backup.
    TextEditor editor = new TextEditor(new CodeTrie(), new Indenter(), dir.resolve("notes").resolve("page.txt"));
    editor.setText(text.replace("|", ""));
    // Without a '|' the cursor goes to 0; the text may hold no other '|'.
    editor.collapseTo(Math.max(0, text.indexOf('|')));
    return editor;
  }

  private static String shown(TextEditor editor) {
    String text = editor.toString();
    return text.substring(0, editor.getCursor()) + "|" + text.substring(editor.getCursor());
  }

  private static void select(TextEditor editor, int anchor, int cursor) {
    editor.collapseTo(anchor);
    // Only the cursor is written, so the anchor stays and anchor to cursor is selected.
    editor.cursor = cursor;
  }

  @Test
  void typingInsertsAndReplacesTheSelection() {
    TextEditor editor = editor("ab|");
    editor.typeChar('c');
    editor.typeChar('\u00e9');
    assertEquals("abc\u00e9|", shown(editor));
    select(editor, 1, 3);
    // The selected bc is replaced and the cursor lands after the x.
    editor.typeChar('x');
    assertEquals("ax|\u00e9", shown(editor));
  }

  @Test
  void aBracketTypedOverASelectionWrapsIt() {
    TextEditor editor = editor("a bc d");
    select(editor, 2, 4);
    editor.typeChar('[');
    assertEquals("a [|bc] d", shown(editor));
    select(editor, 3, 5);
    // A closing bracket wraps too, and the cursor goes after the closer.
    editor.typeChar('}');
    assertEquals("a [{bc}|] d", shown(editor));
  }

  @Test
  void enterBreaksTheLineAndReindents() {
    TextEditor editor = editor("f {|x}");
    editor.newline('{');
    assertEquals("f {\n  |\n  x}", shown(editor));
    editor = editor("a (b|)");
    // b is no bracket, so nothing goes after the cursor and ) drops to column 0.
    editor.newline('b');
    assertEquals("a (b\n|)", shown(editor));
  }

  @Test
  void tabReindentsEveryRow() {
    TextEditor editor = editor("a(\nb [\n c\n    ]|\n   )\n) x");
    // Every row is reindented, not only the cursor's; the unmatched ) on the last row stays at
    // column 0, and the cursor stays before ].
    editor.indentCurrentLine();
    assertEquals("a(\n  b [\n    c\n  |]\n)\n) x", shown(editor));
  }

  @Test
  void deleteKeysRemoveCharsAndLines() {
    TextEditor editor = editor("ab\nc|d\nef");
    editor.backspace();
    editor.deleteForward();
    assertEquals("ab\n|\nef", shown(editor));
    editor.deleteLine();
    assertEquals("ab\n|ef", shown(editor));
    assertEquals(2, editor.getLineCount());
  }

  @Test
  void removingASelectionKeepsTheLineNumbersRight() {
    TextEditor editor = editor("one\ntwo\nthree\nfour");
    select(editor, 2, 10);
    editor.typeChar('X');
    assertEquals("onXree\nfour", editor.toString());
    assertEquals(2, editor.getLineCount());
    assertEquals(7, editor.getLineStart(1));
    // a range without a newline
    select(editor, 7, 9);
    editor.backspace();
    assertEquals("onXree\nur", editor.toString());
    assertEquals(2, editor.getLineCount());
    assertEquals(7, editor.getLineStart(1));
    assertEquals(1, editor.getCursorRow());
  }

  @Test
  void undoStepsBackWordByWordAndRedoForth() {
    TextEditor editor = editor("|");
    for (char c : "ab cd".toCharArray()) editor.typeChar(c);
    editor.undo();
    // The space and cd form one undo step; ab is the step before it.
    assertEquals("ab|", shown(editor));
    editor.undo();
    assertEquals("|", shown(editor));
    editor.redo();
    editor.redo();
    assertEquals("ab cd|", shown(editor));
  }

  @Test
  void clipboardCopiesCutsAndPastesCleanText() {
    TextEditor editor = editor("abc|");
    select(editor, 0, 2);
    editor.copySelection();
    editor.collapseTo(3);
    editor.paste();
    assertEquals("abcab|", shown(editor));
    select(editor, 1, 3);
    editor.cutSelection();
    editor.collapseTo(3);
    editor.paste();
    assertEquals("aabbc|", shown(editor));
    ClipboardUtil.copyText("x\ty\r\n");
    editor.paste();
    assertEquals("aabbcx    y\n|", shown(editor));
  }

  @Test
  void cursorMovesByWordLineAndPage() {
    TextEditor editor = editor("|foo  bar_1(x)\nab\nlonger line");
    // a word's trailing spaces are skipped
    editor.moveWordRight();
    // foo and the two spaces after it: 3 + 2 = 5.
    assertEquals(5, editor.getCursor());
    editor.moveWordRight();
    // _ and digits join words, so bar_1 is one word and the next stop is the ( at 10.
    assertEquals(10, editor.getCursor());
    editor.moveWordLeft();
    assertEquals(5, editor.getCursor());
    editor.selectCurrentWord();
    assertEquals("bar_1", editor.substring(editor.getSelectionStart(), editor.getSelectionEnd()));
    // a drag keeps the anchor where the press put it
    editor.collapseTo(1);
    // Row 1, column 1 is offset 15, since row 0 holds 14 chars with its newline.
    editor.selectTo(1, 1);
    assertEquals("oo  bar_1(x)\na", editor.substring(editor.getSelectionStart(), editor.getSelectionEnd()));
    // the goal column survives the short line
    editor.collapseTo(8);
    // From column 8, through ab with only 2 columns, on to column 8 of the third line.
    editor.moveDown();
    editor.moveDown();
    assertEquals(2, editor.getCursorRow());
    assertEquals(8, editor.getCursorColumn());
    editor.moveUpLines(10);
    // Ten lines up from row 2 stops at row 0, at goal column 8.
    assertEquals(8, editor.getCursor());
  }

  @Test
  void bracketNavigationFindsAndSelectsTheGroup() {
    TextEditor editor = editor("f(a [b c|] d)");
    editor.moveToStart(false);
    // 4 is the [ of the innermost group around the cursor.
    assertEquals(4, editor.getCursor());
    editor.collapseTo(6);
    editor.moveToEnd(false);
    // 9 is just past the matching ].
    assertEquals(9, editor.getCursor());
    editor.collapseTo(6);
    editor.moveToStart(true);
    assertEquals("[b c]", editor.substring(editor.getSelectionStart(), editor.getSelectionEnd()));
  }

  @Test
  void movingLinesUpAndDown() {
    TextEditor editor = editor("a\nb|b\nc");
    editor.moveLineUp();
    assertEquals("b|b\na\nc", shown(editor));
    editor.moveLineDown();
    editor.moveLineDown();
    // Two moves down carry bb from the top row to the last.
    assertEquals("a\nc\nb|b", shown(editor));
    assertEquals(2, editor.getCursorRow());
    editor.undo();
    assertEquals("a\nb|b\nc", shown(editor));
  }

  @Test
  void slurpPullsTheNextExpressionIntoTheGroup() {
    TextEditor editor = editor("(a|) (b c) d");
    editor.autoIndent();
    // a cursor at the insertion point moves past the pulled text
    assertEquals("(a (b c)|) d", shown(editor));
    editor = editor("(a|)");
    editor.autoIndent();
    // Nothing follows the group, so the text stays as it was.
    assertEquals("(a|)", shown(editor));
  }

  @Test
  void tidyBreaksBracesAndReindents() {
    TextEditor editor = editor("if   {x; {y}  }|");
    editor.normalizeWhitespace();
    editor.indentCurrentLine();
    // Runs of spaces shrink to one, lines break after each { and around each }, and the text ends
    // in a newline.
    assertEquals("if {\n  x; {\n    y\n  }\n}\n", editor.toString());
  }

  @Test
  void findPutsTheCursorAtTheFirstMatch() {
    TextEditor editor = editor("abc abd|");
    // abc does not fit ab(d), so the first match starts at 4.
    assertEquals(true, editor.findAndSelect(Pattern.compile("ab(d)"), 0));
    assertEquals(4, editor.getCursor());
    assertFalse(editor.findAndSelect(Pattern.compile("zz"), 0));
    // A miss leaves the cursor where it was.
    assertEquals(4, editor.getCursor());
  }

  @Test
  void replaceChangesEveryMatchAndAnInvalidOneNothing() {
    TextEditor editor = editor("foo\nboo|");
    editor.replaceRegex("o+", "0");
    assertEquals("f0\nb0|", shown(editor));
    // The failed call adds no undo step: the undo below takes back the o+ replacement.
    assertThrows(IllegalArgumentException.class, () -> editor.replaceRegex("(", "x"));
    editor.undo();
    assertEquals("foo\nboo", editor.toString());
  }

  @Test
  void saveWritesThePageAndABackupNamedByItsHash() throws Exception {
    TextEditor editor = editor("h\u00e9llo|");
    editor.save();
    // Saved as ISO-8859-1, one byte a char.
    byte[] bytes = "h\u00e9llo".getBytes(StandardCharsets.ISO_8859_1);
    assertArrayEquals(bytes, Files.readAllBytes(editor.file));
    // The backup is named by the SHA-256 of the page bytes in URL-safe Base64 without padding,
    // reversed, plus .txt.
    String hash = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(bytes));
    Path backup = dir.resolve("notes/backup").resolve(new StringBuilder(hash).reverse() + ".txt");
    assertArrayEquals(bytes, Files.readAllBytes(backup));
  }
}
