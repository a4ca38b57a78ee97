/*
 * Runs the order list and the change log list through FormHost: push and trace from selected list
 * entries, the change log of entries across orgs with a grant only in O1, the org filter default
 * of the log list and the log detail. The fixture rebuilds two orders in two orgs before each
 * test; list row indexes 0 and 1 are MO-1's main and co-product entries, and 2 is MO-2's main
 * entry.
 */
package kd.mmc.prop.formplugin.mftorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;

// Jobs L1-L3 of the order list (prop_mftorder) and G1-G2 of the change log list (prop_xmftorderlog).
class MftOrderListJobsTest {
    DynamicObject org1, org2, order1, order2;

    /**
     * Delegates to MftOrderJobsTest.save, so both classes build their data in the same way.
     */
    static DynamicObject save(String entity, Object... kv) {
        return MftOrderJobsTest.save(entity, kv);
    }

    // two orders in two orgs: MO-1 with a released main row and a co-product row, MO-2 with a
    // suspended main row; a grant to see change logs in org 1
    @BeforeEach
    void fixture() {
        Store.clear();
        org1 = save("bos_org", "number", "O1");
        org2 = save("bos_org", "number", "O2");
        // Each string is one row: product type, business status, plan status; "CBC" is a main row
        // with business status B.
        order1 = order("MO-1", org1, "CAC", "AAC");
        order2 = order("MO-2", org2, "CBC");
        // Only org 1 is granted, so change logs of MO-2 entries are refused.
        save("perm_grant", "user", 1L, "org", org1, "entity", "prop_xmftorderlog", "permitem", "47150e89000000ac");
    }

    // rows given as producttype, bizstatus, planstatus
    static DynamicObject order(String no, DynamicObject org, String... rows) {
        DynamicObject o = new DynamicObject("prop_mftorder");
        o.set("billno", no);
        o.set("org", org);
        for (String r : rows) {
            DynamicObject row = o.getDynamicObjectCollection("treeentryentity").addNew();
            row.set("producttype", r.substring(0, 1));
            row.set("bizstatus", r.substring(1, 2));
            row.set("planstatus", r.substring(2, 3));
        }
        return Store.save(o);
    }

    static Object entryId(DynamicObject order, int row) {
        return order.getDynamicObjectCollection("treeentryentity").get(row).getPkValue();
    }

    // a component list of the order row (audited, with one row) and a picking bill drawn from it
    static void stockAndPicking(Object orderEntryId) {
        DynamicObject stock = new DynamicObject("prop_mftstock");
        stock.set("billstatus", "C");
        // Ties the component list to the entry id given, which the push and the trace look up.
        stock.set("orderentryid", orderEntryId);
        stock.getDynamicObjectCollection("stockentry").addNew();
        Store.save(stock);
        DynamicObject bill = new DynamicObject("im_mdc_mftproorder");
        bill.set("billtype", save("bos_billtype", "billformid", "im_mdc_propproorder"));
        // The picking bill refers back to the component list through mainbillid.
        bill.getDynamicObjectCollection("billentry").addNew().set("mainbillid", stock.getPkValue());
        Store.save(bill);
    }

    @Test
    void l1_pushFromListOpensDialog() {
        stockAndPicking(entryId(order1, 0));
        FormHost list = FormHost.openList("prop_mftorder");
        list.selectListRows(0);
        list.clickItem(FormHost.LIST_TOOLBAR, "pushpick");
        FormShowParameter p = MftOrderJobsTest.last(list);
        // From the list the push opens a different convert form than from the bill, and its
        // opparam names the push type.
        assertEquals("prop_botp_convertop", p.getFormId());
        assertTrue(((String) p.getCustomParams().get("opparam")).contains("pushpick"));
    }

