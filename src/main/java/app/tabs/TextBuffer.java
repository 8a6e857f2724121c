package app.tabs;

import app.persistent.CharSource;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Gap buffer, one byte a char (ISO-8859-1), kept as two stacks: the chars before the gap in
 * reading order, and the chars after it with the text's last char at index 0. Every gap move goes
 * through truncateTo, so a subclass can keep its own marks in step.
 */
public abstract class TextBuffer {

  private final ByteStack before = new ByteStack();
  private final ByteStack after = new ByteStack();

  protected final CharSource sourceForward() {
    return before;
  }

  protected final CharSource sourceBackward() {
    return after;
  }

  public final int length() {
    return before.size + after.size;
  }

  public final char charAt(int index) {
    // Example: "abcd" with the gap after 2 keeps a, b before it and d, c after it; charAt(3) reads
    // after index 0, the 'd'.
    return index < before.size ? before.get(index) : after.get(length() - 1 - index);
  }

  public final String substring(int start, int end) {
    char[] chars = new char[end - start];
    for (int i = start; i < end; i++) chars[i - start] = charAt(i);
    return new String(chars);
  }

  @Override
  public final String toString() {
    return new String(toBytes(), StandardCharsets.ISO_8859_1);
  }

  public final byte[] toBytes() {
    int len = length();
    // copyOf pads with zeros up to len, and the loop fills that tail from the after stack read
    // backwards.
    byte[] bytes = Arrays.copyOf(before.bytes, len);
    for (int i = 0; i < after.size; i++) bytes[len - 1 - i] = after.bytes[i];
    return bytes;
  }

  /**
   * Moves the gap so that newLength chars stand before it.
   */
  protected void truncateTo(int newLength) {
    while (before.size > newLength) after.push(before.pop());
    while (before.size < newLength) before.push(after.pop());
  }

  public void insertChar(int index, char c) {
    // The cast keeps the low eight bits, which are the char itself for 0 to 255.
    truncateTo(index);
    before.push((byte) c);
  }

  public void insertText(int index, CharSequence s) {
    truncateTo(index);
    for (int i = 0, e = s.length(); i < e; i++) before.push((byte) s.charAt(i));
  }

  /**
   * s reads in order right after the gap, so its last char goes onto the stack first.
   */
  protected final void append(CharSequence s) {
    for (int i = s.length() - 1; i >= 0; i--) after.push((byte) s.charAt(i));
  }

  public byte removeCharBefore(int index) {
    // Needs index > 0; at 0 the before stack is empty and pop throws.
    truncateTo(index);
    return before.pop();
  }

  public byte removeCharAt(int index) {
    // Needs index < length(); the char at index is then the top of the after stack.
    truncateTo(index);
    return after.pop();
  }

  public String removeRange(int start, int end) {
    // After this the range is the top of the before stack, so cutting the size drops it.
    truncateTo(end);
    // Read while the chars are still below the size.
    String s = substring(start, end);
    before.size = start;
    return s;
  }

  /**
   * The array becomes the text before the gap, so the caller hands it over.
   */
  protected final void setBytes(byte[] bytes) {
    before.bytes = bytes;
    before.size = bytes.length;
    // The whole text now stands before the gap, which sits at the end.
    after.size = 0;
  }

  protected final void replaceBytes(byte[] bytes) {
    setBytes(bytes.clone());
  }

  private static final class ByteStack implements CharSource {

    byte[] bytes = new byte[16];
    int size;

    @Override
    public int size() {
      return size;
    }

    @Override
    public char get(int index) {
      // & 0xff turns bytes 128 to 255 back into chars 128 to 255 instead of negatives.
      return (char) (bytes[index] & 0xff);
    }

    void push(byte b) {
      // doubled plus some, so an empty array loaded from a file grows too
      if (size == bytes.length) bytes = Arrays.copyOf(bytes, size * 2 + 16);
      bytes[size++] = b;
    }

    byte pop() {
      return bytes[--size];
    }
  }
}
