/*
 * Drives the process production order bill through FormHost and checks the model values, field
 * visibility, tips, messages and shown forms that each job produces. Every test starts from the
 * fixture, which empties the Store and saves the order again, so no test sees another's data. Most
 * tests open the stored order, edit fields as a user would, and read the results back row by row.
 * The expected quantities all trace back to the fixture: a 100 kg main row, a co-product ratio of
 * 3/4 and a factor of 1000 from kg to g.
 */
package kd.mmc.prop.formplugin.mftorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.host.FormHost;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;

// Jobs O1-O11 of the process production order bill (prop_mftorder).
class MftOrderJobsTest {
    /**
     * Milliseconds in a day; day() and the group validity windows are built by adding multiples of
     * it.
     */
    static final long DAY = 86400000L;
    DynamicObject org, kg, g, typeA, typeD, main, mainInfo, co, coInfo, version, line, prog, order;

    /**
     * kv holds alternating field names and values, so each even index must be a String; an
     * odd-length array runs past its end on the last value.
     */
    static DynamicObject save(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return Store.save(o);
    }

    /**
     * Fixed instant plus d whole days, so version windows and the row dates compare the same way
     * in every run.
     */
    static Date day(int d) {
        return new Date(1767225600000L + d * DAY); // 2026-01-01 + d days
    }

    // An org with units, a versioned main material and a co-product, a programme with one valid
    // co-product group entry (3/4), and an order with one released main row of 100 kg.
    @BeforeEach
    void fixture() {
        Store.clear();
        org = save("bos_org", "number", "O1", "name", "Org 1");
        kg = save("bd_measureunits", "number", "kg", "precision", 2);
        g = save("bd_measureunits", "number", "g", "precision", 0);
        // One kg is 1000 g; this conversion turns co-product quantities computed in kg into the
        // gram quantities asserted in o5 and o6.
        save("bd_measureunitconv", "srcunit", kg, "desunit", g, "numerator", 1000, "denominator", 1);
        typeA = save("mpdm_transactproduct", "number", "TA", "stockmaterials", "A");
        typeD = save("mpdm_transactproduct", "number", "TD", "stockmaterials", "D");
        // Material versioning is on, which makes the programme's version window matter for the
        // lookup and the date checks in o4_o7.
        main = save("bd_material", "number", "M1", "name", "Main", "baseunit", kg, "isenablematerialversion", true);
        mainInfo = save("bd_materialmftinfo", "masterid", main, "createorg", org, "mftunit", kg);
        co = save("bd_material", "number", "C1", "name", "Co", "baseunit", kg, "auxptyunit", g);
        // The co-product's production unit is g, so its inserted rows carry grams while the
        // by-product in o5 stays in kg.
        coInfo = save("bd_materialmftinfo", "masterid", co, "createorg", org, "mftunit", g);
        // The window from day 0 to day 100 covers the order row's day 10; o7 and o4_o7 move the
        // date to either edge.
        version = save("bd_programeversion", "effectdate", day(0), "invaliddate", day(100));
        line = save("mpdm_workcentre", "number", "L1");
        prog = new DynamicObject("fmm_programe");
        prog.set("material", main);
        prog.set("status", "C");
        prog.set("enable", true);
        prog.set("createorg", org);
        prog.set("version", version);
        prog.set("proroute", line);
        // Copied to the main row's yieldrate when the programme is picked (o5).
        prog.set("yieldrate", new BigDecimal("95"));
        Date now = new Date();
        // Group windows are placed around the real current time: this entry covers now, while the
        // one below starts a day ahead, so only this co-product entry yields a row.
        group(prog, "A", co, new Date(now.getTime() - DAY), new Date(now.getTime() + DAY));
        group(prog, "B", co, new Date(now.getTime() + DAY), new Date(now.getTime() + 2 * DAY));
        Store.save(prog);
        order = new DynamicObject("prop_mftorder");
        order.set("billno", "MO-1");
        order.set("org", org);
        order.set("transactiontype", typeD);
        DynamicObject r = order.getDynamicObjectCollection("treeentryentity").addNew();
        r.set("producttype", "C");
        r.set("planstatus", "C");
        r.set("bizstatus", "A");
        r.set("material", mainInfo);
        r.set("materielmasterid", main);
        r.set("qty", new BigDecimal("100"));
        r.set("baseqty", new BigDecimal("100"));
        r.set("unit", kg);
        r.set("baseunit", kg);
        r.set("inwardept", org);
        // Day 10 lies inside the version window, so the default and picked programme is valid for
        // this row.
        r.set("expendbomtime", day(10));
        Store.save(order);
    }

