package app.tabs;

/**
 * The last edit, so that the next one of the same kind can join its undo step.
 */
enum EditKind {
  OTHER, SINGLE_INSERT, SINGLE_DELETE, LINE_MOVE
}
