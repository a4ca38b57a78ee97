// Stand-in for the host platform (kd.bos): the grid of an entry: selected rows and listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.host.FormModel;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    // Selects the row and makes it the entry's current row.
    public void selectRows(int row) {
        selectRows(row, true);
    }

    public void selectRows(int row, boolean clearOthers) {
        if (clearOthers || selectRows.length == 0) {
            selectRows = new int[] {row};
        } else {
            int[] rows = Arrays.copyOf(selectRows, selectRows.length + 1);
            rows[selectRows.length] = row;
            selectRows = rows;
        }
        ((FormModel) getView().getModel()).setEntryCurrentRowIndex(getKey(), row);
    }

    // Host side: the selection as a user left it (no current-row change).
    public void setSelectRows(int... rows) {
        selectRows = rows.clone();
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    // The host plays no hyperlink clicks, so the listener is not kept.
    public void addHyperClickListener(HyperLinkClickListener listener) {
    }
}
