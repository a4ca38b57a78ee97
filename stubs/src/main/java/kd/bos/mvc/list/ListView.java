// Stand-in for the host platform (kd.bos): the view of an open list: its rows (saved bills), selection, filter panel.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.host.HostView;
import kd.bos.list.BillList;

/**
 * select clears the selection and the focus, then adds rows picked by index from the collection
 * passed to the constructor, so calling it with no indexes leaves both empty; the key billlistap,
 * in any letter case, yields a BillList.
 */
public class ListView extends HostView {
    private final String billFormId;
    private final ListSelectedRowCollection rows;
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private ListSelectedRow focused;
    private List<FilterColumn> filterColumns = new ArrayList<>();

    public ListView(String billFormId, FormShowParameter showParameter, ListSelectedRowCollection rows) {
        super(billFormId, showParameter);
        this.billFormId = billFormId;
        this.rows = rows;
    }

    public String getBillFormId() {
        return billFormId;
    }

    @Override
    protected Control createControl(String key) {
        return "billlistap".equalsIgnoreCase(key) ? new BillList(key, this) : super.createControl(key);
    }

    public ListSelectedRowCollection getListRows() {
        return rows;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    public ListSelectedRow getFocusedRow() {
        return focused;
    }

    // Host side: the user selects these rows (indexes into getListRows()); the last one has the focus.
    public void select(int... indexes) {
        selected.clear();
        focused = null;
        for (int i : indexes) {
            focused = rows.get(i);
            selected.add(focused);
        }
    }

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    public void setFilterColumns(List<FilterColumn> filterColumns) {
        this.filterColumns = filterColumns;
    }
}