    static void group(DynamicObject p, String type, DynamicObject material, Date from, Date to) {
        DynamicObject e = p.getDynamicObjectCollection("groupentity").addNew();
        e.set("prodtype", type);
        e.set("entrymaterial", material);
        e.set("entryvaliddate", from);
        e.set("entryinvaliddate", to);
        // Ratio 3/4: 100 kg on the main row gives 75 kg of co-product.
        e.set("entryqtynumerator", new BigDecimal("3"));
        e.set("entryqtydenominator", new BigDecimal("4"));
    }

    FormHost open() {
        return FormHost.openBill("prop_mftorder", order.getPkValue());
    }

    // the order opened with the programme picked on its main row (one co-product row below it)
    FormHost withProgramme() {
        // Picking the programme adds the co-product row, so callers start with two rows: 0 is the
        // main row and 1 the co-product.
        FormHost f = open();
        f.edit("programme", prog, 0);
        return f;
    }

    /**
     * Reads the model value of a field on the given entry row.
     */
    static Object val(FormHost f, String key, int row) {
        return f.model().getValue(key, row);
    }

    /**
     * Compares references by the string of their primary key, so differing id types still match;
     * null stays null.
     */
    static String pk(Object o) {
        return o == null ? null : String.valueOf(((DynamicObject) o).getPkValue());
    }

    @Test
    void o1_versionFieldsFollowTransactionType() {
        FormHost f = open();
        // The stored order has transaction type D, so the programme field shows and the BOM field
        // is hidden; type A swaps them.
        assertEquals(Boolean.TRUE, f.view().isVisible("programme"));
        assertEquals(Boolean.FALSE, f.view().isVisible("bomid"));
        f.edit("transactiontype", typeA);
        assertEquals(Boolean.FALSE, f.view().isVisible("programme"));
        assertEquals(Boolean.TRUE, f.view().isVisible("bomid"));
    }

    @Test
    void o2_typeChangeClearsProgrammeAndAttachedRows() {
        FormHost f = withProgramme();
        assertEquals(2, f.model().getEntryRowCount("treeentryentity"));
        // Switching to type A drops the programme and the co-product row it added, leaving only
        // the main row.
        f.edit("transactiontype", typeA);
        assertEquals(1, f.model().getEntryRowCount("treeentryentity"));
        assertNull(val(f, "programme", 0));
    }

    @Test
    void o3_materialPicksDefaultProgramme() {
        FormHost f = open();
        // Clearing the material also clears the programme.
        f.edit("material", null, 0);
        assertNull(val(f, "programme", 0));
        f.doOperation("newentry");
        // On a new row the material fills the master material and the default programme, and that
        // programme inserts its co-product row, giving three rows.
        f.edit("material", mainInfo, 1);
        assertEquals(pk(main), pk(val(f, "materielmasterid", 1)));
        assertEquals(pk(prog), pk(val(f, "programme", 1)));
        assertEquals(3, f.model().getEntryRowCount("treeentryentity"));
    }

    @Test
    void o4_programmeLookupListsMaterialProgrammes() {
        // An audited programme of the co-product, which must not appear in the main material's
        // lookup below.
        save("fmm_programe", "material", co, "status", "C");
        FormHost f = open();
        f.doOperation("newentry");
        // With no material on the row the lookup is cancelled and one tip is shown.
        assertTrue(f.openLookup("programme", 1).isCancel());
        assertEquals(1, f.view().getTips().size());
        f.edit("material", mainInfo, 1);
        BeforeF7SelectEvent e = f.openLookup("programme", 1);
        ListShowParameter p = (ListShowParameter) e.getFormShowParameter();
        assertFalse(e.isCancel());
        assertFalse(p.isMultiSelect());
        // Single-select, and only the programme of the row's material is listed.
        assertEquals(Arrays.asList(pk(prog)), pks(FormHost.lookupRecords(p)));
    }

    static List<String> pks(List<DynamicObject> objs) {
        List<String> list = new ArrayList<>();
        for (DynamicObject o : objs) {
            list.add(pk(o));
        }
        return list;
    }

