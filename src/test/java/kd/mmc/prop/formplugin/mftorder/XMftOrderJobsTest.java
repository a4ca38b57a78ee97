/*
 * Drives the order change bill form through FormHost against the in-memory Store and checks what
 * each job does to tips, confirms, field locks and entry values. setUp empties the Store and then
 * saves the records every test shares: two orgs, two transaction types and one warehouse with
 * locations. bill() and order() build saved change bills and production orders from those records,
 * and each test opens a form, fires operations, edits or clicks, and asserts on the model and the
 * view. Locks are checked as FALSE for locked, TRUE for enabled and null where no enabled state
 * was set on that field or cell.
 */
package kd.mmc.prop.formplugin.mftorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.FormHost;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;

// Jobs X1-X8 of the order change bill (prop_xmftorder).
class XMftOrderJobsTest {
    private static final String FORM = "prop_xmftorder";
    private static final String TREE = "treeentryentity";
    /**
     * Read once when the class loads; x8 uses it as the grant's user so that the grant belongs to
     * the user running the request.
     */
    private static final Long USER = Long.valueOf(RequestContext.get().getUserId());

    /**
     * Rebuilt before each test by setUp; org2 and t2 exist only to give records that the filters
     * must reject.
     */
    private DynamicObject org;
    private DynamicObject org2;
    private DynamicObject t1;
    private DynamicObject t2;
    private DynamicObject wh;

    @BeforeEach
    void setUp() {
        // Cleared first so that records from an earlier test do not show up in this test's lookups
        // and counts, such as the two bill numbers that x6 expects.
        Store.clear();
        org = save("bos_org", "number", "O1");
        org2 = save("bos_org", "number", "O2");
        t1 = save("mpdm_transactproduct", "number", "T1");
        t2 = save("mpdm_transactproduct", "number", "T2");
        // The warehouse has locations enabled; x4 expects entrylocation to be enabled because of
        // it, and x4_rules switches to a warehouse without locations to see the field locked.
        wh = save("bd_warehouse", "isopenlocation", true);
    }

    private static DynamicObject save(String entity, Object... kv) {
        // Callers pass alternating field names and values, for example "number", "O1".
        return MftOrderJobsTest.save(entity, kv);
    }

    // A saved change bill of org / t1 / wh; each row given as changetype, producttype, taskstatus.
    private DynamicObject bill(String... rows) {
        DynamicObject b = new DynamicObject(FORM);
        b.set("org", org);
        b.set("transactiontype", t1);
        b.set("warehouse", wh);
        for (String r : rows) {
            DynamicObject row = b.getDynamicObjectCollection(TREE).addNew();
            // Each row string is split by character position, so "ADA" gives changetype A,
            // producttype D and taskstatus A; a string shorter than three characters makes
            // substring throw.
            row.set("changetype", r.substring(0, 1));
            row.set("producttype", r.substring(1, 2));
            row.set("taskstatus", r.substring(2, 3));
        }
        // The saved bill's primary key is what the tests use to reopen it; bill() never sets pid,
        // so saved rows keep the value they were stored with.
        return Store.save(b);
    }

    /**
     * Builds one production order with a single main product row (producttype C); x6 varies
     * status, type, org, isinitbill, plan and biz one at a time to test the lookup filter.
     */
    private DynamicObject order(String no, String status, DynamicObject tran, DynamicObject o, boolean init,
            String plan, String biz) {
        DynamicObject b = new DynamicObject("prop_mftorder");
        b.set("billno", no);
        b.set("billstatus", status);
        b.set("transactiontype", tran);
        b.set("org", o);
        b.set("isinitbill", init);
        DynamicObject r = b.getDynamicObjectCollection(TREE).addNew();
        r.set("producttype", "C");
        r.set("planstatus", plan);
        r.set("bizstatus", biz);
        return Store.save(b);
    }

    /**
     * Returns the primary key of a base data value, or null when it is empty; callers pass -1 as
     * the row for the header field transactiontype.
     */
    private static Object pk(FormHost f, String key, int row) {
        DynamicObject o = (DynamicObject) f.model().getValue(key, row);
        return o == null ? null : o.getPkValue();
    }

    private static ListShowParameter shown(FormHost f) {
        // The last shown form is the one opened most recently; if no form has been shown, get(-1)
        // throws.
        return (ListShowParameter) f.view().getShownForms().get(f.view().getShownForms().size() - 1);
    }

