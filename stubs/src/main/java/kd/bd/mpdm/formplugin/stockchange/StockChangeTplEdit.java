// Replacement for the manufacturing-data module (kd.bd.mpdm): base plug-in of stock-change bills.
package kd.bd.mpdm.formplugin.stockchange;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;

public abstract class StockChangeTplEdit extends AbstractBillPlugIn implements RowClickEventListener {

    // Row clicks of the stockentry grid go to the subclass's entryRowClick.
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid grid = getView().getControl("stockentry");
        grid.addRowClickListener(this);
    }

    // The first selected stockentry row, or -1.
    public int getSelectEntryRowIndex() {
        int[] rows = ((EntryGrid) getView().getControl("stockentry")).getSelectRows();
        return rows.length > 0 ? rows[0] : -1;
    }
}
