/*
 * Opens the change log for the selected stockentry rows when the changelog item of the tbmain
 * toolbar is clicked. The selected rows' primary keys become a filter on a prop_xmfstockchangelog
 * list shown in a new main tab. On prop_xmftstock forms the filter matches the keys as strings
 * against stockchangeentryid instead of entryidf.
 */
package kd.mmc.prop.formplugin.mftstock;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

public class StockChangeLogBillPlugin extends AbstractFormPlugin {

    public static final Log log = LogFactory.getLog(StockChangeLogBillPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Every other toolbar item is left to the base class call above.
        if (!StringUtils.equals("changelog", evt.getOperationKey())) {
            return;
        }
        IFormView view = this.getView();
        String entityId = view.getEntityId();
        TreeEntryGrid stockentry = view.getControl("stockentry");
        int[] selectRows = stockentry.getSelectRows();
        // With no row selected, a tip asks the user to pick one and no list opens.
        if (selectRows.length <= 0) {
            view.showTipNotification(ResManager.loadKDString("请选择要查询的流程用料清单。",
                    "StockChangeLogBillPlugin_1", "mmc-prop-formplugin",
                    new Object[0]));
            return;
        }
        DynamicObjectCollection stockEntries = this.getModel().getDataEntity().getDynamicObjectCollection("stockentry");
        // 获取用料清单行ID
        Object[] entryIds = new Object[selectRows.length];
        String[] entryIdString = new String[selectRows.length];
        // 获取用料清单中行号+1
        int[] componentseqs = new int[selectRows.length];
        for (int i = 0; i < selectRows.length; i++) {
            int selectRow = selectRows[i];
            // One-based row number for each selection, e.g. grid row 0 gives 1.
            componentseqs[i] = selectRow + 1;
            // Each selection index is used as a position in the loaded stockentry collection.
            DynamicObject stockEntry = stockEntries.get(selectRow);
            // A null row leaves its slot in both key arrays null.
            if (null != stockEntry) {
                Object pkValue = stockEntry.getPkValue();
                entryIds[i] = pkValue;
                // 行ID的字符串形式
                entryIdString[i] = pkValue.toString();
            }
        }
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
        QFilter q = new QFilter("entryidf", "in", entryIds);
        // On prop_xmftstock the filter is replaced, matching the string form of the keys against
        // stockchangeentryid.
        if (StringUtils.equals("prop_xmftstock", entityId)) {
            q = new QFilter("stockchangeentryid", "in", entryIdString);
        }
        filters.add(q);
        // Shown through the generic bos_list form with prop_xmfstockchangelog as the listed bill.
        listShowParameter.setFormId("bos_list");
        listShowParameter.setBillFormId("prop_xmfstockchangelog");
        view.showForm(listShowParameter);
    }
}