    @Test
    void o5_programmeInsertsCoAndByProductRows() {
        DynamicObject by = save("bd_material", "number", "B1", "name", "By", "baseunit", kg);
        save("bd_materialmftinfo", "masterid", by, "createorg", org, "mftunit", kg);
        // Adds a by-product entry whose window covers now, so o5 expects a third row.
        group(prog, "B", by, new Date(new Date().getTime() - DAY), new Date(new Date().getTime() + DAY));
        Store.save(prog);
        // Inventory info of each material, which the inserted rows must reference as materielinv.
        DynamicObject coInv = save("bd_materialinventoryinfo", "masterid", co, "createorg", org);
        DynamicObject byInv = save("bd_materialinventoryinfo", "masterid", by, "createorg", org);
        FormHost f = withProgramme();
        assertEquals(pk(line), pk(val(f, "productline", 0)));
        assertEquals(pk(version), pk(val(f, "versionid", 0)));
        // compareTo ignores scale, so 95 matches however many decimals the copied rate carries.
        assertEquals(0, new BigDecimal("95").compareTo((BigDecimal) val(f, "yieldrate", 0)));
        assertEquals(3, f.model().getEntryRowCount("treeentryentity"));
        // The order of the co-product and by-product rows is not fixed, so they are told apart by
        // product type.
        int coRow = "A".equals(val(f, "producttype", 1)) ? 1 : 2;
        int byRow = 3 - coRow;
        assertEquals("B", val(f, "producttype", byRow));
        for (int r : new int[] {coRow, byRow}) {
            // Each attached row points at the main row's id through pid.
            assertEquals(val(f, "treeentryentity.id", 0), val(f, "pid", r));
            assertEquals(pk(line), pk(val(f, "productline", r)));
            assertEquals(day(10), val(f, "expendbomtime", r));
        }
        // 100 kg × 3/4 = 75 kg, converted at 1000 g per kg to 75000 g, the co-product's unit.
        assertEquals(new BigDecimal("75000"), val(f, "qty", coRow));
        assertEquals(pk(g), pk(val(f, "unit", coRow)));
        assertEquals(pk(coInv), pk(val(f, "materielinv", coRow)));
        // The by-product keeps kg with precision 2, so the same 75 kg reads 75.00.
        assertEquals(new BigDecimal("75.00"), val(f, "qty", byRow));
        assertEquals(pk(byInv), pk(val(f, "materielinv", byRow)));
        assertTrue(f.view().getTips().isEmpty());
        // picking it again replaces the attached rows
        f.edit("programme", null, 0);
        // Clearing and picking again leaves three rows rather than five, so earlier attached rows
        // are removed first.
        f.edit("programme", prog, 0);
        assertEquals(3, f.model().getEntryRowCount("treeentryentity"));
    }

    @Test
    void o6_qtyRecomputesAttachedRows() {
        FormHost f = withProgramme();
        // The main row's planqty follows qty; 200 × 3/4 = 150.00 kg base quantity on row 1, and
        // 150000 g for its qty, auxiliary quantity and plan quantity.
        f.edit("qty", new BigDecimal("200"), 0);
        assertEquals(new BigDecimal("200"), val(f, "planqty", 0));
        assertEquals(new BigDecimal("150.00"), val(f, "baseqty", 1));
        assertEquals(new BigDecimal("150000"), val(f, "qty", 1));
        assertEquals(new BigDecimal("150000"), val(f, "auxptyqty", 1));
        assertEquals(new BigDecimal("150000"), val(f, "planqty", 1));
    }

    @Test
    void o7_lineAndDateCopiedToAttachedRows() {
        DynamicObject line2 = save("mpdm_workcentre", "number", "L2");
        FormHost f = withProgramme();
        // A new production line on the main row is copied to the attached row.
        f.edit("productline", line2, 0);
        assertEquals(pk(line2), pk(val(f, "productline", 1)));
        f.edit("expendbomtime", day(20), 0);
        assertEquals(day(20), val(f, "expendbomtime", 1));
        assertTrue(f.view().getTips().isEmpty());
        // Day 100 is the version's invalid date; it is refused with one tip and both rows keep day
        // 20.
        f.edit("expendbomtime", day(100), 0);
        assertEquals(1, f.view().getTips().size());
        assertEquals(day(20), val(f, "expendbomtime", 0));
        assertEquals(day(20), val(f, "expendbomtime", 1));
    }

