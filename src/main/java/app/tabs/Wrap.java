package app.tabs;

final class Wrap {

  // a page up past the top lands on row 0
  static int wrap(int row) {
    return Math.max(0, row);
  }
}
