/*
 * Tests the production report bill form against records saved to the Store by fixture(), which
 * runs before each test. Each test reopens the saved bill through FormHost, drives it with row
 * clicks, edits and operations, and reads the model and view back. Fixture records are set up to
 * pass or fail one condition each: for example, one order row has both plan times and one has only
 * a begin, one org is a production department and one is not, and one resource is valid while each
 * of the others fails one check. Tests that change the stored bill must save it again before
 * calling open(), which loads it by pk.
 */
package kd.mmc.prop.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormHost;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;

// Jobs R1-R5 of the production report bill (prop_mftorderreport).
class ReportMftOrderJobsTest {
    /**
     * Two distinct instants, 1 s and 2 s after the epoch, used as the plan begin and end and
     * compared with assertEquals.
     */
    private static final Date BEGIN = new Date(1000L);
    private static final Date END = new Date(2000L);
    private DynamicObject activity;
    private DynamicObject bill;

    // An org with a production department, an order row with plan times and one without an end,
    // an activity (base quantity 2, formula completqty * repbaseqty), resources, and a report bill
    // in status A with two summary rows (row 1 on the complete order row).
    @BeforeEach
    void fixture() {
        Store.clear();
        // The same id is used as the org's id and masterid. Activities and resources refer to the
        // org through this Long in createorg, not through the record.
        long orgId = Store.newId();
        DynamicObject org = save("bos_org", "id", orgId, "masterid", orgId);
        // The activity and resource named foreign belong to this org, so lookups narrowed to the
        // bill's org must drop them.
        DynamicObject other = save("bos_org", "number", "other");
        // dept is the only child org flagged as a production department; office is a child without
        // the flag. The producedept lookup therefore narrows to dept, while an unnarrowed lookup
        // lists all 4 orgs.
        save("bos_org", "parent", org, "isproductdept", true, "number", "dept");
        save("bos_org", "parent", org, "number", "office");
        DynamicObject order = new DynamicObject("prop_mftorder");
        DynamicObject planned = order.getDynamicObjectCollection("treeentryentity").addNew();
        planned.set("planbegintime", BEGIN);
        planned.set("planendtime", END);
        // The second order row has a begin time but no end, so activity rows under it get no plan
        // times (r3_rules).
        order.getDynamicObjectCollection("treeentryentity").addNew().set("planbegintime", BEGIN);
        Store.save(order);
        // With completqty 10 on summary row 0, base quantity 2 gives an actual quantity of 10 * 2
        // = 20 (r2).
        activity = save("mpdm_processactivity", "number", "act", "baseqty", 2, "createorg", orgId,
            "actstandardformula", formula("prop_mftorderreport.sumentry.completqty"
                + " * prop_mftorderreport.sumentry.subentryentity.repbaseqty"));
        save("mpdm_processactivity", "number", "foreign", "createorg", other.getPkValue());
        // Only ok combines enable 1, status C and this org. off, draft and foreign each fail one
        // of these, so the narrowed list is ok alone, against 4 unnarrowed.
        save("mpdm_resources", "number", "ok", "enable", "1", "status", "C", "createorg", orgId);
        save("mpdm_resources", "number", "off", "enable", "0", "status", "C", "createorg", orgId);
        save("mpdm_resources", "number", "draft", "enable", "1", "status", "A", "createorg", orgId);
        save("mpdm_resources", "number", "foreign", "enable", "1", "status", "C", "createorg", other.getPkValue());
        bill = new DynamicObject("prop_mftorderreport");
        bill.set("billstatus", "A");
        bill.set("org", org);
        // Summary row i (1 or 2) points at order row i - 1, with qualifywareqty i and both
        // completed quantities 10 * i.
        for (int i = 1; i <= 2; i++) {
            DynamicObject row = bill.getDynamicObjectCollection("sumentry").addNew();
            row.set("mftentryid", order.getDynamicObjectCollection("treeentryentity").get(i - 1).getPkValue());
            row.set("qualifywareqty", i);
            row.set("completbsqty", 10 * i);
            row.set("completqty", 10 * i);
        }
        Store.save(bill);
    }

    /**
     * Unlike the fixture's rec, this returns the object passed to Store.save rather than the value
     * save returns.
     */
    private static DynamicObject save(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        Store.save(o);
        return o;
    }

    private static DynamicObject formula(String text) {
        return save("mpdm_standardformula", "formula", text);
    }

    private FormHost open() {
        return FormHost.openBill("prop_mftorderreport", bill.getPkValue());
    }

    private static BigDecimal num(FormHost f, String key, int row) {
        return (BigDecimal) f.model().getValue(key, row);
    }

    private static void assertNum(int expected, Object actual) {
        // compareTo ignores scale, so 20 matches 20.00.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), "got " + actual);
    }

    // the numbers of the records a lookup lists (multi-select must be off)
    private static List<String> lookup(FormHost f, String key) {
        // The lookup's show parameter must be single-select. Its records come from
        // FormHost.lookupRecords, which applies whatever filter the form put on the parameter.
        ListShowParameter p = (ListShowParameter) f.openLookup(key).getFormShowParameter();
        assertFalse(p.isMultiSelect());
        List<String> numbers = new ArrayList<>();
        for (DynamicObject o : FormHost.lookupRecords(p)) {
            numbers.add(o.getString("number"));
        }
        return numbers;
    }

