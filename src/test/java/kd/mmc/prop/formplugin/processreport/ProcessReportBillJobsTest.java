/*
 * Drives the process report bill prop_processreportbill through the FormHost host, one test per
 * job. The jobs are: header fields mirroring the selected summary row, quantity edits converting
 * to base quantities and rerunning formulas, and warehouse and org edits enabling or clearing
 * location and warehouse. Further jobs cover operation and by-product picks filling a row,
 * filtered or cancelled lookups, the batch number check on save and the audit option, and toolbar
 * forms, row deletion and hour totals. A new ReportFixture is built before each test, and bills
 * are saved to Store before opening. The view's tips and errors build up through a test, so counts
 * checked late depend on its earlier steps.
 */
package kd.mmc.prop.formplugin.processreport;

import static kd.mmc.prop.formplugin.processreport.ReportFixture.dec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.host.FormHost;
import kd.bos.host.OperationLog;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;

// Jobs P1-P8 of the process report bill (prop_processreportbill).
class ProcessReportBillJobsTest {
    /**
     * Replaced before every test by setUp.
     */
    private ReportFixture fx;

    @BeforeEach
    void setUp() {
        fx = new ReportFixture();
    }

    private FormHost open(DynamicObject bill) {
        return FormHost.openBill("prop_processreportbill", Store.save(bill).getPkValue());
    }

    /**
     * Uses compareTo so scale is ignored, e.g. 50 and 50.00 count as equal; a null or
     * non-BigDecimal actual ends in an exception rather than an assertion failure.
     */
    private static void assertQty(String expected, Object actual) {
        assertEquals(0, dec(expected).compareTo((BigDecimal) actual), "was " + actual);
    }

    @Test
    void p1_headerFollowsSelectedSumRow() {
        DynamicObject bill = fx.bill();
        // A second summary row with its own order number and remark, so selecting it must change
        // the header.
        DynamicObject second = bill.getDynamicObjectCollection("sumentry").addNew();
        second.set("manufacturenun", "MO-2");
        second.set("remarks", "second");
        FormHost form = open(bill);
        EntryGrid grid = form.view().getControl("sumentry");
        // On open the first summary row is selected and the header mirrors its order number and
        // remark.
        assertEquals(0, grid.getSelectRows()[0]);
        assertEquals("MO-1", form.model().getValue("entrymanufacturenun2"));
        assertEquals("first", form.model().getValue("entryremark"));
        assertTrue(form.view().isEnabled("entryreporttype"));

        form.clickRow("sumentry", 1);
        // The header has several mirror fields (entrymanufacturenun, 1 and 2) that each show the
        // selected row's order number.
        assertEquals("MO-2", form.model().getValue("entrymanufacturenun"));
        // A header edit is written back into the selected row only; row 0 keeps its remark.
        form.edit("entryremark", "changed");
        assertEquals("changed", form.model().getValue("remarks", 1));
        assertEquals("first", form.model().getValue("remarks", 0));

        // previousentry moves the selection back to row 0, and nextentry moves it to row 1, where
        // the changed remark is shown again.
        form.doOperation("previousentry");
        assertEquals("MO-1", form.model().getValue("entrymanufacturenun1"));
        form.doOperation("nextentry");
        assertEquals("changed", form.model().getValue("entryremark"));

        // A bill saved in status C reopens with the header mirror fields locked.
        bill.set("billstatus", "C");
        assertFalse(open(bill).view().isEnabled("entryremark"));
    }

    @Test
    void p2_quantityEditSetsBaseQtyAndRerunsFormulas() {
        DynamicObject bill = fx.bill();
        // Adds a second formula row whose formula text is incomplete, so each rerun of the
        // formulas is expected to raise a tip about that row.
        bill.getDynamicObjectCollection("sumentry").get(0).getDynamicObjectCollection("repsubentryentity").addNew()
            .set("actstandardformula", ReportFixture.rec("mpdm_standardformula", "formula", "1 +"));
        FormHost form = open(bill);
        // 5 becomes a base quantity of 50 on the row and the header mirror, a factor of 10, and
        // the rerun gives an actual quantity of 10 on formula row 0.
        form.edit("completqty", dec("5"), 0);
        assertQty("50", form.model().getValue("completbaseqty", 0));
        assertQty("50", form.model().getValue("entrycompletbaseqty"));
        assertQty("10", form.model().getValue("repactualqty", 0));
        assertEquals(1, form.view().getTips().size());
        assertTrue(form.view().getTips().get(0).contains("第2行"), form.view().getTips().toString());

        // 2 becomes a base quantity of 20; the edit reruns the formulas, so the broken row adds a
        // second tip.
        form.edit("scrapqty", dec("2"), 0);
        assertQty("20", form.model().getValue("scrapbaseqty", 0));
        assertQty("20", form.model().getValue("entryscrapbaseqty"));
        assertEquals(2, form.view().getTips().size());
    }

