// Stand-in for the host platform (kd.bos): the grid of a tree entry.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class TreeEntryGrid extends EntryGrid {
    public TreeEntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public void expand(int row) {
    }
}
