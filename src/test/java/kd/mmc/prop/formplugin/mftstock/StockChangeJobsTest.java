/*
 * Drives the stock change bill prop_xmftstock and its log list prop_xmfstockchangelog through the
 * FormHost test host. The tests cover the default transaction type on a new bill and the process
 * lookup of a row. They also cover how picking a process or typing a number fills the row and its
 * header mirror fields, how the row's material enables the aux property field, and the org filter
 * default of the log list. Bills come from a StockFixture and are saved to Store before being
 * opened. Tests that need a current org set the kd.org.id system property and clear it in a
 * finally block, so later tests run with no org set.
 */
package kd.mmc.prop.formplugin.mftstock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.host.FormHost;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;

// Stock change bill prop_xmftstock (C1-C4) and its log list prop_xmfstockchangelog (C5).
class StockChangeJobsTest {
    /**
     * Made anew for each test method under JUnit's default per-method lifecycle, and its
     * constructor clears Store, so each test starts from the fixture records alone.
     */
    private final StockFixture fx = new StockFixture();

    /**
     * Saving first gives the bill a primary key, which the bill form is then opened on.
     */
    private FormHost open(DynamicObject bill) {
        return FormHost.openBill("prop_xmftstock", Store.save(bill).getPkValue());
    }

    // A transaction type; the default stock-change one of the org unless a pair of the
    // arguments changes a condition.
    private static void type(String number, DynamicObject org, String... change) {
        // Defaults are domain 9, fault type on, status C, enable 1 and stock change on; the
        // varargs are read as name/value pairs, so they must come in even numbers.
        DynamicObject kind = new DynamicObject("mpdm_transactiontype");
        kind.set("domain", "9");
        DynamicObject t = new DynamicObject("mpdm_transactproduct");
        t.set("number", number);
        t.set("createorg", org);
        t.set("transactiontype", kind);
        t.set("isfault", true);
        t.set("status", "C");
        t.set("enable", "1");
        t.set("isstockchange", true);
        for (int i = 0; i < change.length; i += 2) {
            // Only domain lives on the transaction type record; every other name is set on the
            // product record, e.g. ("status", "B") sets t.status to B.
            if ("domain".equals(change[i])) {
                kind.set("domain", change[i + 1]);
            } else {
                t.set(change[i], change[i + 1]);
            }
        }
        Store.save(kind);
        Store.save(t);
    }

    @Test
    void c1_newBillGetsDefaultTransactionType() {
        DynamicObject org = Store.save(new DynamicObject("bos_org"));
        // T1 belongs to another org and T2 to T6 each break one condition, so T7 is the only type
        // of org that meets them all.
        type("T1", Store.save(new DynamicObject("bos_org")));
        type("T2", org, "isfault", "0");
        type("T3", org, "domain", "1");
        type("T4", org, "status", "B");
        type("T5", org, "enable", "0");
        type("T6", org, "isstockchange", "0");
        type("T7", org);
        // With kd.org.id unset, the new bill is expected to get no default type.
        assertNull(FormHost.openBill("prop_xmftstock").model().getValue("transactiontypeid"));
        System.setProperty("kd.org.id", org.getPkValue().toString());
        try {
            FormHost f = FormHost.openBill("prop_xmftstock");
            assertEquals("T7", ((DynamicObject) f.model().getValue("transactiontypeid")).getString("number"));
            // Filling the default must not mark the new bill's model as changed.
            assertFalse(f.model().getDataChanged());
        } finally {
            System.clearProperty("kd.org.id");
        }
    }

    /**
     * Primary keys of the records the lookup's list parameter would show, kept in the returned
     * order.
     */
    private static List<Object> offered(BeforeF7SelectEvent e) {
        return StockFixture.ids(FormHost.lookupRecords((ListShowParameter) e.getFormShowParameter()));
    }

    @Test
    void c2_processLookupOfRowOrderEntry() {
        FormHost f = open(fx.bill("prop_xmftstock"));
        f.clickRow("stockentry", 0);
        // Row 0 holds the order entry, so its lookup offers processes 20 and 100 of that order
        // row; invalid 30 and the other row's 10 are left out.
        assertEquals(StockFixture.ids(Arrays.asList(fx.op20, fx.op100)), offered(f.openLookup("manftechentryfield")));
        f.clickRow("stockentry", 1);
        // Row 1 has no order entry, so its lookup is cancelled with the tip below, and the host
        // records just one shown form.
        assertTrue(f.openLookup("manftechentryfield").isCancel());
        assertEquals(Arrays.asList("第2行分录，请先录入工单信息。"), f.view().getTips());
        assertEquals(1, f.view().getShownForms().size());
    }

