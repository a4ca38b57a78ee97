// Replacement for the manufacturing-data module (kd.bd.mpdm): serial-number forms of a report bill.
package kd.bd.mpdm.business.mftorder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class SerialNumberHelper {

    // Opens the serial-number form of the clicked item (checksnnumber -> mpdm_sncheck, entersnnumber ->
    // mpdm_snenter, importsnnumber -> mpdm_snimport) for the bill and its selected sumentry row.
    public static void handleSNNumber(AbstractFormPlugin plugin, ItemClickEvent evt) {
        String formId;
        switch (evt.getItemKey()) {
            case "checksnnumber":
                formId = "mpdm_sncheck";
                break;
            case "entersnnumber":
                formId = "mpdm_snenter";
                break;
            case "importsnnumber":
                formId = "mpdm_snimport";
                break;
            default:
                return;
        }
        IFormView view = plugin.getView();
        EntryGrid grid = view.getControl("sumentry");
        int[] rows = grid.getSelectRows();
        if (rows.length == 0) {
            view.showTipNotification("请先选择汇总分录行。");
            return;
        }
        DynamicObject row = plugin.getModel().getEntryRowEntity("sumentry", rows[0]);
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("billformid", view.getEntityId());
        param.setCustomParam("billid", plugin.getModel().getDataEntity().getPkValue());
        param.setCustomParam("entryid", row.getPkValue());
        param.setCustomParam("entryseq", rows[0] + 1);
        view.showForm(param);
    }
}