    @Test
    void o8_bomSetsVersionAndClearsByType() {
        DynamicObject bomVersion = save("bd_programeversion", "number", "V2");
        DynamicObject bom = save("mpdm_bom", "number", "B1", "version", bomVersion);
        FormHost f = open();
        // Under type A a BOM may be kept, and its version is copied to versionid.
        f.edit("transactiontype", typeA);
        f.edit("bomid", bom, 0);
        assertEquals(pk(bom), pk(val(f, "bomid", 0)));
        assertEquals(pk(bomVersion), pk(val(f, "versionid", 0)));
        f.model().setValue("transactiontype", typeD);
        // Under type D the picked BOM is cleared while versionid still ends up with that BOM's
        // version.
        f.edit("bomid", save("mpdm_bom", "number", "B2", "version", version), 0);
        assertNull(val(f, "bomid", 0));
        assertEquals(pk(version), pk(val(f, "versionid", 0)));
    }

    // an audited component list of the order row, and a picking bill drawn from it
    DynamicObject stockAndPicking(boolean picking) {
        DynamicObject stock = new DynamicObject("prop_mftstock");
        stock.set("billno", "ST-1");
        stock.set("billstatus", "C");
        stock.set("org", org);
        // The component list points at the order's first entry row through orderentryid.
        stock.set("orderentryid", order.getDynamicObjectCollection("treeentryentity").get(0));
        // The status C makes the component list audited, which the push selection filters on.
        stock.getDynamicObjectCollection("stockentry").addNew().set("materialid", mainInfo);
        Store.save(stock);
        if (picking) {
            DynamicObject bill = new DynamicObject("im_mdc_mftproorder");
            // The picking bill's type carries the form id im_mdc_propproorder, the key the trace
            // in o10 reports ids under.
            bill.set("billtype", save("bos_billtype", "billformid", "im_mdc_propproorder"));
            // The picking row refers back to the component list through mainbillid.
            bill.getDynamicObjectCollection("billentry").addNew().set("mainbillid", stock.getPkValue());
            Store.save(bill);
            return bill;
        }
        return stock;
    }

    @Test
    void o9_pushOpensDialogForReleasedMainRow() {
        DynamicObject stock = stockAndPicking(false);
        FormHost f = open();
        f.selectRows("treeentryentity", 0);
        f.clickItem("advcontoolbarap", "pushpick");
        // The push opens the convert dialog; its opparam JSON must name the push type and the
        // component list id.
        FormShowParameter p = last(f);
        assertEquals("mft_botp_convertop", p.getFormId());
        String json = (String) p.getCustomParams().get("opparam");
        assertTrue(json.contains("pushpick") && json.contains(String.valueOf(stock.getPkValue())), json);
    }

    @Test
    void o9_rules_pushChecksEveryRowInOneMessage() {
        FormHost f = open();
        // With no row selected the push stops with one message.
        f.clickItem("advcontoolbarap", "pushreturn");
        assertEquals(1, f.view().getMessages().size());
        f.selectRows("treeentryentity", 0);
        // The released main row has no component list in this test, and the second message names
        // the bill MO-1.
        f.clickItem("advcontoolbarap", "pushapply");
        assertTrue(f.view().getMessages().get(1).contains("MO-1"), f.view().getMessages().toString());
        // Adds co-product row 1, then leaves it unreleased (plan status A) and sets business
        // status B on both rows.
        f.edit("programme", prog, 0);
        f.edit("planstatus", "A", 1);
        f.edit("bizstatus", "B", 1);
        f.edit("bizstatus", "B", 0);
        f.selectRows("treeentryentity", 0, 1);
        f.clickItem("advcontoolbarap", "pushpick");
        // All failing rows go in one message: a heading line and one line per row, with one
        // sentence per failed check split on the ideographic full stop.
        String[] lines = f.view().getMessages().get(2).split("\n");
        assertEquals(3, lines.length);
        assertTrue(lines[1].contains("MO-1") && lines[2].contains("MO-1"));
        // Row 0 fails only on its business status, while row 1, which also differs in product type
        // and plan status, gets three sentences; no dialog opens.
        assertEquals(1, lines[1].split("\u3002").length);
        assertEquals(3, lines[2].split("\u3002").length);
        assertTrue(f.view().getShownForms().isEmpty());
    }

    static FormShowParameter last(FormHost f) {
        List<FormShowParameter> shown = f.view().getShownForms();
        return shown.get(shown.size() - 1);
    }

