/*
 * Layers an editor over TextBuffer: a cursor and anchor selection, a goal column for vertical
 * moves, undo and redo stacks, and two derived indexes that the edit overrides update as text
 * changes. Newlines in the forward source are held as absolute positions in newlinesBefore, and
 * those in the backward source as end-relative marks in newlinesAfter, so row lookups read
 * whichever side holds a position. charClasses keeps one CharTrie node per character, and weights
 * looked up on those nodes drive the bracket searches, structural moves and auto-indent. Edit
 * commands snapshot state with pushUndo before changing text; load and setText rebuild everything
 * from scratch.
 */
package app.tabs;

import app.calvarex.GapIndex;
import app.calvarex.GapList;
import app.persistent.CharSource;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Base64;
import java.util.function.IntConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TextEditor extends TextBuffer {

  private final GapIndex newlinesBefore = new GapIndex();
  /**
   * Newlines in the backward source, stored as distance from the document end, so a mark m stands
   * for position length() - 1 - m.
   */
  private final GapIndex newlinesAfter = new GapIndex();
  /**
   * Entry i is the CharTrie node reached by feeding character i to entry i - 1, starting from the
   * root.
   */
  private final GapList charClasses = new GapList();
  public final CharTrie charClassifier;
  private Indenter indenter;
  public final Path file;

  /**
   * The selection spans anchor to cursor in either order and is empty when they are equal; these
   * are package-private so UndoSnapshot can save and restore them.
   */
  int anchor;
  int cursor;
  /**
   * Column that vertical moves aim for; -1 means unset, and getGoalColumn then takes the cursor's
   * current column.
   */
  int goalColumn;

  public static final Runnable NOOP = () -> {
  };

  private final ArrayDeque<Memento> undoStack = new ArrayDeque<>();
  private final ArrayDeque<Memento> redoStack = new ArrayDeque<>();
  /**
   * Cursor position right after the last single-character insert or delete; with lastEditKind it
   * decides whether the next keystroke joins the same undo entry.
   */
  private int lastEditIndex = -1;
  private EditKind lastEditKind = EditKind.OTHER;

  public TextEditor(CharTrie charClassifier, Indenter indenter, Path file) {
    this.charClassifier = charClassifier;
    this.indenter = indenter;
    this.file = file;
  }

  /**
   * Recomputes both newline indexes and every character class from the full text, for whole-buffer
   * changes and undo restores where incremental updates do not apply.
   */
  final void rebuildIndex() {
    indexNewlines(sourceForward(), newlinesBefore);
    indexNewlines(sourceBackward(), newlinesAfter);
    charClasses.clear();
    Key k = charClassifier.root();
    int len = length();
    for (int i = 0; i < len; i++) {
      char c = charAt(i);
      k = charClassifier.nextNode(k, c);
      charClasses.insert(charClasses.size(), k);
    }
  }

  /**
   * The column is captured once, so a run of vertical moves keeps aiming at the starting column
   * even when shorter lines clamp the cursor.
   */
  private int getGoalColumn() {
    if (goalColumn == -1)
      goalColumn = getCursorColumn();
    return goalColumn;
  }

  /**
   * Returns text from the start of the selection's line up to the selection start, not the whole
   * line.
   */
  public final String currentLine() {
    int cursor = getSelectionStart();
    return substring(lineStartAt(cursor), cursor);
  }

  /**
   * Positions are indexes within the given source, so the backward source yields end-relative
   * marks.
   */
  private static void indexNewlines(CharSource text, GapIndex dest) {
    dest.clear();
    int len = text.size();
    for (int i = 0; i < len; i++) {
      if (text.get(i) == '\n') dest.add(i);
    }
  }

  private int getNewlineCount() {
    return newlinesBefore.size() + newlinesAfter.size();
  }

  public final int getLineCount() {
    return getNewlineCount() + 1;
  }

  public final int getLineLength(int row) {
    return getLineEnd(row) - getLineStart(row);
  }

  /**
   * Row r starts just after the newline ending row r - 1; rows past the last newline start at
   * length().
   */
  public final int getLineStart(int row) {
    if (row == 0) return 0;
    row--;
    if (row < newlinesBefore.size()) {
      return newlinesBefore.get(row) + 1;
    } else {
      int l = getNewlineCount();
      if (row < l) {
        // With length 10 and mark 3 the newline is at 6 and the row starts at 7; the first newline
        // after the forward side is the last newlinesAfter entry, hence index l - 1 - row.
        return length() - 1 - newlinesAfter.get(l - 1 - row) + 1;
      } else {
        return length();
      }
    }
  }

  /**
   * A row ends at its terminating newline, excluded; the last row, and any row beyond it, ends at
   * length().
   */
  public final int getLineEnd(int row) {
    if (row < newlinesBefore.size()) {
      return newlinesBefore.get(row);
    } else {
      int l = getNewlineCount();
      if (row < l) {
        return length() - 1 - newlinesAfter.get(l - 1 - row);
      } else {
        return length();
      }
    }
  }

  /**
   * A position inside the forward source is looked up in newlinesBefore directly; otherwise its
   * distance from the end is looked up in newlinesAfter and subtracted from the total newline
   * count.
   */
  public final int getRowOffset(int position) {
    if (position < sourceForward().size()) {
      return newlinesBefore.findIndex(position);
    }
    return getNewlineCount() - newlinesAfter.findIndex(length() - position);
  }

  private int lineStartAt(int pos) {
    return getLineStart(getRowOffset(pos));
  }

  public final int lineEndAt(int pos) {
    return getLineEnd(getRowOffset(pos));
  }

  public final int getColumn(int position) {
    return position - lineStartAt(position);
  }

  /**
   * Positions outside the text report CharTrie.leftNode, so scans that step past either end read
   * that node instead of failing.
   */
  public final Key getCharClass(int index) {
    if (index < 0 || index >= length()) {
      return CharTrie.leftNode;
    } else {
      return (Key) charClasses.get(index);
    }
  }

  /**
   * Stops as soon as set hands back the node just computed: each node depends only on the previous
   * node and the character, so every later entry would come out unchanged.
   */
  private void updateCharClasses(int index) {
    Key c = getCharClass(index - 1);
    int len = length();
    for (int i = index; i < len; i++) {
      char ch = charAt(i);
      c = charClassifier.nextNode(c, ch);
      if (charClasses.set(i, c) == c) return;
    }
  }

  /**
   * Walks left to the nearest position whose class is a boundary, where the word containing index
   * begins.
   */
  private int findWordStartBefore(int index) {
    while (!getCharClass(index).isBoundary()) index--;
    return index;
  }

  /**
   * Always advances at least one position before testing, and clamps the result to length() in
   * case the scan runs past the last character.
   */
  public final int findWordEndAfter(int start) {
    int end = start;
    do {
      end++;
    } while (!getCharClass(end).isBoundary());
    return Math.min(length(), end);
  }

  /**
   * Sums class weights from cursor - 1 down to start and reports the first index where the sum
   * turns positive: weights -1, +1, +1 read leftward give -1, 0, 1, so eat receives the third
   * index. Unlisted classes weigh 0; skip runs if no index qualifies.
   */
  public final void searchBackward(int start, IntConsumer eat, Runnable skip) {
    int index = cursor - 1;
    int weight = 0;
    while (index >= start) {
      Key c = getCharClass(index);
      Integer num = (Integer) CharTrie.weights.getOrDefault(c, 0);
      weight += num;
      if (weight > 0) {
        eat.accept(index);
        return;
      }
      index--;
    }
    skip.run();
  }

  /**
   * Mirror of searchBackward, scanning right from the cursor for the first index where the running
   * sum turns negative.
   */
  public final void searchForward(int end, IntConsumer eat, Runnable skip) {
    int index = cursor;
    int weight = 0;
    while (index < end) {
      Key c = getCharClass(index);
      Integer num = (Integer) CharTrie.weights.getOrDefault(c, 0);
      weight += num;
      if (weight < 0) {
        eat.accept(index);
        return;
      }
      index++;
    }
    skip.run();
  }

  @Override
  protected final void truncateTo(int newLength) {
    super.truncateTo(newLength);
    int len = length();
    // Forward marks at or past newLength become end-relative marks in newlinesAfter, then
    // end-relative marks at or past len - newLength move back, each converted as base - mark.
    shiftMarks(newlinesBefore, newlinesAfter, newLength, len - 1);
    shiftMarks(newlinesAfter, newlinesBefore, len - newLength, len - 1);
  }

  /**
   * Pops from the top while marks are at or past fromOffset; with base 9, mark 7 is re-added as 2.
   */
  private static void shiftMarks(GapIndex from, GapIndex to, int fromOffset, int base) {
    while (!from.isEmpty() && from.peek() >= fromOffset) {
      to.add(base - from.pop());
    }
  }

  @Override
  public final void insertChar(int index, char c) {
    super.insertChar(index, c);
    if (c == '\n') newlinesBefore.add(index);
    // A placeholder class is inserted so updateCharClasses can recompute from index onward.
    charClasses.insert(index, Key.NONE);
    updateCharClasses(index);
  }

  @Override
  public final void insertText(int index, CharSequence s) {
    super.insertText(index, s);
    // The inserted characters run from index to the end of the forward source, so that span is
    // scanned for newlines and given placeholder classes.
    for (int i = index, e = sourceForward().size(); i < e; i++) {
      if (sourceForward().get(i) == '\n') newlinesBefore.add(i);
      charClasses.insert(i, Key.NONE);
    }
    updateCharClasses(index);
  }

  // the indent goes behind the cursor, so it is appended to the backward side of the buffer
  private void insertCharWithIndent(int index, char c, String indent) {
    super.insertChar(index, c);
    if (c == '\n') newlinesBefore.add(index);
    charClasses.insert(index, Key.NONE);
    // Remembers where the appended indent begins in the backward source so only its characters are
    // scanned.
    int start = sourceBackward().size();
    append(indent);
    for (int i = start, e = sourceBackward().size(); i < e; i++) {
      if (sourceBackward().get(i) == '\n') newlinesAfter.add(i);
      // Each indent character follows c, so its placeholder goes at index + 1.
      charClasses.insert(index + 1, Key.NONE);
    }
    updateCharClasses(index);
  }

  @Override
  public final byte removeCharBefore(int index) {
    byte c = super.removeCharBefore(index);
    if (c == '\n') newlinesBefore.pop();
    charClasses.removeAt(index - 1);
    // The character now at index - 1 follows a different predecessor, so reclassifying starts
    // there.
    updateCharClasses(index - 1);
    return c;
  }

  @Override
  public final byte removeCharAt(int index) {
    byte c = super.removeCharAt(index);
    if (c == '\n') newlinesAfter.pop();
    charClasses.removeAt(index);
    updateCharClasses(index);
    return c;
  }

  @Override
  public final String removeRange(int start, int end) {
    String s = super.removeRange(start, end);
    // The removed newlines are exactly the newlinesBefore entries from start on.
    while (!newlinesBefore.isEmpty() && newlinesBefore.peek() >= start) newlinesBefore.pop();
    charClasses.removeRange(start, end);
    updateCharClasses(start);
    return s;
  }

  public final int getCursor() {
    return cursor;
  }

  public final int getCursorRow() {
    return getRowOffset(cursor);
  }

  public final int getCursorColumn() {
    return cursor - lineStartAt(cursor);
  }

  public final void anchorToCursor() {
    anchor = cursor;
  }

  private boolean isSelectionEmpty() {
    return anchor == cursor;
  }

  public final int getSelectionStart() {
    return Math.min(anchor, cursor);
  }

  public final int getSelectionEnd() {
    return Math.max(anchor, cursor);
  }

  /**
   * Clamps to the row's end so a column past a short line lands at its end, while goalColumn keeps
   * the requested column.
   */
  public final void setCursorWithGoal(int row, int column) {
    cursor = Math.min(getLineStart(row) + column, getLineEnd(row));
    goalColumn = column;
  }

  public final void setCursorOffset(int row, int column) {
    cursor = Math.min(getLineStart(row) + column, getLineEnd(row));
    goalColumn = -1;
  }

  public final void collapseTo(int index) {
    cursor = index;
    goalColumn = -1;
    anchorToCursor();
  }

  /**
   * Only the cursor moves, so the selection grows or shrinks from the fixed anchor.
   */
  public final void selectTo(int row, int column) {
    cursor = Math.min(getLineStart(row) + column, getLineEnd(row));
    goalColumn = column;
  }

  /**
   * Matches the whole text from its beginning on every call, so with unchanged text repeated calls
   * find the same first match.
   */
  public final boolean findAndSelect(Pattern pattern, int group) {
    Matcher m = pattern.matcher(toString());
    boolean found = m.find();
    if (found) collapseTo(m.start(group));
    return found;
  }

  public final void selectCurrentWord() {
    anchor = findWordStartBefore(cursor);
    cursor = findWordEndAfter(cursor);
    goalColumn = -1;
  }

  public final String getWordAtCursor() {
    return wordAt(cursor);
  }

  private String wordAt(int index) {
    return substring(findWordStartBefore(index), findWordEndAfter(index));
  }

  /**
   * Feeds '_' to the class at the cursor, then at cursor - 1, and compares the result with
   * wordClass, so a cursor just after a word still finds it; returns "" when neither matches.
   */
  public final String wordOfClass(Key wordClass) {
    Key keyAt = getCharClass(cursor).next('_');
    if (keyAt == wordClass) {
      return wordAt(cursor);
    }
    if (cursor > 0) {
      Key keyBefore = getCharClass(cursor - 1).next('_');
      if (keyBefore == wordClass) {
        return wordAt(cursor - 1);
      }
    }
    return "";
  }

  /**
   * Any new edit discards the redo history.
   */
  private void pushUndo() {
    undoStack.push(new UndoSnapshot(this));
    redoStack.clear();
  }

  /**
   * The current state goes onto redo before restoring, and lastEditKind is reset so the next
   * keystroke opens a new undo entry instead of merging.
   */
  public final void undo() {
    if (undoStack.isEmpty()) return;
    redoStack.push(new UndoSnapshot(this));
    undoStack.pop().restore();
    lastEditKind = EditKind.OTHER;
  }

  public final void redo() {
    if (redoStack.isEmpty()) return;
    undoStack.push(new UndoSnapshot(this));
    redoStack.pop().restore();
    lastEditKind = EditKind.OTHER;
  }

  /**
   * Drops the newest snapshot without restoring it; ArrayDeque.pop throws NoSuchElementException
   * when the stack is empty.
   */
  public final void popUndo() {
    undoStack.pop();
  }

  /**
   * Deletes a non-empty selection under its own undo entry and reports whether it did, so
   * backspace and delete stop after removing a selection.
   */
  private boolean startEdit() {
    if (isSelectionEmpty()) return false;
    pushUndo();
    removeRange(getSelectionStart(), getSelectionEnd());
    cursor = anchor = getSelectionStart();
    lastEditKind = EditKind.OTHER;
    return true;
  }

  public final void copySelection() {
    if (isSelectionEmpty()) return;
    ClipboardUtil.copyText(substring(getSelectionStart(), getSelectionEnd()));
    lastEditKind = EditKind.OTHER;
  }

  public final void cutSelection() {
    if (isSelectionEmpty()) return;
    pushUndo();
    ClipboardUtil.copyText(removeRange(getSelectionStart(), getSelectionEnd()));
    cursor = anchor = getSelectionStart();
    lastEditKind = EditKind.OTHER;
  }

  public final void paste() {
    insertString(ClipboardUtil.cleanText());
  }

  public final void typeChar(char c) {
    if (!isSelectionEmpty()) {
      // a bracket typed over a selection wraps it in the bracket pair
      int close = switch (c) {
        case '(' -> ')';
        case ')' -> '(';
        case '[' -> ']';
        case ']' -> '[';
        case '{' -> '}';
        case '}' -> '{';
        default -> 0;
      };
      if (close != 0) {
        pushUndo();
        lastEditKind = EditKind.OTHER;
        // Each opening bracket has a lower code than its closer. For an opener the closer goes in
        // first at the selection end, leaving the start unshifted; for a closer the opener goes in
        // at the start, shifting the end by one. Selecting all of "ab" and typing ')' gives "(ab)"
        // with the cursor at 4.
        if (c < close) {
          insertChar(getSelectionEnd(), (char) close);
          cursor = getSelectionStart();
        } else {
          insertChar(getSelectionStart(), (char) close);
          cursor = getSelectionEnd() + 1;
        }
        insertChar(cursor++, c);
        goalColumn = -1;
        anchorToCursor();
        return;
      }
    }
    startEdit();
    // Typing joins the current undo entry only while it continues the previous single insert at
    // the same spot; a space always opens a new entry, so undo steps back about a word at a time.
    if (lastEditKind != EditKind.SINGLE_INSERT || cursor != lastEditIndex || c == ' ') {
      pushUndo();
      lastEditKind = EditKind.SINGLE_INSERT;
    }
    int position = cursor++;
    var indent = CharTrie.typedIndent();
    if (indent.isEmpty()) {
      insertChar(position, c);
    } else {
      insertCharWithIndent(position, c, indent);
    }
    // Records where the next keystroke must land to join this undo entry.
    lastEditIndex = cursor;
    goalColumn = -1;
    anchorToCursor();
  }

  /**
   * A selection is first removed under its own entry and the insertion gets another, so undoing a
   * paste over a selection takes two steps.
   */
  public final void insertString(CharSequence s) {
    startEdit();
    pushUndo();
    insertText(cursor, s);
    cursor += s.length();
    goalColumn = -1;
    anchorToCursor();
    lastEditKind = EditKind.OTHER;
  }

  /**
   * prevChar chooses the indent text added after the newline; indentCurrentLine then applies the
   * indenter's per-row deltas and puts the cursor after the leading spaces.
   */
  public final void newline(char prevChar) {
    startEdit();
    pushUndo();
    var ind = indenter.indentFor(prevChar);
    if (ind.isEmpty()) {
      insertChar(cursor++, '\n');
    } else {
      insertCharWithIndent(cursor++, '\n', ind);
    }
    anchorToCursor();
    indentCurrentLine();
    lastEditKind = EditKind.OTHER;
  }

  public final void backspace() {
    if (startEdit()) return;
    if (cursor > 0) {
      if (lastEditKind != EditKind.SINGLE_DELETE || cursor != lastEditIndex) {
        pushUndo();
        lastEditKind = EditKind.SINGLE_DELETE;
      }
      // removeCharBefore gets the old cursor, then the cursor steps back over the removed
      // character.
      removeCharBefore(cursor--);
      lastEditIndex = cursor;
      goalColumn = -1;
      anchorToCursor();
    }
  }

  public final void deleteForward() {
    if (startEdit()) return;
    if (cursor < length()) {
      if (lastEditKind != EditKind.SINGLE_DELETE || cursor != lastEditIndex) {
        pushUndo();
        lastEditKind = EditKind.SINGLE_DELETE;
      }
      // The cursor stays put, so repeated forward deletes keep matching lastEditIndex and share
      // one undo entry.
      removeCharAt(cursor);
      lastEditIndex = cursor;
      goalColumn = -1;
      anchorToCursor();
    }
  }

  /**
   * Removes the cursor's row with its trailing newline; on the last row getLineStart(row + 1) is
   * length(). The goal column is captured first so the cursor keeps its column on the row that
   * moves up.
   */
  public final void deleteLine() {
    pushUndo();
    getGoalColumn();
    int row = getCursorRow();
    removeRange(getLineStart(row), getLineStart(row + 1));
    setCursorWithGoal(row, goalColumn);
    anchorToCursor();
    lastEditKind = EditKind.OTHER;
  }

  /**
   * From the first index after the cursor where the forward weight drops below zero, skips the
   * following weight -1 tokens and whitespace, then moves the next weight-balanced group to that
   * index.
   */
  public final void autoIndent() {
    searchForward(length(), i -> {
      pushUndo();
      var savedCursor = cursor;
      cursor = i;
      var l = length();
      while (cursor < l) {
        var c = getCharClass(cursor);
        if ((Integer) CharTrie.weights.getOrDefault(c, 0) == -1) {
          // Anchors just past each weight -1 token; any class other than a newline or leading
          // space ends the skip.
          anchor = cursor + 1;
        } else if (c != CharTrie.newlineNode && c != CharTrie.spaceStart) break;
        cursor = findWordEndAfter(cursor);
      }
      if (cursor < length()) {
        l = length();
        var weight = 0;
        // A weight 0 token is taken alone, while a +1 token pulls in tokens until the running sum
        // falls back to 0 or the text ends.
        do {
          weight += (Integer) CharTrie.weights.getOrDefault(getCharClass(cursor), 0);
          cursor = findWordEndAfter(cursor);
        } while (weight > 0 && cursor < l);
        // A cursor that sat exactly at i is pushed past the reinserted text.
        var s = removeRange(anchor, cursor);
        insertText(i, s);
        cursor = savedCursor;
        if (cursor == i) cursor += s.length();
        anchorToCursor();
        goalColumn = -1;
        lastEditKind = EditKind.OTHER;
      } else {
        // Nothing follows, so restoring the snapshot reverts the moved cursor and anchor and drops
        // the entry.
        undoStack.pop().restore();
      }
    }, NOOP);

  }

  /**
   * Pattern.compile runs before pushUndo, so an invalid pattern throws without leaving an entry;
   * the cursor keeps its row and column, clamped to the new lines.
   */
  public final void replaceRegex(String regex, String replacement) {
    var text = toString();
    var out = Pattern.compile(regex).matcher(text).replaceAll(replacement);
    pushUndo();
    var r = getCursorRow();
    var c = getCursorColumn();
    setText(out);
    setCursorWithGoal(r, c);
    anchorToCursor();
    lastEditKind = EditKind.OTHER;
  }

  public final void moveLeft() {
    if (cursor > 0) {
      cursor--;
      goalColumn = -1;
    }
  }

  /**
   * Passes over newline and leading-space words and stops at the start of the first other word.
   */
  public final void moveWordLeft() {
    while (cursor > 0) {
      cursor = findWordStartBefore(cursor - 1);
      Key charClass = getCharClass(cursor);
      if (charClass != CharTrie.newlineNode && charClass != CharTrie.spaceStart) {
        goalColumn = -1;
        return;
      }
    }
  }

  /**
   * The cursor goes to where the leftward weight first turns positive, or 0; when selecting, the
   * anchor goes just past where the forward weight first turns negative, or to length().
   */
  public final void moveToStart(boolean selecting) {
    if (selecting) {
      searchForward(length(), i -> anchor = i + 1, () -> anchor = length());
    }
    searchBackward(0, i -> cursor = i, () -> cursor = 0);
    goalColumn = -1;
  }

  public final void moveRight() {
    if (cursor < length()) {
      cursor++;
      goalColumn = -1;
    }
  }

  public final void moveWordRight() {
    while (cursor < length()) {
      cursor = findWordEndAfter(cursor);
      Key charClass = getCharClass(cursor);
      if (charClass != CharTrie.newlineNode && charClass != CharTrie.spaceStart) {
        goalColumn = -1;
        return;
      }
    }
  }

  public final void moveToEnd(boolean selecting) {
    if (selecting) {
      searchBackward(0, i -> anchor = i, () -> anchor = 0);
    }
    searchForward(length(), i -> cursor = i + 1, () -> cursor = length());
    goalColumn = -1;
  }

  public final void moveUp() {
    int row = getCursorRow() - 1;
    if (row >= 0) setCursorWithGoal(row, getGoalColumn());
  }

  public final void moveUpLines(int n) {
    // a page up past the top lands on row 0
    setCursorWithGoal(Math.max(0, getCursorRow() - n), getGoalColumn());
  }

  /**
   * Past the last row getLineStart and getLineEnd both give length(), so moving down from the last
   * row reaches the document end.
   */
  public final void moveDown() {
    setCursorWithGoal(getCursorRow() + 1, getGoalColumn());
  }

  public final void moveDownLines(int n) {
    setCursorWithGoal(getCursorRow() + n, getGoalColumn());
  }

  public final void moveLineStart() {
    cursor = lineStartAt(cursor);
    goalColumn = -1;
  }

  public final void moveLineEnd() {
    cursor = lineEndAt(cursor);
    goalColumn = -1;
  }

  public final void moveDocStart() {
    cursor = 0;
    goalColumn = -1;
  }

  public final void moveDocEnd() {
    cursor = length();
    goalColumn = -1;
  }

  /**
   * Moves the row above the selection below its last line. For "ab\ncd" with cursor 4, removing
   * "\n" at 2 and then "ab" shifts the cursor to 1, whose line ends at 2, and inserting "\n" and
   * "ab" there gives "cd\nab". Consecutive line moves share one undo entry.
   */
  public final void moveLineUp() {
    int row = getRowOffset(getSelectionStart()) - 1;
    if (row >= 0) {
      if (lastEditKind != EditKind.LINE_MOVE) {
        pushUndo();
        lastEditKind = EditKind.LINE_MOVE;
      }
      int lineStart = getLineStart(row);
      int lineEnd = getLineEnd(row);
      int lineLength = lineEnd - lineStart + 1;
      // The newline goes first so lineEnd still marks the end of the text removed next.
      removeCharAt(lineEnd);
      String lineText = removeRange(lineStart, lineEnd);
      cursor -= lineLength;
      anchor -= lineLength;
      int selectionEnd = lineEndAt(selectionLastIndex());
      insertChar(selectionEnd, '\n');
      insertText(selectionEnd + 1, lineText);
    }
  }

  /**
   * A non-empty selection ending right at a line start does not count that line as selected.
   */
  private int selectionLastIndex() {
    return isSelectionEmpty() ? getSelectionEnd() : getSelectionEnd() - 1;
  }

  /**
   * For "ab\ncd" with cursor 1, removing "cd" and the newline before it leaves "ab"; inserting
   * "cd" at 0 and "\n" at 2 gives "cd\nab", and the cursor moves from 1 to 4.
   */
  public final void moveLineDown() {
    int row = getRowOffset(selectionLastIndex()) + 1;
    if (row < getLineCount()) {
      if (lastEditKind != EditKind.LINE_MOVE) {
        pushUndo();
        lastEditKind = EditKind.LINE_MOVE;
      }
      int lineStart = getLineStart(row);
      int lineEnd = getLineEnd(row);
      int lineLength = lineEnd - lineStart + 1;
      String lineText = removeRange(lineStart, lineEnd);
      removeCharBefore(lineStart);
      int selectionStart = lineStartAt(getSelectionStart());
      insertText(selectionStart, lineText);
      insertChar(selectionStart + lineLength - 1, '\n');
      cursor += lineLength;
      anchor += lineLength;
    }
  }

  public final void normalizeWhitespace() {
    // length() is re-read each pass because the loop inserts and removes characters.
    for (int index = 0; index < length(); index++) {
      Key charClass = (Key) charClasses.get(index);
      if (charClass == CharTrie.openBrace) {
        int i = index;
        while (getCharClass(i - 1) == CharTrie.spaceRun) removeCharBefore(i--);
        Key left = getCharClass(i - 1);
        // A single space is put before the brace unless it follows leading space or a newline; i
        // shifts to stay on the brace.
        if (left != CharTrie.spaceStart && left != CharTrie.newlineNode) insertChar(i++, ' ');
        index = ensureLineBreakAt(i);
      } else if (charClass == CharTrie.closeBrace) {
        int i = index;
        int prev = i;
        // Scans left past spaceRun characters and at most one spaceStart; if no newline precedes
        // them, one is inserted so the brace starts a line.
        do {
          prev--;
        } while (getCharClass(prev) == CharTrie.spaceRun);
        if (getCharClass(prev) == CharTrie.spaceStart) prev--;
        if (getCharClass(prev) != CharTrie.newlineNode) {
          insertChar(prev + 1, '\n');
          i++;
        }
        // Processing resumes after the newline that now follows the brace.
        index = ensureLineBreakAt(i);
      }
    }
  }

  private int ensureLineBreakAt(int index) {
    // Skips past index, removes every following spaceStart character, and then makes sure a
    // newline follows, inserting one if it does not.
    for (index++; getCharClass(index) == CharTrie.spaceStart; ) {
      removeCharAt(index);
    }
    if (getCharClass(index) != CharTrie.newlineNode) {
      insertChar(index, '\n');
    }
    return index;
  }

  /**
   * Rows are changed from last to first so no change shifts the start of a row still to be
   * processed.
   */
  public final void indentCurrentLine() {
    var cursorRow = getCursorRow();
    var indents = indenter.computeIndents(this);
    for (var row = indents.length - 1; row >= 0; row--) {
      applyIndent(row, indents[row]);
    }
    var col = countLeadingSpaces(getLineStart(cursorRow));
    setCursorWithGoal(cursorRow, col);
    anchorToCursor();
    goalColumn = -1;
  }

  /**
   * A positive delta prepends that many spaces; -2 removes the characters at lineStart and
   * lineStart + 1.
   */
  private void applyIndent(int row, int delta) {
    int lineStart = getLineStart(row);
    if (delta > 0) {
      insertText(lineStart, " ".repeat(delta));
    } else if (delta < 0) {
      removeRange(lineStart, lineStart - delta);
    }
  }

  public final int countLeadingSpaces(final int pos) {
    int i = pos, end = length();
    while (i < end && charAt(i) == ' ') i++;
    return i - pos;
  }

  public final void load() throws IOException {
    super.setBytes(Files.readAllBytes(file));
    refreshAfterChange();
  }

  /**
   * ISO-8859-1 gives one byte per char; characters outside it become '?'.
   */
  public final void setText(String text) {
    super.replaceBytes(text.getBytes(StandardCharsets.ISO_8859_1));
    refreshAfterChange();
  }

  /**
   * Clamps a cursor left past the new end and collapses the selection onto it.
   */
  private void refreshAfterChange() {
    rebuildIndex();
    if (cursor >= length()) cursor = length();
    anchorToCursor();
    goalColumn = -1;
  }

  /**
   * Failures are printed, not thrown, so save returns normally even when a write fails.
   */
  private static void writeFileWithParents(Path path, byte[] data) {
    try {
      Files.createDirectories(path.getParent());
      Files.write(path, data);
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Identical content maps to the same backup name, so saving it again rewrites that backup.
   */
  public final void save() {
    var data = toBytes();
    writeFileWithParents(file, data);
    writeFileWithParents(backupPath(data), data);
  }

  // backup file is named after the reversed content hash
  private Path backupPath(byte[] data) {
    String fileName;
    try {
      var digest = MessageDigest.getInstance("SHA-256").digest(data);
      fileName = Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
      fileName = new StringBuilder(fileName).reverse() + ".txt";
    } catch (NoSuchAlgorithmException ex) {
      ex.printStackTrace();
      // The fallback name is the eight-digit hex of Arrays.hashCode; a negative hash prints in
      // two's complement.
      fileName = String.format("%08x.txt", Arrays.hashCode(data));
    }
    return file.getParent().resolve("backup").resolve(fileName);
  }
}
