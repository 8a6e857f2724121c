/*
 * Captures an editor's anchor, cursor and goal column beside the Memento state, restores them
 * afterwards, then rebuilds the editor's newline and class indexes.
 */
package app.tabs;

final class UndoSnapshot extends Memento {

  private final int savedAnchor;
  private final int savedCursor;
  private final int savedGoal;
  private TextEditor editor;

  UndoSnapshot(TextEditor e) {
    super(e);
    editor = e;
    savedAnchor = e.anchor;
    savedCursor = e.cursor;
    savedGoal = e.goalColumn;
  }

  @Override
  public final void restore() {
    super.restore();
    editor.anchor = savedAnchor;
    editor.cursor = savedCursor;
    editor.goalColumn = savedGoal;
    editor.rebuildIndex();
  }
}
