/*
 * Builds a tabbed pane with one editor page per text file in a session folder under the user's
 * home directory. The constructor lists the folder's files and wraps each non-empty loaded file in
 * a TextEditor. The supplied factory turns each one into a PageEditor, which createTabPanel places
 * beside a toolbar. pageOf relies on that layout, with the page as the panel's second child, to
 * map tabs back to pages. Clicks on the tabs and window closing are handled by TabMouseListener
 * and WindowCloseListener, which read this object's tabs and directory.
 */
package app.tabs;

import java.awt.Component;
import java.awt.Window;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public final class FileTabs {

  final Path directory;

  public final JTabbedPane tabs;

  private static final Pattern fileNamePattern =
      Pattern.compile("[A-Za-z0-9_-]{27}[.]txt");

  /**
   * The toolbar goes in first and the page second; pageOf reads child index 1, so this order must
   * stay.
   */
  JPanel createTabPanel(PageEditor page) {
    JPanel tab = new JPanel();
    tab.setLayout(new BoxLayout(tab, BoxLayout.X_AXIS));

    tab.add(new PageToolbar(page));
    tab.add(page);

    page.attachTabs(tabs);

    return tab;
  }

  private static PageEditor pageOf(Component panel) {
    return (PageEditor) ((JPanel) panel).getComponent(1);
  }

  public FileTabs(String session,
      CharTrie charClassifier, Indenter indenter, Function<TextEditor, PageEditor> factory) {
    directory = Paths.get(System.getProperty("user.home")).resolve(session);

    tabs = new JTabbedPane();
    tabs.setFont(AppStyle.FONT);

    for (TextEditor page : loadPages(session, charClassifier, indenter))
      tabs.addTab(
          page.file.getFileName().toString(), null,
          createTabPanel(factory.apply(page)), TabMouseListener.MENU_TOOLTIP);

    tabs.addMouseListener(
        new TabMouseListener(this, charClassifier, indenter, factory));

    // The session's own file is selected when it has a tab; otherwise the pane's default selection
    // stands.
    int selected = indexOfTitle(session + ".txt");
    if (selected != -1)
      tabs.setSelectedIndex(selected);
  }

  private List<TextEditor> loadPages(String session,
      CharTrie charClassifier, Indenter indenter) {
    List<TextEditor> pages = new ArrayList<>();

    for (Path file : listPageFiles()) {
      TextEditor editor = new TextEditor(charClassifier, indenter, file);
      try {
        editor.load();

        // Loaded files with no content are left out; if none remain, one unloaded page for
        // session.txt is added so the list is never empty.
        if (editor.length() > 0)
          pages.add(editor);
      } catch (IOException rare) {
        rare.printStackTrace();
      }
    }

    if (pages.isEmpty())
      pages.add(
          new TextEditor(charClassifier, indenter, directory.resolve(session + ".txt")));

    return pages;
  }

  private List<Path> listPageFiles() {
    try (Stream<Path> paths = Files.list(directory)) {
      return paths
          .filter((p) -> Files.isRegularFile(p))
          .filter(FileTabs::isSmallFile)
          .filter((p) -> {
            // Names of 27 characters from [A-Za-z0-9_-] followed by ".txt", 31 characters in all,
            // are skipped; the length check avoids running the regex on other names.
            String name = p.getFileName().toString();
            return !(name.length() == 31 && fileNamePattern.matcher(name).matches());
          })
          .sorted()
          .collect(Collectors.toList());
    } catch (IOException e) {}
    // A folder that cannot be listed, for example one that does not exist yet, yields no files.
    return Collections.emptyList();
  }

  private static boolean isSmallFile(Path file) {
    try {
      long length = Files.size(file);
      // Only files from 1 to 99,999 bytes count, and a file whose size cannot be read is excluded.
      return 0L < length && length < 100000L;
    } catch (IOException unreadable) {}
    return false;
  }

  // Returns the title's number plus one, with at least two
  // digits; a title that is not a number counts as 0
  static String nextNumberedTitle(String title) {
    // Example: "07" gives "08", "9" gives "10", and "notes.txt" fails to parse and gives "01".
    int next = 0;
    try {
      next = Integer.parseInt(title);
    } catch (NumberFormatException e) {}
    return String.format("%02d", next + 1);
  }

  final int indexOfTitle(String target) {
    for (int count = tabs.getTabCount(), i = 0; i < count; i++)
      if (tabs.getTitleAt(i).equals(target))
        return i;
    return -1;
  }

  public final PageEditor selectedPage() {
    return pageOf(tabs.getSelectedComponent());
  }

  /**
   * Leaves the selection unchanged when no tab holds the given page.
   */
  public final void selectPage(PageEditor page) {
    for (int count = tabs.getTabCount(), i = 0; i < count; i++)
      if (pageOf(tabs.getComponentAt(i)) == page) {
        tabs.setSelectedIndex(i);
        return;
      }
  }

  public final Stream<PageEditor> pages() {
    return Arrays.stream(tabs.getComponents())
        .map(FileTabs::pageOf);
  }

  public final void bindWindowClose(Window window) {
    window.addWindowListener(new WindowCloseListener(this));
  }

}