    // The row and the header mirrors hold the process's sequence, number, procedure, description.
    private static void assertFilled(FormHost f, int row, List<Object> values) {
        assertEquals(values, Arrays.asList(f.model().getValue("processseq", row), f.model().getValue("oprno", row),
            f.model().getValue("workprocedureid", row), f.model().getValue("operationdesc", row)));
        assertEquals(values, Arrays.asList(f.model().getValue("processseqfield"), f.model().getValue("oprnofield"),
            f.model().getValue("workprocedurefield"), f.model().getValue("operationdescfield")));
    }

    @Test
    void c3_processOrNumberFillsRowAndHeader() {
        FormHost f = open(fx.bill("prop_xmftstock"));
        f.clickRow("stockentry", 0);
        // Picking op100 copies S100, 100, P100 and D100 into row 0 and into the header mirrors.
        f.edit("manftechentryfield", fx.op100);
        assertFilled(f, 0, Arrays.<Object>asList("S100", "100", "P100", "D100"));
        // Typing 20 in the header number refills both the row and the header from op20.
        f.edit("oprnofield", "20");
        assertFilled(f, 0, Arrays.<Object>asList("S20", "20", "P20", "D20"));
        // 25 matches no process of the order row, so the values return to op100's and the row's
        // process reference is still op100.
        f.edit("oprno", "25", 0);
        assertFilled(f, 0, Arrays.<Object>asList("S100", "100", "P100", "D100"));
        assertEquals(fx.op100.getPkValue(), f.model().getEntryRowEntity("stockentry", 0)
            .getDynamicObject("manftechentryid").getPkValue());
    }

    @Test
    void c3_rules_clearedProcessAndNoOrderEntry() {
        DynamicObject bill = fx.bill("prop_xmftstock");
        // Row 1 loses its process reference, so the number edit below acts on a row with neither a
        // process nor an order entry.
        bill.getDynamicObjectCollection("stockentry").get(1).set("manftechentryid", null);
        FormHost f = open(bill);
        f.clickRow("stockentry", 0);
        // Clearing the process keeps op20's sequence and number but leaves the procedure null and
        // the description an empty string.
        f.edit("manftechentryfield", null);
        assertFilled(f, 0, Arrays.<Object>asList("S20", "20", null, ""));
        f.clickRow("stockentry", 1);
        // Typing 40 here is expected to leave 10 in both the row and the header mirror.
        f.edit("oprno", "40", 1);
        assertEquals(Arrays.asList("10", "10"), Arrays.asList(f.model().getValue("oprno", 1),
            f.model().getValue("oprnofield")));
    }

    @Test
    void c4_rowClickEnablesAuxByMaterial() {
        DynamicObject bill = fx.bill("prop_xmftstock");
        // Row 1 gets a material whose master has aux properties off, while row 0 keeps the fixture
        // material with them on.
        bill.getDynamicObjectCollection("stockentry").get(1).set("materialid", StockFixture.material(false));
        FormHost f = open(bill);
        f.clickRow("stockentry", 0);
        // The aux field's enabled state is reset on each row click from that row's material.
        assertEquals(true, f.view().isEnabled("auxpropertyfield"));
        f.clickRow("stockentry", 1);
        assertEquals(false, f.view().isEnabled("auxpropertyfield"));
    }

    // The org.id filter default (the user's current org 1 before the plug-in) of the log list
    // opened with these.
    private static List<Object> orgDefault(List<String> orgs, String billFormId) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("prop_xmfstockchangelog");
        p.setCustomParam("useorgIdFilter", orgs);
        p.setCustomParam("billFormId", billFormId);
        // Org 1 is current, so the list's own default is 1 unless the plug-in replaces it.
        System.setProperty("kd.org.id", "1");
        try {
            // Only the first filter column is read, and the tests treat it as the org.id column.
            return FormHost.openList(p).listView().getFilterColumns().get(0).getDefaultValues();
        } finally {
            System.clearProperty("kd.org.id");
        }
    }

    @Test
    void c5_logListOrgDefaultFromUseorgIdFilter() {
        // One org and a billFormId naming the log list itself: the default becomes that org, as
        // the string "7".
        assertEquals(Arrays.asList("7"), orgDefault(Arrays.asList("7"), "prop_xmfstockchangelog"));
    }

    @Test
    void c5_rules_severalOrgsClearNoneOrOtherFormKeeps() {
        // Several orgs give an empty default; no org list, or a billFormId of another log form,
        // keeps the current org as the long 1.
        assertEquals(Collections.emptyList(), orgDefault(Arrays.asList("7", "8"), null));
        assertEquals(Arrays.asList(1L), orgDefault(null, null));
        assertEquals(Arrays.asList(1L), orgDefault(Arrays.asList("7"), "prop_xmftorderlog"));
    }
}
