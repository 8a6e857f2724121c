/*
 * Starts the editor on the Swing event thread, showing one session's pages as tabs in a window
 * titled with the session name.
 */
package app.tabs;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public final class Main {

  public static void main(String[] args) {
    String session = args.length > 0 ? args[0] : "notes";
    SwingUtilities.invokeLater(() -> {
      FileTabs files = new FileTabs(session, new CodeTrie(), new Indenter(), PageEditor::new);
      JFrame frame = new JFrame(session);
      frame.add(files.tabs);
      // closing saves every page before the exit
      files.bindWindowClose(frame);
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      frame.setSize(1000, 700);
      frame.setVisible(true);
      // Focus goes to the selected page so typing reaches it at once.
      files.selectedPage().requestFocusInWindow();
    });
  }
}
