// Stand-in for the host platform (kd.bos): helpers to build show parameters.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public final class ShowFormHelper {
    private ShowFormHelper() {
    }

    // The app of a form: the prefix of its (bill) form id ("prop_mftorder" -> "prop").
    public static String getBizAppId(FormShowParameter param) {
        String id = param instanceof ListShowParameter && ((ListShowParameter) param).getBillFormId() != null
            ? ((ListShowParameter) param).getBillFormId() : param.getFormId();
        return id == null ? null : id.split("_")[0];
    }

    public static ListShowParameter createShowListForm(String billFormId, boolean multiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(billFormId);
        p.setMultiSelect(multiSelect);
        return p;
    }
}
