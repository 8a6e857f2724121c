package app.tabs;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

/**
 * One page: paints the editor's lines from a top row of its own, and turns keys and the mouse into
 * the editor's calls. It is not wrapped in a scroll pane, because FileTabs reads it from its tab
 * panel.
 */
public final class PageEditor extends JComponent {

  /**
   * Left inset in pixels; columnAt subtracts it and painting adds it.
   */
  private static final int MARGIN = 4;
  private static final Color SELECTION = new Color(0xb4d5fe);

  final TextEditor editor;
  private int topRow;

  public PageEditor(TextEditor editor) {
    this.editor = editor;
    setFont(AppStyle.FONT);
    setFocusable(true);
    // Tab reindents instead of moving the focus away
    setFocusTraversalKeysEnabled(false);
    setPreferredSize(new Dimension(800, 600));

    bind("ENTER", "newline", () -> {
      int at = editor.getSelectionStart();
      // At offset 0 there is no char before; '\n' opens no extra line.
      editor.newline(at > 0 ? editor.charAt(at - 1) : '\n');
    });
    bind("TAB", "indent", editor::indentCurrentLine);
    bind("BACK_SPACE", "backspace", editor::backspace);
    bind("DELETE", "delete", editor::deleteForward);
    bind("ctrl D", "delete line", editor::deleteLine);
    bind("ctrl Z", "undo", editor::undo);
    bind("ctrl Y", "redo", editor::redo);
    bind("ctrl C", "copy", editor::copySelection);
    bind("ctrl X", "cut", editor::cutSelection);
    bind("ctrl V", "paste", editor::paste);
    move("LEFT", editor::moveLeft);
    move("RIGHT", editor::moveRight);
    move("ctrl LEFT", editor::moveWordLeft);
    move("ctrl RIGHT", editor::moveWordRight);
    move("UP", editor::moveUp);
    move("DOWN", editor::moveDown);
    // The page step is read at each press, so it follows the page's current height.
    move("PAGE_UP", () -> editor.moveUpLines(rowsInView()));
    move("PAGE_DOWN", () -> editor.moveDownLines(rowsInView()));
    move("HOME", editor::moveLineStart);
    move("END", editor::moveLineEnd);
    move("ctrl HOME", editor::moveDocStart);
    move("ctrl END", editor::moveDocEnd);
    // Without Shift the anchor follows the cursor; the Shift bindings below keep it and select the
    // group.
    bind("ctrl UP", "group start", () -> {
      editor.moveToStart(false);
      editor.anchorToCursor();
    });
    bind("ctrl DOWN", "group end", () -> {
      editor.moveToEnd(false);
      editor.anchorToCursor();
    });
    bind("shift ctrl UP", "select group", () -> editor.moveToStart(true));
    bind("shift ctrl DOWN", "select group to end", () -> editor.moveToEnd(true));
    bind("alt UP", "line up", editor::moveLineUp);
    bind("alt DOWN", "line down", editor::moveLineDown);
    bind("ctrl W", "select word", editor::selectCurrentWord);
    bind("ctrl S", "save", editor::save);
    bind("ctrl F", "find", this::find);
    bind("ctrl R", "replace", this::replace);
    bind("ctrl T", "tidy", () -> {
      editor.normalizeWhitespace();
      // also brings the cursor back inside the text
      editor.indentCurrentLine();
    });
    bind("ctrl J", "slurp", editor::autoIndent);

    MouseAdapter mouse = new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        // A press drops any selection: the anchor moves to the click, and a double click then
        // selects the word there.
        requestFocusInWindow();
        editor.setCursorOffset(rowAt(e), columnAt(e));
        editor.anchorToCursor();
        if (e.getClickCount() == 2) editor.selectCurrentWord();
        refresh();
      }