    /**
     * Keeps the list order, so an equals check on the result also checks the order of the rows.
     */
    private static List<String> billNos(List<ListSelectedRow> rows) {
        List<String> nos = new ArrayList<>();
        for (ListSelectedRow r : rows) {
            nos.add(r.getBillNo());
        }
        return nos;
    }

    /**
     * Wraps one row as the selection handed back when a shown list form closes.
     */
    private static ListSelectedRowCollection pick(ListSelectedRow row) {
        ListSelectedRowCollection c = new ListSelectedRowCollection();
        c.add(row);
        return c;
    }

    @Test
    void x1_drawAndNewRowRefusedWithOneTip() {
        // A new bill has both org and transactiontype empty, so both refusals give one tip each
        // that names both fields.
        FormHost f = FormHost.openBill(FORM);
        assertFalse(f.doOperation("draw"));
        assertFalse(f.doOperation("newentry"));
        f.edit("org", org);
        assertFalse(f.doOperation("draw"));
        f.edit("org", null);
        f.edit("transactiontype", t1);
        assertFalse(f.doOperation("newentry"));
        // One tip per refused operation, in call order: two with both fields missing, then one
        // with each field missing.
        assertEquals(Arrays.asList("生产组织为空，生产事务类型为空，不允许选单。", "生产组织为空，生产事务类型为空，不允许增行。",
            "生产事务类型为空，不允许选单。", "生产组织为空，不允许增行。"), f.view().getTips());
        // The refused newentry added no row.
        assertEquals(0, f.model().getEntryRowCount(TREE));
        f.edit("org", org);
        assertTrue(f.doOperation("newentry"));
        assertTrue(f.doOperation("draw"));
        // Only newentry added a row; the successful draw added no row here and, as the next checks
        // show, no tip and no confirm.
        assertEquals(1, f.model().getEntryRowCount(TREE));
        assertTrue(f.view().getConfirms().isEmpty());
        assertEquals(4, f.view().getTips().size());
    }

    @Test
    void x2_transactionTypeClearRefusedSwitchConfirmed() {
        // Two rows are saved, so the switch has rows and panel values to clear.
        DynamicObject b = bill("ACA", "ADA");
        b.set("entrywarehouse", wh);
        b.set("entrybatchno", "LOT-1");
        b.set("entryseq", 2);
        Store.save(b);
        FormHost f = FormHost.openBill(FORM, b.getPkValue());
        // Clearing is refused outright: the old type stays, one tip is shown and no confirm is
        // raised.
        f.edit("transactiontype", null);
        assertEquals(t1.getPkValue(), pk(f, "transactiontype", -1));
        assertEquals(Collections.singletonList("生产事务类型不允许清空。"), f.view().getTips());
        assertTrue(f.view().getConfirms().isEmpty());

        // Cancel puts the old type back without asking again
        f.edit("transactiontype", t2);
        // Changing to another type asks first instead of switching at once.
        assertEquals(1, f.view().getConfirms().size());
        f.answerConfirm(MessageBoxResult.Cancel);
        assertEquals(t1.getPkValue(), pk(f, "transactiontype", -1));
        assertEquals(1, f.view().getConfirms().size());
        // After Cancel both rows are still there.
        assertEquals(2, f.model().getEntryRowCount(TREE));

        f.edit("transactiontype", t2);
        // The second attempt raises a fresh confirm, which is the second one recorded.
        assertEquals(2, f.view().getConfirms().size());
        assertEquals("生产事务类型切换，将清除单据信息，是否切换？", f.view().getConfirms().get(1).getMessage());
        f.answerConfirm(MessageBoxResult.Yes);
        assertEquals(t2.getPkValue(), pk(f, "transactiontype", -1));
        // Yes switches the type and removes every row.
        assertEquals(0, f.model().getEntryRowCount(TREE));
        assertNull(f.model().getValue("entrywarehouse"));
        assertEquals("", f.model().getValue("entrybatchno"));
        // The panel is reset: warehouse null, batch number empty and entryseq -1, which marks that
        // no row is current.
        assertEquals(-1, f.model().getValue("entryseq"));
        for (String key : new String[] {"entrybatchno", "entrywarehouse", "entrylocation", "entryoutputoperation"}) {
            // With no current row the panel fields are locked.
            assertEquals(Boolean.FALSE, f.view().isEnabled(key), key);
        }
        // Clearing the bill after Yes raised no further confirm.
        assertEquals(2, f.view().getConfirms().size());
    }