    @Test
    @SuppressWarnings("unchecked")
    void o10_traceDownstreamPickingBills() {
        FormHost f = open();
        // Without a component list the trace gives a tip, and again with a component list but no
        // picking bill.
        f.doOperation("viewmftprooder");
        assertEquals(1, f.view().getTips().size());
        stockAndPicking(false);
        f.doOperation("viewmftprooder");
        assertEquals(2, f.view().getTips().size());
        DynamicObject bill = stockAndPicking(true);
        f.selectRows("treeentryentity", 0);
        f.doOperation("viewmftprooder");
        FormShowParameter p = last(f);
        assertEquals("prop_proorder", p.getFormId());
        // The picking bill ids are grouped by their bill form id in paramList.
        Map<String, ?> ids = (Map<String, ?>) p.getCustomParam("paramList");
        assertEquals(Collections.singleton(bill.getPkValue()), ids.get("im_mdc_propproorder"));
    }

    @Test
    void o11_changeLogOfSelectedRows() {
        FormHost f = withProgramme();
        // Before any grant the co-product row's change log is refused with a message.
        f.selectRows("treeentryentity", 1);
        f.clickItem("tbmain", "tblshowchangelog");
        assertEquals(1, f.view().getMessages().size());
        // Grants the user the change log permission in org O1; the permission item is used as
        // given.
        save("perm_grant", "user", 1L, "org", org, "entity", "prop_xmftorderlog", "permitem", "47150e89000000ac");
        // With no row selected the button gives a tip instead.
        f.selectRows("treeentryentity");
        f.clickItem("tbmain", "tblshowchangelog");
        assertEquals(1, f.view().getTips().size());
        // Three logs: the one for entry seq 2 in O1 is the only one matching the selected row 1,
        // since the others differ in seq or org.
        DynamicObject log = log(order.getPkValue(), 2, org);
        log(order.getPkValue(), 1, org);
        log(order.getPkValue(), 2, save("bos_org", "number", "O2"));
        f.selectRows("treeentryentity", 1);
        f.clickItem("tbmain", "tblshowchangelog");
        ListShowParameter p = (ListShowParameter) last(f);
        assertEquals("prop_xmftorderlog", p.getBillFormId());
        // The org filter parameter holds the granted org id as a string.
        assertEquals(Arrays.asList(String.valueOf(org.getPkValue())), p.getCustomParam("useorgIdFilter"));
        FormHost list = FormHost.open(p);
        assertEquals(1, list.listView().getListRows().size());
        assertEquals(log.getPkValue(), list.listView().getListRows().get(0).getPrimaryKeyValue());
    }

    /**
     * A change log entry tied to the bill id, the entry sequence and an org.
     */
    static DynamicObject log(Object billId, int seq, DynamicObject org) {
        return save("prop_xmftorderlog", "srcbillid", billId, "srcbillentryseq", seq, "org", org);
    }

    /**
     * An audited and enabled programme of the main material with the given version, audit day and
     * creating org.
     */
    DynamicObject programme(DynamicObject version, int audit, DynamicObject createorg) {
        return save("fmm_programe", "material", main, "status", "C", "enable", true, "createorg", createorg,
            "version", version, "auditdate", day(audit));
    }

    /**
     * Clears the material first, so picking the same material again still counts as a change and
     * re-runs the default programme.
     */
    static void repick(FormHost f, DynamicObject info) {
        f.edit("material", null, 0);
        f.edit("material", info, 0);
    }

    @Test
    void o3_rules_defaultProgrammeBucketsAndTieBreaks() {
        DynamicObject late = save("bd_programeversion", "effectdate", day(50), "invaliddate", day(60));
        DynamicObject p2 = programme(late, 5, org);
        DynamicObject p3 = programme(late, 3, org);
        // Its version takes effect latest of all, but it belongs to org O2 and is never chosen for
        // this order.
        programme(save("bd_programeversion", "effectdate", day(70), "invaliddate", day(80)), 9,
            save("bos_org", "number", "O2"));
        FormHost f = open();
        repick(f, mainInfo);
        // With the row date at day 10 only prog's version window covers it, so prog wins over p2
        // and p3.
        assertEquals(pk(prog), pk(val(f, "programme", 0)));
        // no date: versioned ones by latest effect date, then latest audit date (not largest id)
        f.edit("expendbomtime", null, 0);
        repick(f, mainInfo);
        // With no date, p2 and p3 share the latest effect date, and p2 wins on its later audit day
        // 5.
        assertEquals(pk(p2), pk(val(f, "programme", 0)));
        for (DynamicObject p : new DynamicObject[] {prog, p2, p3}) {
            // Status B leaves these three unaudited, so only the unversioned programmes below
            // remain.
            p.set("status", "B");
            Store.save(p);
        }
        programme(null, 4, org);
        DynamicObject p5 = programme(null, 5, org);
        DynamicObject p7 = programme(null, 5, org);
        programme(null, 2, org);
        repick(f, mainInfo);
        // p5 and p7 tie on audit day 5, and the later-saved p7 wins the tie.
        assertEquals(pk(p7), pk(val(f, "programme", 0)));
        p7.set("enable", false);
        Store.save(p7);
        repick(f, mainInfo);
        // Once p7 is disabled, p5 is the latest audited enabled programme.
        assertEquals(pk(p5), pk(val(f, "programme", 0)));
        repick(f, coInfo);
        // The co-product has no programme, so none is picked.
        assertNull(val(f, "programme", 0));
    }

