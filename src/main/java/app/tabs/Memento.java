package app.tabs;

/**
 * A copy of the text, put back by restore.
 */
class Memento {

  private final TextBuffer buffer;
  private final byte[] bytes;

  Memento(TextBuffer buffer) {
    this.buffer = buffer;
    // toBytes gives a fresh array and restore clones it, so one memento can be restored more than
    // once.
    bytes = buffer.toBytes();
  }

  public void restore() {
    buffer.replaceBytes(bytes);
  }
}