    @Test
    void x3_newBillRebuildsPidAndLocksBillTypeByRows() {
        // Rows alternate main (C) and child (D) products, so each D row should hang under the C
        // row above it.
        DynamicObject b = bill("ACA", "ADA", "ACA", "ADA");
        // A copy gets new row ids, and the pids are rebuilt from them; for example rows C, D, C, D
        // give pids 0, id0, 0, id2.
        FormHost copy = FormHost.openCopy(FORM, b.getPkValue());
        DynamicObjectCollection rows = copy.model().getEntryEntity(TREE);
        assertEquals(0L, rows.get(0).getLong("pid"));
        assertEquals(rows.get(0).getLong("id"), rows.get(1).getLong("pid"));
        assertEquals(rows.get(2).getLong("id"), rows.get(3).getLong("pid"));
        // The copied form reports that it did not close.
        assertFalse(copy.close());
        // billtype is locked because the bill has rows; entrustdept is locked here and also on the
        // empty bill below.
        assertEquals(Boolean.FALSE, copy.view().isEnabled("billtype"));
        assertEquals(Boolean.FALSE, copy.view().isEnabled("entrustdept"));

        // a saved bill keeps its pids; a bill without rows may change its type
        FormHost saved = FormHost.openBill(FORM, b.getPkValue());
        // The saved bill still shows the pid 0 it was stored with, with no rebuild.
        assertEquals(0L, saved.model().getEntryEntity(TREE).get(1).getLong("pid"));
        FormHost empty = FormHost.openBill(FORM);
        assertEquals(Boolean.TRUE, empty.view().isEnabled("billtype"));
        assertEquals(Boolean.FALSE, empty.view().isEnabled("entrustdept"));
    }

    @Test
    void x4_rowLocksByChangeType() {
        // Registers scrapqty as a configured field for this form under change type a.
        DynamicObject config = new DynamicObject("mpdm_changeconfig");
        config.set("formid", FORM);
        config.set("changetype", "a");
        config.getDynamicObjectCollection("fieldentry").addNew().set("fieldkey", "scrapqty");
        Store.save(config);
        // Rows: 0 is change type B with task status B, 1 is change type C, 2 is a D child row with
        // change type A.
        FormHost f = FormHost.openBill(FORM, bill("BCB", "CCA", "ADA").getPkValue());
        // B: all but the configured fields (planbegintime too with task status B); C: all; non-main: mftorder
        assertEquals(Boolean.FALSE, f.view().isEnabled("productline", 0));
        assertEquals(Boolean.FALSE, f.view().isEnabled("planbegintime", 0));
        assertNull(f.view().isEnabled("scrapqty", 0));
        assertEquals(Boolean.FALSE, f.view().isEnabled("scrapqty", 1));
        assertEquals(Boolean.FALSE, f.view().isEnabled("mftorder", 2));
        assertNull(f.view().isEnabled("productline", 2));

        // The new row comes in as change type A.
        assertTrue(f.doOperation("newentry"));
        assertEquals("A", f.model().getValue("changetype", 3));
        f.selectRows(TREE, 2);
        // cancelentry keeps row 2 and marks it as change type C.
        assertTrue(f.doOperation("cancelentry"));
        assertEquals("C", f.model().getValue("changetype", 2));

        // Clicking the change type B row locks the panel fields, while entrylocation stays enabled
        // because the warehouse has locations.
        f.clickRow(TREE, 0);
        for (String key : new String[] {"entrybatchno", "entryauxproperty", "entryyieldrate", "scrapqty"}) {
            assertEquals(Boolean.FALSE, f.view().isEnabled(key), key);
        }
        assertEquals(Boolean.TRUE, f.view().isEnabled("entrylocation"));
        f.clickRow(TREE, 3);
        // The new change type A row leaves the panel editable.
        assertEquals(Boolean.TRUE, f.view().isEnabled("entrybatchno"));
    }