      // the anchor stays where the press put it, so the drag selects
      @Override
      public void mouseDragged(MouseEvent e) {
        editor.selectTo(rowAt(e), columnAt(e));
        refresh();
      }
    };
    addMouseListener(mouse);
    addMouseMotionListener(mouse);
  }

  private void bind(String keys, String name, Runnable command) {
    // The name links the key to its action; PageToolbar fetches save, undo, redo, find, replace,
    // tidy and slurp by these names. getInputMap() is the WHEN_FOCUSED map.
    getInputMap().put(KeyStroke.getKeyStroke(keys), name);
    getActionMap().put(name, new AbstractAction(name) {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Every command then scrolls the cursor's row into view and repaints.
        command.run();
        refresh();
      }
    });
  }

  // without Shift the anchor follows the cursor; with it the selection grows
  private void move(String keys, Runnable command) {
    bind(keys, keys, () -> {
      command.run();
      editor.anchorToCursor();
    });
    // With Shift the same move runs and the anchor stays.
    bind("shift " + keys, "shift " + keys, command);
  }

  /**
   * Latin-1 printable chars typed without Ctrl or Alt go into the text; the rest go to the key
   * bindings.
   */
  @Override
  protected void processKeyEvent(KeyEvent e) {
    char c = e.getKeyChar();
    // Only KEY_TYPED carries the char. Enter and Tab type '\n' and '\t', which fall outside these
    // ranges and are left to the bindings; 127 to 159 are never inserted, and nothing above 255
    // is, matching the one-byte buffer.
    if (e.getID() == KeyEvent.KEY_TYPED && !e.isControlDown() && !e.isAltDown()
        && (32 <= c && c <= 126 || 160 <= c && c <= 255)) {
      editor.typeChar(c);
      refresh();
      e.consume();
    } else {
      // Ctrl and Alt chords and every non-typed event reach the input map here.
      super.processKeyEvent(e);
    }
  }

  private void find() {
    // The word at the cursor is the preset query; null means the dialog was cancelled.
    String regex = JOptionPane.showInputDialog(this, "Find (regular expression)", editor.getWordAtCursor());
    if (regex == null) return;
    try {
      if (!editor.findAndSelect(Pattern.compile(regex), 0)) Toolkit.getDefaultToolkit().beep();
    } catch (PatternSyntaxException invalid) {
      JOptionPane.showMessageDialog(this, invalid.getMessage());
    }
  }

  private void replace() {
    String regex = JOptionPane.showInputDialog(this, "Replace (regular expression)");
    if (regex == null) return;
    String replacement = JOptionPane.showInputDialog(this, "Replace with");
    if (replacement == null) return;
    try {
      // PatternSyntaxException is an IllegalArgumentException, so this one catch also covers bad
      // expressions.
      editor.replaceRegex(regex, replacement);
    } catch (IllegalArgumentException | IndexOutOfBoundsException invalid) {
      // an invalid expression or group reference; the text is only replaced once both are valid
      JOptionPane.showMessageDialog(this, invalid.getMessage());
    }
  }

  private int rowHeight() {
    return getFontMetrics(AppStyle.FONT).getHeight();
  }

  private int columnWidth() {
    // In a monospaced font 'm' is as wide as every other char.
    return getFontMetrics(AppStyle.FONT).charWidth('m');
  }

  private int rowsInView() {
    // At least one row, so paging and scrolling still move before the page has a height.
    return Math.max(1, getHeight() / rowHeight());
  }

  private int rowAt(MouseEvent e) {
    // Clamped to the existing rows: a click below the text picks the last row.
    return Math.max(0, Math.min(editor.getLineCount() - 1, topRow + e.getY() / rowHeight()));
  }

  private int columnAt(MouseEvent e) {
    // Half a column is added so a click rounds to the nearer char edge: width 8, x 15 gives (15 -
    // 4 + 4) / 8 = 1, x 16 gives 2. Clicks left of the margin give 0.
    return Math.max(0, (e.getX() - MARGIN + columnWidth() / 2) / columnWidth());
  }

  // keeps the cursor's row in view
  private void refresh() {
    int row = editor.getCursorRow(), rows = rowsInView();
    // Example: ten rows in view, top row 0, cursor on row 12 gives top row 12 - 10 + 1 = 3.
    if (row < topRow) topRow = row;
    else if (row >= topRow + rows) topRow = row - rows + 1;
    repaint();
  }

  @Override
  protected void paintComponent(Graphics g) {
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, getWidth(), getHeight());
    g.setFont(AppStyle.FONT);
    FontMetrics metrics = g.getFontMetrics();
    int height = metrics.getHeight(), width = columnWidth();
    int start = editor.getSelectionStart(), end = editor.getSelectionEnd();
    // Stops at the last line or at the bottom edge, whichever comes first.
    for (int row = topRow, y = 0; row < editor.getLineCount() && y < getHeight(); row++, y += height) {
      int lineStart = editor.getLineStart(row), lineEnd = editor.getLineEnd(row);
      // a selected newline shows as one more selected column
      int from = Math.max(start, lineStart), to = Math.min(end, lineEnd + 1);
      if (from < to) {
        g.setColor(SELECTION);
        g.fillRect(MARGIN + (from - lineStart) * width, y, (to - from) * width, height);
      }
      g.setColor(Color.BLACK);
      g.drawString(editor.substring(lineStart, lineEnd), MARGIN, y + metrics.getAscent());
    }
    // Two pixels wide, starting one left of the column edge, so it sits on the boundary.
    g.fillRect(MARGIN + editor.getCursorColumn() * width - 1, (editor.getCursorRow() - topRow) * height, 2, height);
  }

  /**
   * When this page's tab becomes selected, the page takes the keyboard focus.
   */
  public void attachTabs(JTabbedPane tabs) {
    tabs.addChangeListener(e -> {
      // The tab holds the page's parent, not the page, so the parent is compared.
      if (tabs.getSelectedComponent() == getParent()) requestFocusInWindow();
    });
  }

  public void close() {
    editor.save();
  }
}
