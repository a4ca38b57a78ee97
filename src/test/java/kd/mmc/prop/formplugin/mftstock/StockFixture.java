package kd.mmc.prop.formplugin.mftstock;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

// Records for the component list and stock change tests: a material with aux properties, an
// order row with processes 20, 100 and an invalid 30, and a second order row with process 10.
final class StockFixture {
    final DynamicObject material;
    final DynamicObject orderRow;
    final DynamicObject op20;
    final DynamicObject op100;
    final DynamicObject op30;

    StockFixture() {
        Store.clear();
        material = material(true);
        DynamicObject order = new DynamicObject("prop_mftorder");
        orderRow = order.getDynamicObjectCollection("treeentryentity").addNew();
        DynamicObject otherRow = order.getDynamicObjectCollection("treeentryentity").addNew();
        Store.save(order);
        op20 = op(orderRow, "20", false);
        op100 = op(orderRow, "100", false);
        op30 = op(orderRow, "30", true);
        op(otherRow, "10", false);
    }

    // A production info of a material whose master has aux properties on or off.
    static DynamicObject material(boolean aux) {
        DynamicObject master = new DynamicObject("bd_material");
        master.set("isuseauxpty", aux);
        Store.save(master);
        DynamicObject info = new DynamicObject("bd_materialmftinfo");
        info.set("masterid", master);
        return Store.save(info);
    }

    private static DynamicObject op(DynamicObject orderRow, String oprno, boolean invalid) {
        DynamicObject op = new DynamicObject("prop_manftech_f7");
        op.set("entrymftentryseq", orderRow.getPkValue());
        op.set("oprparent", "S" + oprno);
        op.set("oprno", oprno);
        op.set("oproperation", "P" + oprno);
        op.set("oprdescription", "D" + oprno);
        op.set("oprinvalid", invalid);
        return Store.save(op);
    }

    // A bill of the entity in status A (not saved): row 0 at process 20, row 1 a jump level at
    // 100; the order entry on the header (prop_mftstock) or on row 0 (prop_xmftstock).
    DynamicObject bill(String entity) {
        DynamicObject bill = new DynamicObject(entity);
        bill.set("billstatus", "A");
        DynamicObject first = row(bill, op20, false);
        row(bill, op100, true);
        if ("prop_xmftstock".equals(entity)) {
            first.set("entryorderentryid", orderRow);
        } else {
            bill.set("orderno", "MO-1");
            bill.set("orderentryid", orderRow);
        }
        return bill;
    }

    private DynamicObject row(DynamicObject bill, DynamicObject op, boolean jump) {
        DynamicObject r = bill.getDynamicObjectCollection("stockentry").addNew();
        r.set("materialid", material);
        r.set("manftechentryid", op);
        r.set("oprno", op.getString("oprno"));
        r.set("workprocedureid", op.get("oproperation"));
        r.set("operationdesc", op.get("oprdescription"));
        r.set("isjumplevel", jump);
        return r;
    }

    static List<Object> ids(List<DynamicObject> objs) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : objs) {
            ids.add(o.getPkValue());
        }
        return ids;
    }
}
