/*
 * Drives FileTabs against a session folder built fresh in a temporary home directory. Each test
 * opens the session "work" and checks the tab titles and selection, how a right click on the tabs
 * opens the next numbered page, that closing the window writes the pages and backups, and that key
 * events sent to a page edit its text and undo.
 */
package app.tabs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JFrame;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileTabsTest {

  @TempDir
  Path home;
  Path session;

  @BeforeEach
  void pages() throws Exception {
    // The session folder is looked up under user.home, so each test gets a fresh home holding a
    // work folder with these files.
    System.setProperty("user.home", home.toString());
    session = Files.createDirectories(home.resolve("work"));
    Files.writeString(session.resolve("work.txt"), "main");
    Files.writeString(session.resolve("01"), "one");
    Files.writeString(session.resolve("02"), "two");
    Files.writeString(session.resolve("empty.txt"), "");
    // Neither this file nor empty.txt shows up among the tabs the tests below expect; only 01, 02
    // and work.txt do.
    Files.writeString(session.resolve("abcdefghijklmnopqrstuvwxyz0.txt"), "a backup name");
  }

  private static FileTabs open() {
    return new FileTabs("work", new CodeTrie(), new Indenter(), PageEditor::new);
  }

  private static List<String> titles(FileTabs files) {
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < files.tabs.getTabCount(); i++) titles.add(files.tabs.getTitleAt(i));
    return titles;
  }

  @Test
  void opensTheSessionsPagesSortedWithItsOwnTabSelected() throws Exception {
    FileTabs files = open();
    assertEquals(List.of("01", "02", "work.txt"), titles(files));
    // Titles come sorted, and the tab named after the session plus .txt is the one selected.
    assertEquals("work.txt", files.tabs.getTitleAt(files.tabs.getSelectedIndex()));
    assertEquals("main", files.selectedPage().editor.toString());
    Files.delete(session.resolve("work.txt"));
    Files.delete(session.resolve("01"));
    Files.delete(session.resolve("02"));
    // With the numbered files gone, a new open shows the session's own page as its only tab.
    assertEquals(List.of("work.txt"), titles(open()));
  }

  @Test
  void rightClickOpensTheNextNumberedPageOnce() throws Exception {
    Files.delete(session.resolve("01"));
    FileTabs files = open();
    files.tabs.setSelectedIndex(files.indexOfTitle("02"));
    // A single right click (button 3) on the tab strip; 03 is written after the open, so its text
    // is read only when the click opens it.
    MouseEvent click = new MouseEvent(files.tabs, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON3);
    Files.writeString(session.resolve("03"), "three");
    files.tabs.dispatchEvent(click);
    assertEquals(List.of("02", "03", "work.txt"), titles(files));
    assertEquals("three", files.selectedPage().editor.toString());
    files.tabs.setSelectedIndex(0);
    files.tabs.dispatchEvent(click);
    // With 02 selected again, the next number is 03, which already has a tab: no tab is added and
    // the selection moves to 03 at index 1.
    assertEquals(3, files.tabs.getTabCount());
    assertEquals(1, files.tabs.getSelectedIndex());
    // a title that is not a number counts as 0
    files.tabs.setSelectedIndex(2);
    files.tabs.dispatchEvent(click);
    // From 0 the next number is 01; its file was deleted above, yet a tab for it opens and sorts
    // first.
    assertEquals(List.of("01", "02", "03", "work.txt"), titles(files));
  }

  @Test
  void closingTheWindowSavesEveryPageWithABackup() throws Exception {
    FileTabs files = open();
    // The cursor starts at 0, so the typed char lands before main.
    files.selectedPage().editor.typeChar('!');
    JFrame frame = new JFrame();
    files.bindWindowClose(frame);
    frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
    frame.dispose();
    assertEquals("!main", Files.readString(session.resolve("work.txt")));
    try (var backups = Files.list(session.resolve("backup"))) {
      // Three tabs are open and the backup folder holds three files.
      assertEquals(3, backups.count());
    }
  }

  @Test
  void keysReachTheText() {
    PageEditor page = open().selectedPage();
    page.processKeyEvent(new KeyEvent(page, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '{'));
    // After the {, Enter breaks the line and pushes main onto a line of its own; both new lines
    // get two spaces because the brace is still open.
    page.processKeyEvent(new KeyEvent(page, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
    page.processKeyEvent(new KeyEvent(page, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'x'));
    // Ctrl+S types nothing
    page.processKeyEvent(new KeyEvent(page, KeyEvent.KEY_TYPED, 0, KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_UNDEFINED, 's'));
    assertEquals("{\n  x\n  main", page.editor.toString());
    page.processKeyEvent(new KeyEvent(page, KeyEvent.KEY_PRESSED, 0, KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_Z, KeyEvent.CHAR_UNDEFINED));
    // Undo takes back only the typed x; the newline and both indents stay.
    assertEquals("{\n  \n  main", page.editor.toString());
  }
}
