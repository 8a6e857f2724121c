/*
 * Copies text to the system clipboard and reads it back keeping only newlines, printable ASCII and
 * characters 160 to 255. copyText records the text in a static field and registers an owner
 * callback that clears the field once another program takes the clipboard. cleanText therefore
 * prefers the recorded copy and reads the system clipboard only when the field is null. Both
 * writing and reading retry a clipboard that throws IllegalStateException up to three times
 * through backoff.
 */
package app.tabs;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public final class ClipboardUtil {

  /**
   * Holds the last text passed to copyText, or null once clipboard ownership is lost; while set,
   * cleanText returns it without touching the system clipboard.
   */
  private static String clipboardText = null;

  private static final ClipboardOwner clearOwner =
      (Clipboard clipboard, Transferable contents) -> clipboardText = null;

  public static void copyText(String contents) {
    clipboardText = contents;

    for (int retries = 1; retries <= 3; retries++) {
      try {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(contents), clearOwner);
        return;
      } catch (IllegalStateException clipboardNotLoaded) {
        backoff(clipboardNotLoaded, retries);
      }
      // ^ apparently, hit a clipboard conflict, re-try
    }
  }

  /**
   * Called with attempts 1 to 3: the first two failures sleep before the next try, and the third
   * only prints the trace, after which the caller's loop ends.
   */
  private static void backoff(IllegalStateException clipboardNotLoaded, int retries) {
    if (retries == 3) {
      clipboardNotLoaded.printStackTrace();
    } else {
      try { // allow 100ms for the clipboard to catch up
        Thread.sleep(100);
      } catch (InterruptedException ie) {
        Thread.currentThread().interrupt();
      }
    }
  }

  private static String readClipboardText() {
    for (int retries = 1; retries <= 3; retries++) {
      try {
        Transferable clipboardContents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);

        if (clipboardContents == null) return "";

        try {
          return (String) clipboardContents.getTransferData(DataFlavor.stringFlavor);
        } catch (UnsupportedFlavorException | IOException rare) {
          rare.printStackTrace();
          return "";
        }
      } catch (IllegalStateException clipboardNotLoaded) {
        backoff(clipboardNotLoaded, retries);
      }
      // ^ apparently, hit a clipboard conflict, re-try
    }
    // Reached only when all three attempts threw IllegalStateException.
    return "";
  }

  public static CharSequence cleanText() {
    String text = clipboardText != null ? clipboardText : readClipboardText();

    // The original string is returned unchanged unless some character fails isPrintable, and the
    // builder is created only at the first such character. Example: "a", tab, "b", a BEL
    // character, "c" yields "a    bc": the prefix "a" is copied, the tab becomes four spaces and
    // the BEL is dropped.
    for (int i = 0, length = text.length(); i < length; i++) {
      if (!isPrintable(text.charAt(i))) {
        final StringBuilder builder = new StringBuilder(length);
        builder.append(text, 0, i);

        for (int j = i; j < length; j++) {
          final char c = text.charAt(j);
          if (isPrintable(c))
            builder.append(c);
          else if (c == '\t')
            builder.append("    ");
        }
        return builder;
      }
    }
    return text;
  }

  private static boolean isPrintable(char letter) {
    return letter == '\n' || (32 <= letter && letter < 127) || (160 <= letter && letter <= 255);
  }

}
