/*
 * Runs audit, unaudit, save, draft and delete on process report bills through the FormHost host
 * and reads back what the write-back changed in stored records. The records checked are order row
 * quantities, status moves of a process plan's operation (logged as donothing_ operations),
 * reported quantities rebuilt on save, draft and delete, and actual hours of a maintenance order
 * row. A new ReportFixture is built before every test. Results are reloaded from Store rather than
 * read from the form. OperationLog is cleared between steps so that each check sees only the moves
 * of the last run.
 */
package kd.mmc.prop.formplugin.processreport;

import static kd.mmc.prop.formplugin.processreport.ReportFixture.dec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormHost;
import kd.bos.host.OperationLog;
import kd.bos.host.Store;

// Jobs W1-W4 of the process report write-back (PropProcessReportBackWrite, run by the host).
class ProcessReportWriteBackJobsTest {
    private ReportFixture fx;

    @BeforeEach
    void setUp() {
        fx = new ReportFixture();
    }

    // Saves the bill, opens it and runs the operation as the user would.
    private DynamicObject run(DynamicObject bill, String operation) {
        // A bill not yet loaded from the database is saved to get a key; a bill returned by an
        // earlier run is not saved again, so later runs act on the same stored bill.
        if (!bill.getDataEntityState().getFromDatabase()) {
            Store.save(bill);
        }
        // The operation runs on a newly opened form, and the caller's own bill object is returned
        // for reuse.
        FormHost.openBill("prop_processreportbill", bill.getPkValue()).doOperation(operation);
        return bill;
    }

    private DynamicObject sum(DynamicObject bill) {
        return bill.getDynamicObjectCollection("sumentry").get(0);
    }

    private DynamicObject orderRow(DynamicObject row) {
        // Reloads the order row so assertions see the stored values after write-back.
        return Store.load("prop_mftorder.treeentryentity", row.getPkValue());
    }

    private static void assertQty(String expected, DynamicObject obj, String field) {
        assertEquals(0, dec(expected).compareTo(obj.getBigDecimal(field)), field + " was " + obj.get(field));
    }

    // Sets values on the saved process plan's operation row.
    private void setOp(DynamicObject op, Object... kv) {
        // Loads the plan and sets the pairs only on the row whose key matches op; the loop
        // condition skips every other row, and the plan is saved back.
        DynamicObject plan = Store.load("prop_manftech", fx.plan.getPkValue());
        for (DynamicObject r : plan.getDynamicObjectCollection("oprentryentity")) {
            for (int i = 0; r.getPkValue().equals(op.getPkValue()) && i < kv.length; i += 2) {
                r.set((String) kv[i], kv[i + 1]);
            }
        }
        Store.save(plan);
    }

    private List<OperationLog.Entry> moves() {
        // Status moves are the logged operations whose names start with donothing_.
        return OperationLog.entries().stream().filter(e -> e.operation.startsWith("donothing_")).collect(Collectors.toList());
    }

    // The status moves run since the last call.
    private List<String> takeMoves() {
        List<String> ops = moves().stream().map(e -> e.operation).collect(Collectors.toList());
        // Clears the whole log, not just the moves.
        OperationLog.clear();
        return ops;
    }

    @Test
    void w1_auditAddsAndUnauditTakesOrderQuantities() {
        DynamicObject bill = fx.bill();
        // Only a summary row marked as a storage point writes quantities back (see the next test).
        sum(bill).set("warehousepoint", true);
        sum(bill).set("completbaseqty", dec("20"));
        sum(bill).set("qualifybaseqty", dec("15"));
        sum(bill).set("junkbaseqty", dec("5"));
        DynamicObject by = sum(bill).getDynamicObjectCollection("otherproductentity").get(0);
        by.set("srcorderid2", fx.order.getPkValue().toString());
        by.set("srcorderentryid2", fx.byRow.getPkValue().toString());
        by.set("completqty2", dec("3"));
        by.set("qualifyqty2", dec("3"));
        // Base quantities 20, 15 and 5 arrive on the main order row as 2, 1.5 and 0.5, a tenth of
        // each; unreported drops from the 4 that unaudit restores to 2.
        run(bill, "audit");
        DynamicObject main = orderRow(fx.mainRow);
        assertQty("2", main, "reportqty");
        assertQty("1.5", main, "qualifiedqty");
        assertQty("0.5", main, "scrapqty");
        assertQty("2", main, "unreportqty");
        assertQty("3", orderRow(fx.byRow), "reportqty");
        assertQty("3", orderRow(fx.byRow), "qualifiedqty");
        assertQty("3", orderRow(fx.byRow), "unreportqty");

        // Unaudit takes the same amounts back: reported and qualified go to 0, and unreported
        // returns to 4 on the main row and 6 on the by-product row.
        run(bill, "unaudit");
        assertQty("0", orderRow(fx.mainRow), "reportqty");
        assertQty("0", orderRow(fx.mainRow), "qualifiedqty");
        assertQty("4", orderRow(fx.mainRow), "unreportqty");
        assertQty("0", orderRow(fx.byRow), "reportqty");
        assertQty("6", orderRow(fx.byRow), "unreportqty");
    }

