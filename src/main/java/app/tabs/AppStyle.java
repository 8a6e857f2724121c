/*
 * Holds one shared font: plain monospaced text at size 14.
 */
package app.tabs;

import java.awt.Font;

final class AppStyle {

  static final Font FONT = new Font(Font.MONOSPACED, Font.PLAIN, 14);
}
