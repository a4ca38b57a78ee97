// Stand-in for the host platform (kd.bos): the grid of a list: its selected rows.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {
    public BillList(String key, ListView view) {
        super(key, view);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((ListView) getView()).getSelectedRows();
    }

    // the focused row (the last one selected), or null
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return ((ListView) getView()).getFocusedRow();
    }
}
