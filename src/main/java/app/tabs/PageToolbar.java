package app.tabs;

import javax.swing.JToolBar;

/**
 * The page's own actions as buttons; they take no focus, so typing goes on in the page.
 */
final class PageToolbar extends JToolBar {

  PageToolbar(PageEditor page) {
    super(VERTICAL);
    setFloatable(false);
    // Each name must be one bound in PageEditor; the buttons share those same Action objects.
    for (String name : new String[] {"save", "undo", "redo", "find", "replace", "tidy", "slurp"})
      add(page.getActionMap().get(name)).setFocusable(false);
  }
}