    @Test
    void w1_rules_storagePointAndUnreportedFloor() {
        DynamicObject notStored = fx.bill();
        sum(notStored).set("completbaseqty", dec("60"));
        // Without warehousepoint, audit leaves the reported quantity at 0.
        run(notStored, "audit");
        assertQty("0", orderRow(fx.mainRow), "reportqty");

        DynamicObject over = fx.bill();
        sum(over).set("warehousepoint", true);
        sum(over).set("completbaseqty", dec("60"));
        // 60 base is 6 order units, more than the 4 unreported, so reported becomes 6 and
        // unreported stops at 0.
        run(over, "audit");
        assertQty("6", orderRow(fx.mainRow), "reportqty");
        assertQty("0", orderRow(fx.mainRow), "unreportqty");
    }

    private static Date at(int hour) {
        // Hours after the epoch, so at(8) is before at(9) and at(17) after at(12).
        return new Date(hour * 3600_000L);
    }

    /**
     * Two activity rows, 9 to 12 and 8 to 17; the operation is expected to carry the earliest
     * start 8 and the latest finish 17.
     */
    private DynamicObject timedBill(String confirm, boolean chargeOff) {
        DynamicObject bill = fx.bill();
        bill.set("ischargeoff", chargeOff);
        sum(bill).set("confirmoprstatus", confirm);
        DynamicObject act = sum(bill).getDynamicObjectCollection("repsubentryentity").get(0);
        act.set("repactualbegintime", at(9));
        act.set("repactualfinishtime", at(12));
        act = sum(bill).getDynamicObjectCollection("repsubentryentity").addNew();
        act.set("repactualbegintime", at(8));
        act.set("repactualfinishtime", at(17));
        return bill;
    }

    // The operation row of op20 in the objects the last status move was run on.
    private DynamicObject movedOp(OperationLog.Entry move) {
        for (DynamicObject plan : move.objects) {
            for (DynamicObject r : plan.getDynamicObjectCollection("oprentryentity")) {
                if (r.getPkValue().equals(fx.op20.getPkValue())) {
                    return r;
                }
            }
        }
        return null;
    }

    @Test
    void w2_auditStartsOrFinishesOperationWithTimes() {
        // Confirm status 10070 with no qualified total on op20 gives a single start move.
        run(timedBill("10070", false), "audit");
        List<OperationLog.Entry> moves = moves();
        assertEquals(1, moves.size());
        assertEquals("donothing_start", moves.get(0).operation);
        assertEquals("prop_manftech", moves.get(0).entity);
        // operateOption holds op20's key in brackets, and the move runs on prop_manftech with
        // prop_mftorder as order bill type.
        assertEquals("[" + fx.op20.getPkValue() + "]", moves.get(0).variables.get("operateOption"));
        assertEquals("prop_mftorder", moves.get(0).variables.get("orderBillType"));
        assertEquals(at(8), movedOp(moves.get(0)).getDate("actualbegintime"));

        OperationLog.clear();
        // Once op20's stored qualified total is 10, the same audit finishes it instead, with start
        // 8 and finish 17.
        setOp(fx.op20, "oprtotalqualifiedqty", dec("10"));
        run(timedBill("10070", false), "audit");
        moves = moves();
        assertEquals("donothing_finish", moves.get(0).operation);
        assertEquals("[" + fx.op20.getPkValue() + "]", moves.get(0).variables.get("operateOption"));
        assertEquals(at(8), movedOp(moves.get(0)).getDate("actualbegintime"));
        assertEquals(at(17), movedOp(moves.get(0)).getDate("actualfinishtime"));
    }