    @Test
    void p3_warehouseDrivesLocationAndOrgClearsWarehouse() {
        DynamicObject bill = fx.bill();
        // A row of subentryentity1 that already holds an org and a warehouse, for the org edit at
        // the end.
        DynamicObject done = bill.getDynamicObjectCollection("sumentry").get(0).getDynamicObjectCollection("subentryentity1").addNew();
        done.set("inwarehouseorg3", fx.org);
        done.set("warehouse3", fx.whPlain);
        FormHost form = open(bill);
        // whLoc enables position2, while whPlain disables it and clears the location picked
        // before.
        form.edit("warehouse2", fx.whLoc, 0);
        assertTrue(form.view().isEnabled("position2", 0));
        form.edit("position2", fx.location, 0);
        form.edit("warehouse2", fx.whPlain, 0);
        assertFalse(form.view().isEnabled("position2", 0));
        assertNull(form.model().getValue("position2", 0));

        // Switching that row to a new org clears its warehouse.
        form.edit("inwarehouseorg3", ReportFixture.rec("bos_org"), 0);
        assertNull(form.model().getValue("warehouse3", 0));
    }

    @Test
    void p4_operationFillsRowAndHeader() {
        FormHost form = open(fx.bill());
        // The edit passes the operation's key, not the record, and the row gets sequence, number,
        // operation, description and work center, with number and operation mirrored in the
        // header.
        form.edit("oprentry", fx.op10.getPkValue(), 0);
        assertEquals("SEQ1", form.model().getValue("processseq", 0));
        assertEquals("10", form.model().getValue("oprno", 0));
        assertEquals("OP10", form.model().getValue("opra", 0));
        assertEquals("Operation 10", form.model().getValue("description", 0));
        assertEquals("WC1", form.model().getValue("workcenter", 0));
        assertEquals("10", form.model().getValue("entryoprno"));
        assertEquals("OP10", form.model().getValue("entryopra"));

        // Clearing the operation clears the copied row fields and the header mirror.
        form.edit("oprentry", null, 0);
        assertNull(form.model().getValue("opra", 0));
        assertNull(form.model().getValue("workcenter", 0));
        assertNull(form.model().getValue("entryopra"));
    }

    @Test
    void p5_byProductMaterialFillsRowFromOrder() {
        DynamicObject owner = ReportFixture.rec("bos_org");
        // Relation from owner with view 10 to the fixture org with view 05; the filled row is
        // expected to carry owner as consigner.
        ReportFixture.rec("bos_org_relation", "fromorg", owner, "fromview", "10", "toorg", fx.org, "toview", "05");
        FormHost form = open(fx.bill());
        // The by-product pick fills source order and entry ids as strings, plus unit, output type
        // B, org, consigner, warehouse, location and lot from the order row.
        form.edit("material2", fx.byProduct, 0);
        DynamicObject row = form.model().getEntryRowEntity("otherproductentity", 0);
        assertEquals(fx.order.getPkValue().toString(), row.getString("srcorderid2"));
        assertEquals(fx.byRow.getPkValue().toString(), row.getString("srcorderentryid2"));
        assertEquals(fx.pcs.getPkValue(), row.getDynamicObject("produceunit2").getPkValue());
        assertEquals("B", row.getString("outputtype2"));
        assertEquals(fx.org.getPkValue(), row.getDynamicObject("inwarehouseorg2").getPkValue());
        assertEquals(owner.getPkValue(), row.getDynamicObject("inwarconsigner2").getPkValue());
        assertEquals(fx.whLoc.getPkValue(), row.getDynamicObject("warehouse2").getPkValue());
        assertEquals(fx.location.getPkValue(), row.getDynamicObject("position2").getPkValue());
        assertEquals("LOT-9", row.getString("batchno2"));

        // row is the live entry object, so the asserts below see the edits. Switching the output
        // type to A after a quantity is entered clears material and unit and resets the quantity
        // to 0.
        form.edit("completqty2", dec("3"), 0);
        form.edit("outputtype2", "A", 0);
        assertNull(row.get("material2"));
        assertNull(row.get("produceunit2"));
        assertQty("0", row.get("completqty2"));
    }

