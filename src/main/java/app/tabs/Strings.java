package app.tabs;

final class Strings {

  static String spaces(int n) {
    return " ".repeat(n);
  }
}