    @Test
    void l1_rules_pushChecksEveryEntryInOneMessage() {
        FormHost list = FormHost.openList("prop_mftorder");
        list.clickItem(FormHost.LIST_TOOLBAR, "pushreturn");
        assertEquals(1, list.view().getMessages().size());
        list.selectListRows(0);
        list.clickItem(FormHost.LIST_TOOLBAR, "pushapply");
        // Each blocked push adds one message, so there are two by now.
        assertEquals(2, list.view().getMessages().size());
        list.selectListRows(0, 1, 2);
        // The failures of all three entries come in one three-line message; the line for MO-1 must
        // also hold a 2 and the one for MO-2 a 1, and no dialog opens.
        list.clickItem(FormHost.LIST_TOOLBAR, "pushpick");
        String[] lines = list.view().getMessages().get(2).split("\n");
        assertEquals(3, lines.length);
        assertTrue(lines[1].contains("MO-1") && lines[1].contains("2"), lines[1]);
        assertTrue(lines[2].contains("MO-2") && lines[2].contains("1"), lines[2]);
        assertTrue(list.view().getShownForms().isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    void l2_traceDownstreamFromList() {
        FormHost list = FormHost.openList("prop_mftorder");
        list.selectListRows(0);
        list.doOperation("viewmftprooder");
        assertEquals(1, list.view().getTips().size());
        // Saved after the list opened, yet the next trace finds it, so the lookup is run at each
        // operation.
        stockAndPicking(entryId(order1, 0));
        list.doOperation("viewmftprooder");
        Map<String, ?> ids = (Map<String, ?>) MftOrderJobsTest.last(list).getCustomParam("paramList");
        assertEquals("prop_proorder", MftOrderJobsTest.last(list).getFormId());
        assertEquals(1, ((Set<?>) ids.get("im_mdc_propproorder")).size());
    }

    @Test
    void l3_changeLogOfSelectedEntries() {
        FormHost list = FormHost.openList("prop_mftorder");
        list.selectListRows(2);
        list.clickItem("tbmain", "tblshowchangelog");
        // MO-2's entry lies in an org without a grant, so only a message is shown.
        assertEquals(1, list.view().getMessages().size());
        list.selectListRows(1, 2);
        list.clickItem("tbmain", "tblshowchangelog");
        ListShowParameter p = (ListShowParameter) MftOrderJobsTest.last(list);
        assertEquals("prop_xmftorderlog", p.getBillFormId());
        // With entries from both orgs the list still opens, filtered to the granted org 1 only.
        assertEquals(Arrays.asList(org1.getPkValue()), p.getCustomParam("useorgIdFilter"));
        // Logs are saved after the parameter is built and are read when the list opens; only the
        // one of the selected co-product entry matches.
        DynamicObject log = save("prop_xmftorderlog", "srcbillentryid", entryId(order1, 1), "org", org1);
        save("prop_xmftorderlog", "srcbillentryid", entryId(order1, 0), "org", org1);
        FormHost logs = FormHost.open(p);
        assertEquals(1, logs.listView().getListRows().size());
        assertEquals(log.getPkValue(), logs.listView().getListRows().get(0).getPrimaryKeyValue());
    }

    @Test
    void g1_orgFilterDefaultFromUseorgIdFilter() {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("prop_xmftorderlog");
        // Sets kd.org.id for these list openings; the finally block removes it so other tests are
        // unaffected.
        System.setProperty("kd.org.id", String.valueOf(org2.getPkValue()));
        try {
            // Without the custom parameter the filter defaults to the org from kd.org.id.
            assertEquals(Arrays.asList(org2.getPkValue()), column(FormHost.openList(p)).getDefaultValues());
            p.setCustomParam("useorgIdFilter", Arrays.asList(org1.getPkValue()));
            // A single org in the parameter becomes the default, as a string.
            assertEquals(Arrays.asList(String.valueOf(org1.getPkValue())), column(FormHost.openList(p)).getDefaultValues());
            p.setCustomParam("useorgIdFilter", Arrays.asList(org1.getPkValue(), org2.getPkValue()));
            // Two orgs give no default at all.
            assertTrue(column(FormHost.openList(p)).getDefaultValues().isEmpty());
        } finally {
            System.clearProperty("kd.org.id");
        }
    }

    static FilterColumn column(FormHost list) {
        return list.listView().getFilterColumns().get(0);
    }

    @Test
    void g2_changeLogDetailOpensFocusedLog() {
        save("prop_xmftorderlog", "org", org1);
        DynamicObject log = save("prop_xmftorderlog", "org", org2);
        FormHost list = FormHost.openList("prop_xmftorderlog");
        // Without a selection the detail operation opens nothing.
        list.doOperation("changelogdetail");
        assertTrue(list.view().getShownForms().isEmpty());
        list.selectListRows(0, 1);
        list.doOperation("changelogdetail");
        // With two rows selected, the detail opens the log saved second, in view status.
        BillShowParameter p = (BillShowParameter) MftOrderJobsTest.last(list);
        assertEquals("prop_xmftorderlog", p.getFormId());
        assertEquals(log.getPkValue(), p.getPkId());
        assertEquals(OperationStatus.VIEW, p.getStatus());
    }
}
