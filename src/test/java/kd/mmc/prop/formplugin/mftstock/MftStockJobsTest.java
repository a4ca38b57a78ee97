/*
 * Tests the component list form and its stock change variant through FormHost, using StockFixture
 * data: two orders' process steps op20, op100 and op30 and bills built from them. open() saves a
 * bill and reopens it by its own entity name, so one helper serves both forms. The header panel
 * (process, number, procedure, description) follows the selected stockentry row, and the tests
 * check that link in both directions. They also check process lookups and number rules when order
 * data is missing, and which change log lines the toolbar item lists.
 */
package kd.mmc.prop.formplugin.mftstock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.host.FormHost;
import kd.bos.host.HostView;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;

// Component list prop_mftstock (S1-S5; prop_xmftstock where it differs): detail panel, process
// lookups and numbers, change log.
class MftStockJobsTest {
    /**
     * JUnit's default lifecycle creates a new test instance for each method, so each test gets a
     * new fixture.
     */
    private final StockFixture fx = new StockFixture();

    private FormHost open(DynamicObject bill) {
        return FormHost.openBill(bill.getDataEntityType().getName(), Store.save(bill).getPkValue());
    }

    private FormHost open() {
        return open(fx.bill("prop_mftstock"));
    }

    // A component list whose row 0 has no process linked, with or without the order entry.
    private DynamicObject noProcess(boolean order) {
        DynamicObject bill = fx.bill("prop_mftstock");
        // With order false the bill has no order entry, so no order processes exist for lookups or
        // number matching.
        bill.set("orderentryid", order ? fx.orderRow : null);
        // Only row 0 loses its process link; row 1 keeps op100.
        bill.getDynamicObjectCollection("stockentry").get(0).set("manftechentryid", null);
        return bill;
    }

    // The header panel shows this process, number, procedure and description, editable or not.
    private static void assertPanel(FormHost f, DynamicObject op, String oprno, Boolean editable) {
        assertEquals(op.getPkValue(), ((DynamicObject) f.model().getValue("manftechentryfield")).getPkValue());
        assertEquals(oprno, f.model().getValue("oprnofield"));
        assertEquals(op.get("oproperation"), f.model().getValue("workprocedurefield"));
        HostView v = f.view();
        // The two flags are compared together with the expected value, so both panel fields must
        // share one state.
        assertEquals(Arrays.asList(editable, editable), Arrays.asList(v.isEnabled("manftechentryfield"),
            v.isEnabled("oprnofield")));
    }

    private static void assertRow(FormHost f, int row, DynamicObject op) {
        DynamicObject r = f.model().getEntryRowEntity("stockentry", row);
        // The row must carry the process itself and its number, operation and description, copied
        // field for field.
        assertEquals(op.getPkValue(), r.getDynamicObject("manftechentryid").getPkValue());
        assertEquals(Arrays.asList(op.get("oprno"), op.get("oproperation"), op.get("oprdescription")),
            Arrays.asList(r.get("oprno"), r.get("workprocedureid"), r.get("operationdesc")));
    }

    @Test
    void s1_detailPanelFollowsSelectedRow() {
        FormHost f = open();
        // Before any row is clicked the panel is locked.
        assertEquals(false, f.view().isEnabled("manftechentryfield"));
        f.clickRow("stockentry", 0);
        assertPanel(f, fx.op20, "20", true);
        assertEquals(true, f.view().isEnabled("auxpropertyfield"));
        // Moving to row 1 shows op100 with the panel locked.
        f.doOperation("nextentry");
        assertPanel(f, fx.op100, "100", false);
        f.doOperation("previousentry");
        assertPanel(f, fx.op20, "20", true);
        DynamicObject before = f.model().getDataEntity();
        f.doOperation("submit");
        // Submit on this form reloads the data entity as a new object and locks the panel.
        assertNotSame(before, f.model().getDataEntity());
        assertEquals(false, f.view().isEnabled("manftechentryfield"));
        f.doOperation("unsubmit");
        // Unsubmit brings the status back to A and unlocks the panel.
        assertEquals("A", f.model().getValue("billstatus"));
        assertEquals(true, f.view().isEnabled("manftechentryfield"));
        f.doOperation("deleteentry");
        assertEquals(false, f.view().isEnabled("manftechentryfield"));
        // After the current row is deleted the panel is locked and shows the D100 description.
        assertEquals("D100", f.model().getValue("operationdescfield"));
        f.doOperation("newentry");
        // A new row empties the panel and leaves it editable.
        assertNull(f.model().getValue("manftechentryfield"));
        assertNull(f.model().getValue("workprocedurefield"));
        assertEquals("", f.model().getValue("operationdescfield"));
        assertEquals(true, f.view().isEnabled("manftechentryfield"));
    }

