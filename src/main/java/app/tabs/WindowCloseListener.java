/*
 * Closes every page of the owning FileTabs, through each PageEditor's close, when its window is
 * about to close.
 */
package app.tabs;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class WindowCloseListener extends WindowAdapter {

  private FileTabs owner;

  WindowCloseListener(FileTabs owner) {
    this.owner = owner;
  }

  @Override
  public final void windowClosing(WindowEvent event) { owner.pages().forEach(PageEditor::close); }

}