    @Test
    void o4_o7_rules_versionWindowOfLookupAndDate() {
        programme(save("bd_programeversion", "effectdate", day(50), "invaliddate", day(60)), 1, org);
        FormHost f = withProgramme();
        // At day 10 only prog's window covers the row; the day-50 version does not.
        assertEquals(Arrays.asList(pk(prog)), pks(lookup(f)));
        f.edit("expendbomtime", day(0), 0);
        // At day 0, prog's own effect date, the lookup lists nothing.
        assertTrue(lookup(f).isEmpty());
        main.set("isenablematerialversion", false);
        Store.save(main);
        // With material versioning off, both programmes are listed whatever the date.
        assertEquals(2, lookup(f).size());
        f.edit("expendbomtime", day(200), 0);
        // With versioning off, day 200 is accepted without a tip and copied to the attached row.
        assertTrue(f.view().getTips().isEmpty());
        assertEquals(day(200), val(f, "expendbomtime", 1));
    }

    static List<DynamicObject> lookup(FormHost f) {
        return FormHost.lookupRecords((ListShowParameter) f.openLookup("programme", 0).getFormShowParameter());
    }

    @Test
    void o5_rules_ratioRoundingAndMissingProductionInfo() {
        // Rounding up on kg: 10 × 1/3 = 3.333 kg rounds to 3.34 kg, which gives 3340 g on row 1.
        kg.set("roundmode", "UP");
        Store.save(kg);
        DynamicObject e = prog.getDynamicObjectCollection("groupentity").get(0);
        e.set("entryqtynumerator", BigDecimal.ONE);
        e.set("entryqtydenominator", new BigDecimal("3"));
        Date now = new Date();
        // Materials X1 and X2 have no production info, so their rows are not inserted and one tip
        // names both.
        group(prog, "B", save("bd_material", "number", "X1"), new Date(now.getTime() - DAY), new Date(now.getTime() + DAY));
        group(prog, "B", save("bd_material", "number", "X2"), new Date(now.getTime() - DAY), new Date(now.getTime() + DAY));
        Store.save(prog);
        FormHost f = open();
        f.edit("qty", BigDecimal.TEN, 0);
        f.edit("programme", prog, 0);
        assertEquals(2, f.model().getEntryRowCount("treeentryentity"));
        assertEquals(new BigDecimal("3340"), val(f, "qty", 1));
        assertEquals(1, f.view().getTips().size());
        String tip = f.view().getTips().get(0);
        assertTrue(tip.contains("X1") && tip.contains("X2"), tip);
    }

    @Test
    void o2_rules_typeDClearsBomOtherClearsBoth() {
        order.getDynamicObjectCollection("treeentryentity").get(0).set("bomid", save("mpdm_bom", "number", "B1"));
        Store.save(order);
        FormHost f = withProgramme();
        // A new type D clears the BOM but keeps the programme and its co-product row.
        f.edit("transactiontype", save("mpdm_transactproduct", "stockmaterials", "D"));
        assertNull(val(f, "bomid", 0));
        assertEquals(pk(prog), pk(val(f, "programme", 0)));
        assertEquals(2, f.model().getEntryRowCount("treeentryentity"));
        f = withProgramme();
        // Any other type, here C, clears both the BOM and the programme.
        f.edit("transactiontype", save("mpdm_transactproduct", "stockmaterials", "C"));
        assertNull(val(f, "bomid", 0));
        assertNull(val(f, "programme", 0));
    }
}