    @Test
    void s1_rules_submitOnStockChangeBillDoesNotRefresh() {
        FormHost f = open(fx.bill("prop_xmftstock"));
        f.clickRow("stockentry", 0);
        DynamicObject before = f.model().getDataEntity();
        f.doOperation("submit");
        // On the stock change bill, submit keeps the same data entity but still locks the panel.
        assertSame(before, f.model().getDataEntity());
        assertEquals(false, f.view().isEnabled("manftechentryfield"));
    }

    @Test
    void s1_rules_rowClickLeavesRowValues() {
        FormHost f = open(noProcess(false));
        // Clicking row 1 when row 0 has no process leaves row 1's values as they are.
        f.clickRow("stockentry", 1);
        assertRow(f, 1, fx.op100);
    }

    @Test
    void s2_processOrNumberFillsRowAndHeader() {
        FormHost f = open();
        f.clickRow("stockentry", 0);
        // Picking a process writes its number, procedure and description to both the row and the
        // header.
        f.edit("manftechentryfield", fx.op100);
        assertRow(f, 0, fx.op100);
        assertPanel(f, fx.op100, "100", true);
        assertEquals("D100", f.model().getValue("operationdescfield"));
        // Typing a number that matches a process, here 20, selects op20.
        f.edit("oprnofield", "20");
        assertRow(f, 0, fx.op20);
        assertPanel(f, fx.op20, "20", true);
        // 25 matches no process number, and the row and header end up on op100.
        f.edit("oprno", "25", 0);
        assertRow(f, 0, fx.op100);
        assertPanel(f, fx.op100, "100", true);
    }

    @Test
    void s2_rules_numberWithoutOrderProcessesBecomes10() {
        FormHost f = open(noProcess(false));
        f.clickRow("stockentry", 0);
        // Without order processes any typed number, here 30, becomes 10 on both the row and the
        // header.
        f.edit("oprno", "30");
        assertEquals(Arrays.asList("10", "10"), Arrays.asList(f.model().getValue("oprno", 0),
            f.model().getValue("oprnofield")));
    }

    private static List<Object> offered(FormHost f, String key) {
        // Fails if the lookup was cancelled, then returns the keys of the records it lists.
        BeforeF7SelectEvent e = f.openLookup(key);
        assertFalse(e.isCancel());
        return StockFixture.ids(FormHost.lookupRecords((ListShowParameter) e.getFormShowParameter()));
    }

    @Test
    void s3_lookupsListOrderEntryProcesses() {
        FormHost f = open();
        f.clickRow("stockentry", 0);
        List<Object> valid = StockFixture.ids(Arrays.asList(fx.op20, fx.op100));
        // The header lookup offers op20 and op100; the row lookup also offers op30.
        assertEquals(valid, offered(f, "manftechentryfield"));
        List<Object> all = StockFixture.ids(Arrays.asList(fx.op20, fx.op100, fx.op30));
        assertEquals(all, offered(f, "manftechentryid"));
    }

    @Test
    void s3_rules_lookupsRefusedWithoutOrderData() {
        FormHost f = open(noProcess(false));
        f.clickRow("stockentry", 0);
        // Without an order entry both lookups are cancelled, each with the same row 1 tip, and no
        // form is shown.
        assertTrue(f.openLookup("manftechentryfield").isCancel());
        assertTrue(f.openLookup("manftechentryid").isCancel());
        String tip = "第1行分录，请先录入工单信息。";
        assertEquals(Arrays.asList(tip, tip), f.view().getTips());
        assertTrue(f.view().getShownForms().isEmpty());
    }

