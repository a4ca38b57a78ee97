/*
 * Builds one fixed set of saved records and a matching unsaved report bill for the process report
 * tests. The constructor first clears the Store and the OperationLog. It then saves records in
 * dependency order: units, then materials, then warehouses, then the order, then the plan and its
 * prop_manftech_f7 records. Later records point at records or row pks made earlier in this order.
 * bill() may only be called after the constructor, since it reads the order, the operation row
 * op20 and the activity. The bill it returns is not saved.
 */
package kd.mmc.prop.formplugin.processreport;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.OperationLog;
import kd.bos.host.Store;

// The records the process report tests share: an order (main row in boxes, by-product row) with its
// process plan (op10, op20 a storage point), units (1 box = 10 pcs), org, warehouses, an activity.
final class ReportFixture {
    /**
     * The operation rows op10 and op20 are rows of the saved plan, not its prop_manftech_f7
     * records; mroRow is the only row of a saved pom_mroorder.
     */
    DynamicObject org, pcs, box, master, product, byProduct, location, whLoc, whPlain;
    DynamicObject order, mainRow, byRow, plan, op10, op20, formula, activity, mroRow;

    /**
     * Building from text keeps the exact value and scale, so dec("10") has scale 0.
     */
    static BigDecimal dec(String v) {
        return new BigDecimal(v);
    }

    /**
     * kv alternates field name and value; an odd count fails on kv[i + 1], and a name that is not
     * a String fails the cast. The record returned is whatever Store.save gives back.
     */
    static DynamicObject rec(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return Store.save(o);
    }

    ReportFixture() {
        // Clearing comes first, so records and log entries of an earlier fixture do not carry into
        // this one.
        Store.clear();
        OperationLog.clear();
        org = rec("bos_org", "number", "ORG1");
        pcs = rec("bd_measureunits", "number", "pcs", "precision", 0);
        box = rec("bd_measureunits", "number", "box", "precision", 2);
        // Converts box to pcs at 10 / 1, so the main row's 4 boxes are 40 pcs in its base unit.
        rec("bd_measureunitconv", "srcunit", box, "desunit", pcs, "numerator", dec("10"), "denominator", dec("1"));
        master = rec("bd_material", "number", "M1", "enablelot", true);
        // This inventory info reuses the master's pk as its own id and sets neither masterid nor
        // createorg.
        rec("bd_materialinventoryinfo", "id", master.getPkValue(), "enablelot", true);
        product = rec("bd_materialmftinfo", "masterid", master);
        byProduct = rec("bd_materialmftinfo", "masterid", rec("bd_material", "number", "M2"));
        location = rec("bd_location", "number", "L1");
        // This warehouse is built by hand because its location must go in an entryentity row,
        // which rec's flat pairs cannot set.
        whLoc = new DynamicObject("bd_warehouse");
        whLoc.set("createorg", org);
        whLoc.set("isopenlocation", true);
        whLoc.getDynamicObjectCollection("entryentity").addNew().set("location", location);
        Store.save(whLoc);
        // This second warehouse has no location entry and no isopenlocation flag.
        whPlain = rec("bd_warehouse", "createorg", org);

        order = new DynamicObject("prop_mftorder");
        order.set("billno", "MO-1");
        mainRow = order.getDynamicObjectCollection("treeentryentity").addNew();
        // The id is set before the by-product row and the plan read mainRow.getPkValue().
        mainRow.set("id", Store.newId());
        Object[] main = {"material", product, "materielmasterid", master, "unit", box, "baseunit", pcs, "qty", dec("4")};
        for (int i = 0; i < main.length; i += 2) {
            mainRow.set((String) main[i], main[i + 1]);
        }
        byRow = order.getDynamicObjectCollection("treeentryentity").addNew();
        // pid ties the by-product row to the main row. The row is 6 pcs of M2, with producttype B,
        // the location warehouse and batch LOT-9.
        Object[] by = {"pid", mainRow.getPkValue(), "producttype", "B", "material", byProduct, "unit", pcs,
            "qty", dec("6"), "inwardept", org, "warehouse", whLoc, "location", location, "batchno", "LOT-9"};
        for (int i = 0; i < by.length; i += 2) {
            byRow.set((String) by[i], by[i + 1]);
        }
        Store.save(order);

        plan = new DynamicObject("prop_manftech");
        // mftentryseq ties the plan to the main order row, and it counts in pcs.
        plan.set("mftentryseq", mainRow.getPkValue());
        plan.set("baseunit", pcs);
        plan.set("material", master);
        // Both rows are status D with floorqty 10 in boxes. op10 is not a storage point and has 30
        // pushed; op20 is a storage point with 50 pushed.
        op10 = opRow("10", false, "30");
        op20 = opRow("20", true, "50");
        Store.save(plan);
        // These calls run after the plan is saved. Each one reuses the operation row's pk as the
        // id of its prop_manftech_f7 record, so bill() can load op20's record by op20's pk.
        f7(op10, "10", false);
        f7(op20, "20", false);
        // The third prop_manftech_f7 record, numbered 30, is on the main row but has no plan row
        // behind it, and it is marked invalid.
        f7(rec("prop_manftech_f7"), "30", true);

        // The formula doubles the summary row's completqty: a completqty of 5 gives 10.
        formula = rec("mpdm_standardformula", "formula", "prop_processreportbill.sumentry.completqty * 2");
        activity = rec("mpdm_processactivity", "unit", rec("bd_measureunits", "number", "minute"));
        DynamicObject mro = new DynamicObject("pom_mroorder");
        mroRow = mro.getDynamicObjectCollection("treeentryentity").addNew();
        mroRow.set("actualhours", dec("1"));
        Store.save(mro);
    }

