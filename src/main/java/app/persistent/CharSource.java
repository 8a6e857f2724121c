package app.persistent;

/**
 * Read-only chars by index.
 */
public interface CharSource {

  int size();

  /**
   * Indexes run from 0 to size() - 1.
   */
  char get(int index);
}