    @Test
    void w2_rules_byConfirmedStatusUnauditAndChargeOff() {
        // 10080 finishes at once; after op20 is set to status E, a 10070 audit moves nothing.
        run(timedBill("10080", false), "audit");
        assertEquals(Arrays.asList("donothing_finish"), takeMoves());
        setOp(fx.op20, "oprstatus", "E");
        run(timedBill("10070", false), "audit");
        assertEquals(Arrays.asList(), takeMoves());

        // In status F with a total of 4, audit moves nothing, while unaudit of that bill and a
        // charge-off audit each unstart op20.
        setOp(fx.op20, "oprstatus", "F", "oprtotalqualifiedqty", dec("4"));
        DynamicObject bill = run(timedBill("10070", false), "audit");
        assertEquals(Arrays.asList(), takeMoves());
        run(bill, "unaudit");
        assertEquals(Arrays.asList("donothing_unstart"), takeMoves());
        run(timedBill("10070", true), "audit");
        assertEquals(Arrays.asList("donothing_unstart"), takeMoves());

        // With the total at 10, unaudit of the same bill moves nothing.
        setOp(fx.op20, "oprtotalqualifiedqty", dec("10"));
        run(bill, "unaudit");
        assertEquals(Arrays.asList(), takeMoves());
    }

    @Test
    void w3_saveDraftAndDeleteRebuildReportedQuantity() {
        DynamicObject bill = fx.bill();
        DynamicObject by = sum(bill).getDynamicObjectCollection("otherproductentity").get(0);
        by.set("srcorderid2", fx.order.getPkValue().toString());
        by.set("srcorderentryid2", fx.byRow.getPkValue().toString());
        by.set("completqty2", dec("3"));
        // Save sets the main row's reported quantity to 5 and the by-product's to 3.
        run(bill, "save");
        assertQty("5", orderRow(fx.mainRow), "rptqty");
        assertQty("3", orderRow(fx.byRow), "rptqty");

        // With pushreportbaseqty 20 on op20, draft gives the main row 20 / 10 = 2; the by-product
        // value is kept to compare after delete.
        setOp(fx.op20, "pushreportbaseqty", dec("20"));
        run(bill, "draft");
        assertQty("2", orderRow(fx.mainRow), "rptqty");
        BigDecimal byQty = orderRow(fx.byRow).getBigDecimal("rptqty");

        setOp(fx.op20, "pushreportbaseqty", dec("30"));
        // With 30 pushed, delete leaves the main row at 30 / 10 = 3, takes the by-product's 3 off,
        // and removes the bill from Store.
        run(bill, "delete");
        assertQty("3", orderRow(fx.mainRow), "rptqty");
        assertEquals(0, byQty.subtract(dec("3")).compareTo(orderRow(fx.byRow).getBigDecimal("rptqty")));
        assertNull(Store.load("prop_processreportbill", bill.getPkValue()));
    }

    @Test
    void w4_maintenanceHoursFollowAuditUnauditAndChargeOff() {
        DynamicObject bill = fx.bill();
        sum(bill).set("mroorderentryid", fx.mroRow);
        sum(bill).set("totalconsumedhours", dec("2.5"));
        // Audit adds 2.5 to the row's 1 hour, giving 3.5, and unaudit takes it back to 1.
        run(bill, "audit");
        assertQty("3.5", mroRow(), "actualhours");
        run(bill, "unaudit");
        assertQty("1", mroRow(), "actualhours");

        DynamicObject chargeOff = fx.bill();
        chargeOff.set("ischargeoff", true);
        sum(chargeOff).set("mroorderentryid", fx.mroRow);
        sum(chargeOff).set("totalconsumedhours", dec("0.5"));
        // A charge-off audit subtracts its hours: 1 - 0.5 = 0.5.
        run(chargeOff, "audit");
        assertQty("0.5", mroRow(), "actualhours");
    }

    private DynamicObject mroRow() {
        // Reloads the maintenance order row so the stored hours are read.
        return Store.load("pom_mroorder.treeentryentity", fx.mroRow.getPkValue());
    }
}