    private static List<Object> offered(BeforeF7SelectEvent e) {
        // Also fails if the lookup was cancelled, so only lookups that must open are passed in.
        assertFalse(e.isCancel());
        return FormHost.lookupRecords((ListShowParameter) e.getFormShowParameter()).stream()
            .map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    private static void assertCancelledWithTip(FormHost form, BeforeF7SelectEvent e) {
        assertTrue(e.isCancel());
        assertFalse(form.view().getTips().isEmpty());
        // Clearing the tips makes each cancelled lookup show its own tip.
        form.view().getTips().clear();
    }

    @Test
    void p6_lookupsAreFiltered() {
        // Two quality orgs exist, but only the one related from the bill's org with view 06 may be
        // offered.
        DynamicObject quality = ReportFixture.rec("bos_org", "fisqc", true);
        ReportFixture.rec("bos_org", "fisqc", true);
        ReportFixture.rec("bos_org_relation", "fromorg", fx.org, "toorg", quality, "toview", "06");
        // A warehouse of another org and a location L2 that the filters must leave out.
        ReportFixture.rec("bd_warehouse", "createorg", ReportFixture.rec("bos_org"));
        ReportFixture.rec("bd_location", "number", "L2");
        DynamicObject bill = fx.bill();
        // An empty second summary row.
        bill.getDynamicObjectCollection("sumentry").addNew();
        FormHost form = open(bill);

        // Without an inventory org the warehouse lookup is cancelled with a tip.
        assertCancelledWithTip(form, form.openLookup("warehouse2", 0));
        form.edit("inwarehouseorg2", fx.org, 0);
        // Once the org is set, just its two warehouses are offered, in this order.
        assertEquals(Arrays.asList(fx.whLoc.getPkValue(), fx.whPlain.getPkValue()), offered(form.openLookup("warehouse2", 0)));
        form.edit("warehouse2", fx.whPlain, 0);
        // whPlain cancels the location lookup; with whLoc only the fixture location is offered,
        // not L2.
        assertCancelledWithTip(form, form.openLookup("position2", 0));
        form.edit("warehouse2", fx.whLoc, 0);
        assertEquals(Arrays.asList(fx.location.getPkValue()), offered(form.openLookup("position2", 0)));

        assertEquals(Arrays.asList(quality.getPkValue()), offered(form.openLookup("qualityorg")));
        assertEquals(Arrays.asList(fx.op10.getPkValue(), fx.op20.getPkValue()), offered(form.openLookup("oprentry", 0)));
        assertEquals(Arrays.asList(fx.byProduct.getPkValue()), offered(form.openLookup("material2", 0)));
        // At row index 1 the operation lookup is cancelled with a tip.
        assertCancelledWithTip(form, form.openLookup("oprentry", 1));
    }

    @Test
    void p7_saveNamesLotRowsWithoutBatchAndAuditPassesOption() {
        DynamicObject bill = fx.bill();
        DynamicObject sum = bill.getDynamicObjectCollection("sumentry").get(0);
        // The by-product row comes first and the product row second; the batch field is locked on
        // row 0 and open on row 1, so only the product row needs a batch.
        sum.getDynamicObjectCollection("subentryentity1").addNew().set("material3", fx.byProduct);
        sum.getDynamicObjectCollection("subentryentity1").addNew().set("material3", fx.product);
        FormHost form = open(bill);
        assertFalse(form.view().isEnabled("batchno3", 0));
        assertTrue(form.view().isEnabled("batchno3", 1));

        // Save fails with one error for bill PR-1 about row 2 of subentryentity1, the row left
        // without a batch number.
        assertFalse(form.doOperation("save"));
        assertEquals(Arrays.asList("PR-1：工序汇报单汇总明细第1行的完工入库列表第2行，请填写“批号”。"), form.view().getErrors());
        form.edit("batchno3", "B-1", 1);
        assertTrue(form.doOperation("save"));
        // The host keeps old errors, so after the successful save the first error is still the
        // only one.
        assertEquals(1, form.view().getErrors().size());

        form.doOperation("audit");
        // The audit run is looked up in the host's operation log, where its variables must carry
        // processreportaudit as "true"; get throws if no audit was logged.
        OperationLog.Entry audit = OperationLog.entries().stream().filter(x -> x.operation.equals("audit")).findFirst().get();
        assertEquals("true", audit.variables.get("processreportaudit"));
    }

    @Test
    void p8_serialNumbersHoursAndClosing() {
        DynamicObject bill = fx.bill();
        DynamicObject sum = bill.getDynamicObjectCollection("sumentry").get(0);
        // Activity and hours pairs: A has 1.5 and 1, B has 2 and 9.
        String[][] hours = {{"A", "1.5"}, {"A", "1"}, {"B", "2"}, {"B", "9"}};
        for (String[] h : hours) {
            DynamicObject r = sum.getDynamicObjectCollection("childreportentity").addNew();
            r.set("opactivity", h[0]);
            r.set("actconsumedhours", dec(h[1]));
        }
        FormHost form = open(bill);
        String[][] sn = {{"checksnnumber", "mpdm_sncheck"}, {"entersnnumber", "mpdm_snenter"}, {"importsnnumber", "mpdm_snimport"}};
        // Each toolbar item opens its serial number form with the summary row's key as entryid,
        // and the last shown form is the one checked.
        for (String[] item : sn) {
            form.clickItem("advcontoolbarap", item[0]);
            FormShowParameter shown = form.view().getShownForms().get(form.view().getShownForms().size() - 1);
            assertEquals(item[1], shown.getFormId());
            assertEquals(sum.getPkValue(), shown.getCustomParam("entryid"));
        }

        // Selects the fourth hour row, B with 9 hours, for deletion.
        form.selectRows("childreportentity", 3);
        form.doOperation("deleteentryuser");
        assertEquals(3, form.model().getEntryRowCount("childreportentity"));
        // After deletion A sums to 1.5 + 1 = 2.5 and B to 2, and the expected 150 and 120 are
        // those sums times 60.
        assertQty("150", form.model().getValue("actchours", 0));
        assertQty("120", form.model().getValue("actihours", 0));
        assertTrue(form.model().getDataChanged());
        // With unsaved changes, close is expected to return false.
        assertFalse(form.close());
    }
}