    /**
     * This needs plan to be set already, because it appends to plan's oprentryentity; the unit is
     * always box.
     */
    private DynamicObject opRow(String no, boolean storage, String pushed) {
        DynamicObject r = plan.getDynamicObjectCollection("oprentryentity").addNew();
        r.set("oprno", no);
        r.set("oprunit", box);
        r.set("storagepoint", storage);
        r.set("oprstatus", "D");
        r.set("floorqty", dec("10"));
        r.set("pushreportbaseqty", dec(pushed));
        return r;
    }

    /**
     * Writes the F7 view of an operation: parent SEQ1, operation "OP" plus the number, and work
     * centre WC1.
     */
    private void f7(DynamicObject op, String no, boolean invalid) {
        rec("prop_manftech_f7", "id", op.getPkValue(), "entrymftentryseq", mainRow.getPkValue(), "oprparent", "SEQ1",
            "oprno", no, "oproperation", "OP" + no, "oprdescription", "Operation " + no, "oprworkcenter", "WC1",
            "oprinvalid", invalid);
    }

    // A report bill on the main order row at op20, with one activity row (formula) and one by-product row.
    DynamicObject bill() {
        DynamicObject bill = new DynamicObject("prop_processreportbill");
        bill.set("billno", "PR-1");
        bill.set("billstatus", "A");
        bill.set("org", org);
        DynamicObject row = bill.getDynamicObjectCollection("sumentry").addNew();
        // manufactureid holds the order pk as text, while manufactureentryid holds the row object
        // itself.
        row.set("manufactureid", order.getPkValue().toString());
        row.set("manufactureentryid", mainRow);
        row.set("manufacturenun", "MO-1");
        row.set("manufacturerow", 1);
        row.set("oprentry", Store.load("prop_manftech_f7", op20.getPkValue()));
        row.set("remarks", "first");
        row.set("reporttype", "A");
        DynamicObject act = row.getDynamicObjectCollection("repsubentryentity").addNew();
        act.set("repactivity", activity);
        act.set("actstandardformula", formula);
        // The by-product row is added empty.
        row.getDynamicObjectCollection("otherproductentity").addNew();
        return bill;
    }
}