    @Test
    void r1_detailFieldsFollowSelectedSumRow() {
        FormHost f = open();
        // The bill already has rows, so the bill type is locked; compare the new-bill case in
        // r1r4.
        assertEquals(Boolean.FALSE, f.view().isEnabled("docbilltype"));
        // The detail fields mirror the selected summary row, which starts as row 0 (qualifywareqty
        // 1).
        assertNum(1, f.model().getValue("entryqualifywareqty"));
        f.clickRow("sumentry", 1);
        assertNum(2, f.model().getValue("entryqualifywareqty"));
        assertNum(20, f.model().getValue("entrycplbsqty"));
        f.doOperation("previousentry");
        assertNum(1, f.model().getValue("entryqualifywareqty"));
        // This moves back to row 1, so the end-time edit lands in row 1's endtime and leaves row
        // 0's empty.
        f.doOperation("nextentry");
        f.edit("entryendtime", END);
        assertEquals(END, f.model().getValue("endtime", 1));
        assertNull(f.model().getValue("endtime", 0));
    }

    @Test
    void r2_activityRowComputesActualQuantity() {
        FormHost f = open();
        // The new activity row belongs to summary row 0, where completqty is 10.
        f.doOperation("newentryact");
        f.edit("repactivity", activity.getPkValue(), 0);
        assertNum(2, num(f, "repbaseqty", 0));
        assertNum(20, num(f, "repactualqty", 0));
        f.edit("repbaseqty", 3, 0);
        assertNum(30, num(f, "repactualqty", 0));
        // The new formula ignores completqty: a base quantity of 3 gives 3 + 1 = 4.
        f.edit("actstandardformula", formula("prop_mftorderreport.sumentry.subentryentity.repbaseqty + 1"), 0);
        assertNum(4, num(f, "repactualqty", 0));
    }

    @Test
    void r3_newAndInsertedActivityRowsGetPlanTimes() {
        FormHost f = open();
        f.doOperation("newentryact");
        // Both the appended row and the inserted row take summary row 0's plan begin and end.
        f.doOperation("insertentryact");
        assertEquals(2, f.model().getEntryRowCount("subentryentity"));
        for (int row = 0; row < 2; row++) {
            assertEquals(BEGIN, f.model().getValue("repactualbegintime", row));
            assertEquals(END, f.model().getValue("repactualfinishtime", row));
        }
    }

    @Test
    void r4_lookupsNarrowedByOrg() {
        FormHost f = open();
        f.doOperation("newentryact");
        assertEquals(Arrays.asList("ok"), lookup(f, "represources"));
        assertEquals(Arrays.asList("act"), lookup(f, "repactivity"));
        assertEquals(Arrays.asList("dept"), lookup(f, "producedept"));
    }

    @Test
    void r5_closeAsksAboutUnsavedDataOnlyInStatusA() {
        FormHost f = open();
        f.edit("entryendtime", END);
        // close() returns true for the status-A bill with an unsaved edit, and false below once
        // the stored bill is in status C.
        assertTrue(f.close());
        bill.set("billstatus", "C");
        Store.save(bill);
        f = open();
        f.edit("entryendtime", END);
        assertFalse(f.close());
    }

    @Test
    void r2_rules_quantityChangeRecomputesEveryRowFailingFormulaTips() {
        FormHost f = open();
        for (int row = 0; row < 2; row++) {
            f.doOperation("newentryact");
            // Here the record itself is passed rather than its pk, and each row takes base
            // quantity 2.
            f.edit("repactivity", activity, row);
        }
        f.edit("repbaseqty", 3, 1);
        // Changing completqty on the summary row recomputes every activity row: 5 * 2 = 10 and 5 *
        // 3 = 15.
        f.edit("completqty", 5, 0);
        assertNum(10, num(f, "repactualqty", 0));
        assertNum(15, num(f, "repactualqty", 1));
        assertTrue(f.view().getTips().isEmpty());
        // A formula that fails to evaluate gives 0 on row 1 and adds exactly one tip; row 0 keeps
        // 10.
        f.edit("actstandardformula", formula("prop_mftorderreport.sumentry.completqty *"), 1);
        assertNum(0, num(f, "repactualqty", 1));
        assertEquals(1, f.view().getTips().size());
        assertTrue(f.view().getTips().get(0).contains("2"), f.view().getTips().get(0));
        // clearing the activity keeps its base quantity, the actual quantity drops to 0
        f.edit("repactivity", null, 0);
        assertNum(2, num(f, "repbaseqty", 0));
        assertNum(0, num(f, "repactualqty", 0));
    }

    @Test
    void r3_rules_noPlanTimesWithoutSumRowOrWithoutBothPlanTimes() {
        FormHost f = open();
        // With no summary row selected, the first activity row is added without plan times. Row
        // 1's order row has no end time, so its activity row gets none either.
        f.selectRows("sumentry");
        f.doOperation("newentryact");
        f.clickRow("sumentry", 1);
        f.doOperation("newentryact");
        for (int row = 0; row < 2; row++) {
            f.clickRow("sumentry", row);
            // Each summary row holds only its own single activity row.
            assertEquals(1, f.model().getEntryRowCount("subentryentity"));
            assertNull(f.model().getValue("repactualbegintime", 0));
            assertNull(f.model().getValue("repactualfinishtime", 0));
        }
    }

    // A new bill: no rows, so the bill type stays editable; no org, so no lookup is narrowed.
    @Test
    void r1r4_rules_billWithoutRowsOrOrg() {
        // Opening without a pk gives a new bill with no rows and no org.
        FormHost f = FormHost.openBill("prop_mftorderreport");
        assertEquals(Boolean.TRUE, f.view().isEnabled("docbilltype"));
        // No org to narrow by, so every saved record shows: 4 resources, 2 activities and 4 orgs.
        assertEquals(4, lookup(f, "represources").size());
        assertEquals(2, lookup(f, "repactivity").size());
        assertEquals(4, lookup(f, "producedept").size());
    }
}
