/*
 * Handles clicks on the tab strip. A right-click opens the tab whose title is the selected tab's
 * number plus one. It reuses an existing tab with that title, or creates a page backed by a file
 * of that name in the session folder. Every click then hands focus back to the selected page.
 */
package app.tabs;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.function.Function;

import javax.swing.JTabbedPane;

final class TabMouseListener extends MouseAdapter {

  private CharTrie charClassifier;
  private Indenter indenter;

  private Function<TextEditor, PageEditor> factory;

  private FileTabs owner;

  TabMouseListener(FileTabs owner, CharTrie charClassifier, Indenter indenter, Function<TextEditor, PageEditor> factory) {
    this.owner = owner;
    this.charClassifier = charClassifier;
    this.indenter = indenter;

    this.factory = factory;
  }

  @Override
  public final void mouseClicked(MouseEvent click) {
    if (click.getButton() == MouseEvent.BUTTON3) {
      JTabbedPane tabs = owner.tabs;

      int selected = tabs.getSelectedIndex();

      String next = FileTabs.nextNumberedTitle(tabs.getTitleAt(selected));

      int existing = owner.indexOfTitle(next);

      if (existing != -1) {
        tabs.setSelectedIndex(existing);
      } else {
        // The file name is the bare title with no extension, for example "02".
        TextEditor page = new TextEditor(
            charClassifier, indenter, owner.directory.resolve(next));

        // A missing file leaves the new page empty; an unreadable one opens no page, so no save
        // overwrites it.
        try { // ^ attempt to load existing file
          page.load();
        } catch (NoSuchFileException empty) {
        } catch (IOException unreadable) {
          unreadable.printStackTrace();
          owner.selectedPage().requestFocusInWindow();
          return;
        }

        // keep the tabs sorted by title
        int place = 0;
        // Scans from the end for the last title not greater than next and inserts after it, or at
        // 0 if there is none. Example: titles "01" and "03" with next "02" give place 1.
        for (int i = tabs.getTabCount() - 1; i >= 0; i--)
          if (tabs.getTitleAt(i).compareTo(next) <= 0) {
            place = i + 1;
            break;
          }

        tabs.insertTab(
            next, null, owner.createTabPanel(factory.apply(page)),
            MENU_TOOLTIP, place);

        tabs.setSelectedIndex(place);
      }
    }

    owner.selectedPage().requestFocusInWindow();
  }

  public static final String MENU_TOOLTIP = "\ud83d\uddb0 new tab";

}
