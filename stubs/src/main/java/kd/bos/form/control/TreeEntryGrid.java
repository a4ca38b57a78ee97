// Stand-in for the host platform (kd.bos): the grid of a tree entry: also its expanded rows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;

public class TreeEntryGrid extends EntryGrid {
    private final List<Integer> expanded = new ArrayList<>();

    public TreeEntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public void expand(int row) {
        expanded.add(row);
    }

    public List<Integer> getExpandedRows() {
        return expanded;
    }
}