    @Test
    void x4_rules_locksRenewedOnProgrammeChangeAndSave_insertedRowsLocked() {
        DynamicObject programme = save("fmm_programe", "number", "P1");
        DynamicObject wh2 = save("bd_warehouse", "isopenlocation", false);
        FormHost f = FormHost.openBill(FORM, bill("ACA", "ACA", "ACA").getPkValue());
        // Change type A main rows start with no locks.
        assertNull(f.view().isEnabled("productline", 0));
        // setValue alone does not refresh the locks; the later programme edit on row 0 does, and
        // row 0's productline becomes locked.
        f.model().setValue("changetype", "B", 0);
        f.edit("programme", programme, 0);
        assertEquals(Boolean.FALSE, f.view().isEnabled("productline", 0));

        f.model().setValue("changetype", "C", 1);
        // Row 1 stays unlocked after its change to C until save renews the locks.
        assertNull(f.view().isEnabled("productline", 1));
        assertTrue(f.doOperation("save"));
        assertEquals(Boolean.FALSE, f.view().isEnabled("productline", 1));

        // insertentry: a child row below the current one, not a main product
        f.selectRows(TREE, 2);
        // The inserted row is placed at index 3.
        assertTrue(f.doOperation("insertentry"));
        assertEquals(Boolean.FALSE, f.view().isEnabled("mftorder", 3));
        assertEquals(Boolean.FALSE, f.view().isEnabled("productline", 3));
        // The selected row keeps its own state.
        assertNull(f.view().isEnabled("mftorder", 2));

        // The new header warehouse has locations off, so the location field is locked when a row
        // is clicked.
        f.edit("warehouse", wh2);
        f.clickRow(TREE, 1);
        assertEquals(Boolean.FALSE, f.view().isEnabled("entrylocation"));
    }

    @Test
    void x5_orderLookupWritesSourceToRow() {
        // Only MO-1 qualifies: MO-2 has status A and MO-3 has the other transaction type.
        DynamicObject mo1 = order("MO-1", "C", t1, org, false, "C", "A");
        order("MO-2", "A", t1, org, false, "C", "A");
        order("MO-3", "C", t2, org, false, "C", "A");
        FormHost f = FormHost.openBill(FORM, bill("ACA", "ACA").getPkValue());
        // The lookup is opened on row 1, and its list parameter allows only a single choice.
        ListShowParameter p = (ListShowParameter) f.openLookup("mftorder", 1).getFormShowParameter();
        assertFalse(p.isMultiSelect());
        List<DynamicObject> offered = FormHost.lookupRecords(p);
        assertEquals(1, offered.size());
        assertEquals("MO-1", offered.get(0).getString("billno"));

        // Lists the rows again with the lookup's own filter, so the row passed back is one the
        // lookup offers.
        ListSelectedRowCollection rows = FormHost.listRows("prop_mftorder", p.getListFilterParameter());
        f.closeShownForm(p, pick(rows.get(0)));
        assertEquals(mo1.getPkValue(), pk(f, "mftorder", 1));
        // srcbillid holds the order's key as text, and srcbillno its bill number.
        assertEquals(mo1.getPkValue().toString(), f.model().getValue("srcbillid", 1));
        assertEquals("MO-1", f.model().getValue("srcbillno", 1));
        assertNull(f.model().getValue("mftorder", 0));
        // Row 0 is untouched: mftorder stays null and srcbillno keeps its empty default.
        assertEquals("", f.model().getValue("srcbillno", 0));
    }

    @Test
    void x6_srcBillClickOffersReleasedOrdersAndWritesChoice() {
        // MO-1 is the base case; each later order differs in one value, and only MO-2 (plan status
        // B) is offered as well.
        order("MO-1", "C", t1, org, false, "C", "A");
        DynamicObject mo2 = order("MO-2", "C", t1, org, false, "B", "A");
        order("MO-3", "A", t1, org, false, "C", "A");
        order("MO-4", "C", t2, org, false, "C", "A");
        order("MO-5", "C", t1, org2, false, "C", "A");
        order("MO-6", "C", t1, org, true, "C", "A");
        order("MO-7", "C", t1, org, false, "A", "A");
        order("MO-8", "C", t1, org, false, "C", "B");
        FormHost f = FormHost.openBill(FORM, bill("ACA", "ACA").getPkValue());
        // The selected row decides which row receives the choice.
        f.selectRows(TREE, 1);
        f.click("srcbillno");
        ListShowParameter p = shown(f);
        assertEquals("prop_mftorder", p.getBillFormId());
        assertFalse(p.isMultiSelect());
        ListSelectedRowCollection rows = FormHost.listRows("prop_mftorder", p.getListFilterParameter());
        assertEquals(Arrays.asList("MO-1", "MO-2"), billNos(rows));

        // Unlike x5, choosing from this list sets srcbillid and srcbillno but leaves mftorder
        // empty.
        f.closeShownForm(pick(rows.get(1)));
        assertEquals(mo2.getPkValue().toString(), f.model().getValue("srcbillid", 1));
        assertEquals("MO-2", f.model().getValue("srcbillno", 1));
        assertNull(f.model().getValue("mftorder", 1));
        assertEquals("", f.model().getValue("srcbillno", 0));
    }

