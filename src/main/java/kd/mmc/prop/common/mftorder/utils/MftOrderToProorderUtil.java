package kd.mmc.prop.common.mftorder.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOpParameter;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

// Builds the push parameter from production order entries to their component lists.
public class MftOrderToProorderUtil {

    private static final String STOCK = "prop_mftstock";

    private MftOrderToProorderUtil() {
    }

    // The selected order entries (of the list, or of the bill's grid) lead to their audited
    // component lists, whose rows become the selected rows of the push of the given type
    // (pushpick, pushreturn, pushapply). No entry or no list gives an empty selection.
    public static ConvertOpParameter buildParameter(IFormView listView, IBillView billView, String type) {
        Set<Object> orderEntryIds = new LinkedHashSet<>();
        if (listView != null) {
            BillList billList = listView.getControl("billlistap");
            for (ListSelectedRow row : billList.getSelectedRows()) {
                if (row.getEntryPrimaryKeyValue() != null) {
                    orderEntryIds.add(row.getEntryPrimaryKeyValue());
                }
            }
        } else if (billView != null) {
            EntryGrid grid = billView.getControl("treeentryentity");
            for (int index : grid.getSelectRows()) {
                DynamicObject entry = billView.getModel().getEntryRowEntity("treeentryentity", index);
                if (entry != null) {
                    orderEntryIds.add(entry.getPkValue());
                }
            }
        }
        ConvertOpParameter parameter = new ConvertOpParameter();
        parameter.setSourceEntityNumber(STOCK);
        parameter.setPushType(type);
        if (orderEntryIds.isEmpty()) {
            return parameter;
        }
        QFilter filter = new QFilter("orderentryid", "in", orderEntryIds);
        filter.and("billstatus", "=", "C");
        DynamicObject[] stocks = BusinessDataServiceHelper.load(STOCK, "id,billno,org,stockentry.id", filter.toArray());
        for (DynamicObject stock : stocks) {
            for (DynamicObject row : stock.getDynamicObjectCollection("stockentry")) {
                parameter.getSelectedRows().add(new ListSelectedRow(stock.getPkValue(), row.getPkValue(),
                    stock.getString("billno"), stock.getLong("org")));
            }
        }
        return parameter;
    }
}
