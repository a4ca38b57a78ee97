// Stand-in for the host platform (kd.bos): the example start. Saves a few records, opens a saved
// production component list (prop_mftstock) as the host would, clicks its rows and prints what the
// form shows. Run: mvn -q -B compile exec:java
package kd.bos.host;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;

public final class Example {
    private Example() {
    }

    public static void main(String[] args) {
        DynamicObject material = new DynamicObject("bd_material");
        material.set("number", "M-001");
        material.set("isuseauxpty", true);
        Store.save(material);
        DynamicObject mftInfo = new DynamicObject("bd_materialmftinfo");
        mftInfo.set("masterid", material);
        Store.save(mftInfo);
        DynamicObject order = new DynamicObject("prop_mftorder");
        order.set("billno", "MO-0001");
        DynamicObject orderRow = order.getDynamicObjectCollection("treeentryentity").addNew();
        orderRow.set("material", mftInfo);
        Store.save(order);
        DynamicObject cutting = operation(orderRow, "10", "Cutting");
        DynamicObject welding = operation(orderRow, "20", "Welding");

        DynamicObject stock = new DynamicObject("prop_mftstock");
        stock.set("billno", "STK-0001");
        stock.set("billstatus", "A");
        stock.set("orderentryid", orderRow);
        DynamicObjectCollection rows = stock.getDynamicObjectCollection("stockentry");
        row(rows, mftInfo, cutting, false);
        row(rows, mftInfo, welding, true);
        Store.save(stock);

        FormHost form = FormHost.openBill("prop_mftstock", stock.getPkValue());
        print("opened", form);
        form.clickRow("stockentry", 0);
        print("row 1 clicked", form);
        form.doOperation("nextentry");
        print("next row", form);
    }

    private static DynamicObject operation(DynamicObject orderRow, String oprno, String desc) {
        DynamicObject op = new DynamicObject("prop_manftech_f7");
        op.set("entrymftentryseq", orderRow.getPkValue());
        op.set("oprno", oprno);
        op.set("oproperation", desc);
        op.set("oprdescription", desc + " (process " + oprno + ")");
        Store.save(op);
        return op;
    }

    private static void row(DynamicObjectCollection rows, DynamicObject material, DynamicObject op, boolean jump) {
        DynamicObject r = rows.addNew();
        r.set("materialid", material);
        r.set("manftechentryid", op);
        r.set("oprno", op.getString("oprno"));
        r.set("workprocedureid", op.get("oproperation"));
        r.set("operationdesc", op.getString("oprdescription"));
        r.set("isjumplevel", jump);
    }

    private static void print(String step, FormHost form) {
        HostView view = form.view();
        DynamicObject process = (DynamicObject) form.model().getValue("manftechentryfield");
        System.out.println("== " + step);
        System.out.println("  selected rows      " + Arrays.toString(
            ((EntryGrid) view.getControl("stockentry")).getSelectRows()));
        System.out.println("  process (header)   " + (process == null ? "-" : process.getString("oprno")
            + " " + process.getString("oproperation")));
        System.out.println("  oprno / procedure  " + form.model().getValue("oprnofield") + " / "
            + form.model().getValue("workprocedurefield"));
        System.out.println("  description        " + form.model().getValue("operationdescfield"));
        System.out.println("  enabled            " + view.getEnabledStates());
        System.out.println("  tips               " + view.getTips());
    }
}