    @Test
    void x6_rules_noChoiceOrVanishedOrderLeavesRow() {
        DynamicObject mo1 = order("MO-1", "C", t1, org, false, "C", "A");
        FormHost f = FormHost.openBill(FORM, bill("ACA").getPkValue());
        f.selectRows(TREE, 0);
        f.click("srcbillno");
        // The row is captured while the order still exists.
        ListSelectedRow row = FormHost.listRows("prop_mftorder", shown(f).getListFilterParameter()).get(0);
        // Closing with no selection changes nothing.
        f.closeShownForm(null);
        // The order is deleted before its row comes back, so the row is left as it was.
        Store.delete("prop_mftorder", mo1.getPkValue());
        f.closeShownForm(pick(row));
        assertEquals("", f.model().getValue("srcbillid", 0));
        assertEquals("", f.model().getValue("srcbillno", 0));
    }

    @Test
    void x7_importFillsPrepareTimeFromBeginTime() {
        JSONArray entries = new JSONArray();
        // Three rows: begin time only, both times, and neither time.
        entries.add(new JSONObject().fluentPut("planbegintime", "2026-12-01 08:00:00"));
        entries.add(new JSONObject().fluentPut("planbegintime", "2026-12-01 08:00:00")
            .fluentPut("planpreparetime", "2026-11-30 08:00:00"));
        entries.add(new JSONObject().fluentPut("qty", 5));
        Map<String, Object> bill = new HashMap<>();
        bill.put("treeentryentity", entries);
        Map<String, Object> noRows = new HashMap<>();
        noRows.put("billno", "X-2");
        // The first bill map has no entries at all; importData returns the maps in the same order.
        List<Map<String, Object>> data = FormHost.openBill(FORM).importData(Arrays.asList(noRows, bill));

        JSONArray out = (JSONArray) data.get(1).get("treeentryentity");
        // A missing prepare time is filled from the begin time.
        assertEquals("2026-12-01 08:00:00", out.getJSONObject(0).get("planpreparetime"));
        // A prepare time that is already given is kept.
        assertEquals("2026-11-30 08:00:00", out.getJSONObject(1).get("planpreparetime"));
        // A row without a begin time gets no prepare time key.
        assertFalse(out.getJSONObject(2).containsKey("planpreparetime"));
        assertFalse(data.get(0).containsKey("treeentryentity"));
    }

    /**
     * Saves a change log line that points to a change bill id and entry sequence, in an org.
     */
    private DynamicObject log(Object xbill, int seq, DynamicObject o) {
        return save("prop_xmftorderlog", "xbillid", xbill, "xbillentryseq", seq, "org", o);
    }

    @Test
    void x8_changeLogOfSelectedRows() {
        DynamicObject b = bill("ACA", "ADA", "ACA");
        // Grants the current user rights on the log entity in org only, and the list's org filter
        // later holds only org.
        save("perm_grant", "user", USER, "org", org.getPkValue(), "app", "prop", "entity", "prop_xmftorderlog",
            "permitem", "47150e89000000ac");
        // Of the logs below, only l1 and l3 should be listed: seq 2 is for an unselected row, and
        // the others belong to another bill, to org2, or link to b only through srcbillid.
        Object l1 = log(b.getPkValue(), 1, org).getPkValue();
        log(b.getPkValue(), 2, org);
        Object l3 = log(b.getPkValue(), 3, org).getPkValue();
        log(Store.newId(), 1, org);
        log(b.getPkValue(), 1, org2);
        save("prop_xmftorderlog", "srcbillid", b.getPkValue(), "srcbillentryseq", 1, "org", org);
        FormHost f = FormHost.openBill(FORM, b.getPkValue());
        // Rows 0 and 2 match entry sequences 1 and 3.
        f.selectRows(TREE, 0, 2);
        f.clickItem("tbmain", "tblshowchangelog");
        ListShowParameter p = shown(f);
        assertEquals("prop_xmftorderlog", p.getBillFormId());
        // The custom parameter passes the org ids as text.
        assertEquals(Collections.singletonList(org.getPkValue().toString()), p.getCustomParam("useorgIdFilter"));
        List<Object> listed = new ArrayList<>();
        for (ListSelectedRow r : FormHost.open(p).listView().getListRows()) {
            listed.add(r.getPrimaryKeyValue());
        }
        // Rows come back in saving order: l1, then l3.
        assertEquals(Arrays.asList(l1, l3), listed);
    }
}