    @Test
    void s4_headerEditsWrittenToRow() {
        FormHost f = open();
        f.clickRow("stockentry", 0);
        // A number that is not an integer is turned back to the row's old 20 on both the row and
        // the header.
        f.edit("oprnofield", "abc");
        f.edit("workprocedurefield", "PX");
        f.edit("operationdescfield", "DX");
        DynamicObject r = f.model().getEntryRowEntity("stockentry", 0);
        assertEquals(Arrays.asList("20", "PX", "DX"), Arrays.asList(r.get("oprno"), r.get("workprocedureid"),
            r.get("operationdesc")));
        assertEquals("20", f.model().getValue("oprnofield"));
    }

    @Test
    void s4_rules_nonIntegerWithoutOldNumberGives10AndNoProcessClears() {
        // 10 on the header and the row; with order processes the row's number then moves to the
        // lowest one
        for (boolean order : new boolean[] {false, true}) {
            DynamicObject bill = noProcess(order);
            // The row's number is emptied so there is no old number to fall back on.
            bill.getDynamicObjectCollection("stockentry").get(0).set("oprno", "");
            FormHost f = open(bill);
            f.clickRow("stockentry", 0);
            f.edit("oprnofield", "x");
            String no = order ? "100" : "10";
            assertEquals(Arrays.asList(no, no), Arrays.asList(f.model().getValue("oprnofield"),
                f.model().getValue("oprno", 0)));
        }
        FormHost f = open(noProcess(false));
        f.clickRow("stockentry", 0);
        // Row 0 still shows its own procedure, P20, although its process link is gone.
        assertEquals("P20", f.model().getValue("workprocedurefield"));
        f.edit("oprnofield", "30");
        DynamicObject r = f.model().getEntryRowEntity("stockentry", 0);
        // With no order processes, number 30 clears the procedure and description on both the row
        // and the header: base data to null, text to empty.
        assertEquals(Arrays.asList(null, "", null, ""), Arrays.asList(r.get("workprocedureid"),
            r.get("operationdesc"), f.model().getValue("workprocedurefield"), f.model().getValue("operationdescfield")));
    }

    // A saved change log line of a component row: by its id, or by its id as text.
    private static Object log(String field, Object entryId) {
        DynamicObject log = new DynamicObject("prop_xmfstockchangelog");
        log.set(field, entryId);
        return Store.save(log).getPkValue();
    }

    /**
     * Opens the list form shown last and returns the keys of its rows in order.
     */
    private static List<Object> logShown(FormHost f) {
        List<?> shown = f.view().getShownForms();
        FormHost list = FormHost.open((ListShowParameter) shown.get(shown.size() - 1));
        List<Object> ids = new ArrayList<>();
        list.listView().getListRows().forEach(r -> ids.add(r.getPrimaryKeyValue()));
        return ids;
    }

    @Test
    void s5_changeLogOfSelectedRows() {
        FormHost f = open();
        DynamicObject row1 = f.model().getEntryRowEntity("stockentry", 1);
        Object logged = log("entryidf", row1.getPkValue());
        // Row 0 also has a log line, which must stay out of the result.
        log("entryidf", f.model().getEntryRowEntity("stockentry", 0).getPkValue());
        f.clickItem("tbmain", "changelog");
        // With no row selected the item only shows a tip and opens nothing.
        assertEquals(Arrays.asList("请选择要查询的流程用料清单。"), f.view().getTips());
        assertTrue(f.view().getShownForms().isEmpty());
        f.selectRows("stockentry", 1);
        f.clickItem("tbmain", "changelog");
        // Only the selected row 1's log line is listed.
        assertEquals(Arrays.asList(logged), logShown(f));
    }

    @Test
    void s5_rules_stockChangeBillMatchesEntryIdText() {
        FormHost f = open(fx.bill("prop_xmftstock"));
        Object id = f.model().getEntryRowEntity("stockentry", 0).getPkValue();
        log("entryidf", id);
        // On the stock change bill the log is matched on stockchangeentryid by the row id as text;
        // the entryidf line with the raw id is not listed.
        Object logged = log("stockchangeentryid", id.toString());
        f.selectRows("stockentry", 0);
        f.clickItem("tbmain", "changelog");
        assertEquals(Arrays.asList(logged), logShown(f));
    }
}
