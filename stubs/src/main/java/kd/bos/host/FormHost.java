// Stand-in for the host platform (kd.bos): opens forms and lists as the platform does (plug-ins
// from the form metadata, then their events) and plays a user's actions on them.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class FormHost {
    // the toolbar of a list itself: its items go to every list plug-in
    public static final String LIST_TOOLBAR = "toolbarap";

    private final HostView view;
    private final FormModel model;

    private FormHost(HostView view, FormModel model) {
        this.view = view;
        this.model = model;
        view.host = this;
    }

    // A new bill of the form.
    public static FormHost openBill(String formId) {
        return openBill(formId, null);
    }

    // The saved bill with that pk (a new bill for null).
    public static FormHost openBill(String formId, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        return open(p);
    }

    // Opens what the parameter names: a list (ListShowParameter), else a bill form (its pk, if any).
    public static FormHost open(FormShowParameter param) {
        return open(param, null);
    }

    // The user copies a saved bill: a new bill (not from the database, status A) with its values
    // and rows; the bill loses its id, its rows get new ones (their pid is left as copied).
    public static FormHost openCopy(String formId, Object pk) {
        DynamicObject copy = Store.load(FormMeta.get(formId).getEntityType().getName(), pk).copy(false);
        copy.set("id", null);
        if (copy.containsProperty("billstatus")) {
            copy.set("billstatus", "A");
        }
        newRowIds(copy);
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        return open(p, copy);
    }

    private static void newRowIds(DynamicObject obj) {
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    r.set("id", Store.newId());
                    newRowIds(r);
                }
            }
        }
    }

    private static FormHost open(FormShowParameter param, DynamicObject copy) {
        if (param instanceof ListShowParameter) {
            return openList((ListShowParameter) param);
        }
        FormMeta meta = FormMeta.get(param.getFormId());
        String entity = meta.getEntityType().getName();
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        DynamicObject bill = pk == null ? copy : Store.load(entity, pk);
        boolean isNew = bill == null;
        if (isNew) {
            bill = new DynamicObject(meta.getEntityType());
            if (meta.getEntityType().getProperty("billstatus") != null) {
                bill.set("billstatus", "A");
            }
            // the main org of a new bill: the user's current org (system property kd.org.id), if set
            String org = System.getProperty("kd.org.id");
            if (org != null && meta.getEntityType().getProperty("org") != null) {
                bill.set("org", Store.load("bos_org", org));
            }
        }
        BillView view = new BillView(entity, param);
        FormModel model = new FormModel(view, bill);
        view.setModel(model);
        FormHost host = new FormHost(view, model);
        EventObject e = host.createPlugins(meta.getPlugins());
        if (isNew) {
            for (AbstractFormPlugin p : host.plugins()) {
                p.afterCreateNewData(e);
            }
            model.setDataChanged(false);
        }
        host.bind();
        return host;
    }

    private void bind() {
        EventObject e = new EventObject(view);
        for (AbstractFormPlugin p : plugins()) {
            p.beforeBindData(e);
        }
        for (AbstractFormPlugin p : plugins()) {
            p.afterBindData(e);
        }
    }

    // The list of a bill form: its saved bills, one row per row of its first entry.
    public static FormHost openList(String billFormId) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(billFormId);
        return openList(p);
    }

    // A filter column on the org gets the user's current org (system property kd.org.id), if set.
    public static FormHost openList(ListShowParameter param) {
        String billFormId = param.getBillFormId() != null ? param.getBillFormId() : param.getFormId();
        FormMeta meta = FormMeta.get(billFormId);
        ListView view = new ListView(billFormId, param, listRows(billFormId, param.getListFilterParameter()));
        FormHost host = new FormHost(view, null);
        host.createPlugins(meta.getListPlugins());
        List<FilterColumn> columns = new ArrayList<>();
        String org = System.getProperty("kd.org.id");
        for (String name : meta.getFilterColumns()) {
            FilterColumn c = new FilterColumn(name);
            if (org != null && name.toLowerCase().startsWith("org.")) {
                c.getDefaultValues().add(Store.key(org));
            }
            columns.add(c);
        }
        view.setFilterColumns(columns);
        FilterContainerInitArgs args = new FilterContainerInitArgs(columns);
        for (AbstractFormPlugin p : host.plugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerInit(args);
            }
        }
        return host;
    }

    // Creates the plug-ins, then initialize and registerListener on each.
    private EventObject createPlugins(List<String> classes) {
        for (String name : classes) {
            try {
                AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                p.setView(view);
                view.getPlugins().add(p);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("cannot create plug-in " + name, ex);
            }
        }
        EventObject e = new EventObject(view);
        for (AbstractFormPlugin p : plugins()) {
            p.initialize();
        }
        for (AbstractFormPlugin p : plugins()) {
            p.registerListener(e);
        }
        return e;
    }

    // The rows a list of the entity shows: one per row of a saved bill's first entry (one for a
    // bill without rows) that passes the filters.
    public static ListSelectedRowCollection listRows(String entity, ListFilterParameter filters) {
        QFilter[] fs = filtersOf(filters);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (DynamicObject bill : Store.loadAll(entity)) {
            DynamicObject org = bill.containsProperty("org") ? bill.getDynamicObject("org") : null;
            long orgId = org == null ? 0L : org.getLong("id");
            String billNo = bill.containsProperty("billno") ? bill.getString("billno") : null;
            List<EntryProp> entries = bill.getDataEntityType().getEntries();
            String entry = entries.isEmpty() ? null : entries.get(0).getName();
            DynamicObjectCollection entryRows = entry == null ? null : bill.getDynamicObjectCollection(entry);
            if (entryRows == null || entryRows.isEmpty()) {
                if (QFilter.testAll(fs, bill, null, null)) {
                    rows.add(new ListSelectedRow(bill.getPkValue(), null, billNo, orgId));
                }
                continue;
            }
            for (DynamicObject r : entryRows) {
                if (QFilter.testAll(fs, bill, entry, r)) {
                    rows.add(new ListSelectedRow(bill.getPkValue(), r.getPkValue(), billNo, orgId));
                }
            }
        }
        return rows;
    }

    private static QFilter[] filtersOf(ListFilterParameter filters) {
        List<QFilter> list = new ArrayList<>(filters.getQFilters());
        if (filters.getFilter() != null) {
            list.add(filters.getFilter());
        }
        return list.toArray(new QFilter[0]);
    }

    // The records a lookup (or list) of this parameter offers: saved objects passing its filters
    // ("entity.entry": rows of that entry).
    public static List<DynamicObject> lookupRecords(ListShowParameter param) {
        String entity = param.getBillFormId();
        List<DynamicObject> all;
        int dot = entity.indexOf('.');
        if (dot > 0) {
            all = new ArrayList<>();
            for (DynamicObject bill : Store.loadAll(entity.substring(0, dot))) {
                all.addAll(QFilter.rowsOf(bill, entity.substring(dot + 1)));
            }
        } else {
            all = Store.loadAll(entity);
        }
        QFilter[] fs = filtersOf(param.getListFilterParameter());
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject o : all) {
            if (QFilter.testAll(fs, o, null, null)) {
                list.add(o);
            }
        }
        return list;
    }

    public HostView view() {
        return view;
    }

    public FormModel model() {
        return model;
    }

    public ListView listView() {
        return (ListView) view;
    }

    public List<AbstractFormPlugin> plugins() {
        return view.getPlugins();
    }

    // The user edits a field (an entry cell of the current row, or of that row, which becomes current).
    public void edit(String key, Object value) {
        edit(key, value, -1);
    }

    public void edit(String key, Object value, int row) {
        String entry = model.entryOfKey(key);
        if (entry != null) {
            row = row < 0 ? model.getEntryCurrentRowIndex(entry) : row;
            ((EntryGrid) view.getControl(entry)).selectRows(row);
        }
        model.setValue(key, value, row);
    }

    // The user selects rows of an entry grid (no event; the first becomes current).
    public void selectRows(String entry, int... rows) {
        EntryGrid grid = view.getControl(entry);
        grid.setSelectRows(rows);
        if (rows.length > 0) {
            model.setEntryCurrentRowIndex(entry, rows[0]);
        }
    }

    // The user selects rows of a list (indexes into listView().getListRows()).
    public void selectListRows(int... indexes) {
        listView().select(indexes);
    }

    // The user clicks a toolbar item (its operation key is the item key).
    public void clickItem(String toolbar, String itemKey) {
        ItemClickEvent e = new ItemClickEvent(view.getControl(toolbar), itemKey, itemKey);
        List<AbstractFormPlugin> to = new ArrayList<>(view.listeners(HostView.ITEM_CLICK, toolbar));
        if (view instanceof ListView && LIST_TOOLBAR.equalsIgnoreCase(toolbar)) {
            to = plugins();
        }
        for (AbstractFormPlugin p : to) {
            p.itemClick(e);
        }
    }

    // The user clicks a control.
    public void click(String key) {
        Control c = view.getControl(key);
        for (AbstractFormPlugin p : new ArrayList<>(view.listeners(HostView.CLICK, key))) {
            p.click(new EventObject(c));
        }
    }

    // The user clicks an entry row: selected, current, entryRowClick to the grid's listeners.
    public void clickRow(String entry, int row) {
        EntryGrid grid = view.getControl(entry);
        grid.selectRows(row);
        RowClickEvent e = new RowClickEvent(grid, row);
        for (RowClickEventListener l : new ArrayList<>(grid.getRowClickListeners())) {
            l.entryRowClick(e);
        }
    }

    // The user opens the lookup (F7) of a reference field; the event tells whether it was
    // cancelled and holds the list parameter (a lookup that opens is also a form shown).
    public BeforeF7SelectEvent openLookup(String key) {
        return openLookup(key, -1);
    }

    public BeforeF7SelectEvent openLookup(String key, int row) {
        String entry = model.entryOfKey(key);
        if (entry != null) {
            row = row < 0 ? model.getEntryCurrentRowIndex(entry) : row;
            ((EntryGrid) view.getControl(entry)).selectRows(row);
        }
        FieldProp prop = model.propOf(key);
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(prop == null ? null : prop.getType());
        BasedataEdit edit = view.getControl(key);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, entry == null ? -1 : row, prop, p);
        for (BeforeF7SelectListener l : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            l.beforeF7Select(e);
        }
        if (!e.isCancel()) {
            view.showForm(p);
        }
        return e;
    }

    // Runs an operation on the entry its metadata names, else on the form's first entry (for the
    // entry operations); false when a plug-in cancelled it.
    public boolean doOperation(String key) {
        String[] own = ownOperation(key);
        if (own != null && own[1] != null) {
            return doOperation(key, own[1]);
        }
        List<EntryProp> entries = model == null ? null : model.getDataEntityType().getEntries();
        return doOperation(key, entries == null || entries.isEmpty() ? null : entries.get(0).getName());
    }

    public boolean doOperation(String key, String entry) {
        FormOperate op = new FormOperate(key);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        for (AbstractFormPlugin p : plugins()) {
            p.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            return false;
        }
        if (model != null) {
            runOnBill(key, entry, op);
        } else {
            runOnList(key, op);
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op);
        for (AbstractFormPlugin p : plugins()) {
            p.afterDoOperation(after);
        }
        return true;
    }

    // {type, entry} of an operation the form's metadata declares, or null
    private String[] ownOperation(String key) {
        FormMeta meta = FormMeta.get(view.getFormShowParameter().getFormId());
        return meta == null ? null : meta.getOperation(key);
    }

    private static boolean isServiceOp(String key) {
        return Arrays.asList("save", "draft", "submit", "unsubmit", "audit", "unaudit", "delete").contains(key);
    }

    private void runOnBill(String key, String entry, FormOperate op) {
        DynamicObject bill = model.getDataEntity();
        if (isServiceOp(key)) {
            OperationServiceHelper.executeOperate(key, view.getEntityId(), new DynamicObject[] {bill}, op.getOption());
            model.setDataChanged(false);
            return;
        }
        if ("refresh".equals(key)) {
            DynamicObject saved = bill.getPkValue() == null ? null : Store.load(view.getEntityId(), bill.getPkValue());
            if (saved != null) {
                model.setDataEntity(saved);
                model.setDataChanged(false);
                bind();
            }
            return;
        }
        if (entry == null) {
            return;
        }
        EntryGrid grid = view.getControl(entry);
        int cur = model.getEntryCurrentRowIndex(entry);
        int count = model.getEntryRowCount(entry);
        String[] own = ownOperation(key);
        switch (own != null && own[0] != null ? own[0] : key) {
            case "newentry":
                grid.selectRows(model.createNewEntryRow(entry));
                break;
            case "insertentry":
                grid.selectRows(model.insertEntryRow(entry, cur));
                break;
            case "deleteentry":
                int[] sel = grid.getSelectRows().length > 0 ? grid.getSelectRows() : new int[] {cur};
                Arrays.sort(sel);
                for (int i = sel.length - 1; i >= 0; i--) {
                    model.deleteEntryRow(entry, sel[i]);
                }
                int left = model.getEntryRowCount(entry);
                if (left > 0) {
                    grid.selectRows(Math.min(Math.max(sel[0], 0), left - 1));
                } else {
                    grid.setSelectRows();
                }
                break;
            case "previousentry":
                if (cur > 0) {
                    grid.selectRows(cur - 1);
                }
                break;
            case "nextentry":
                if (cur >= 0 && cur < count - 1) {
                    grid.selectRows(cur + 1);
                }
                break;
            default:
                // draw and the form's own operations change no data here
                break;
        }
    }

    private void runOnList(String key, FormOperate op) {
        if (!isServiceOp(key)) {
            return;
        }
        List<DynamicObject> bills = new ArrayList<>();
        List<Object> seen = new ArrayList<>();
        String entity = listView().getBillFormId();
        for (ListSelectedRow r : listView().getSelectedRows()) {
            if (!seen.contains(r.getPrimaryKeyValue())) {
                seen.add(r.getPrimaryKeyValue());
                bills.add(Store.load(entity, r.getPrimaryKeyValue()));
            }
        }
        if (!bills.isEmpty()) {
            OperationServiceHelper.executeOperate(key, entity, bills.toArray(new DynamicObject[0]), op.getOption());
        }
    }

    // The user answers the last confirmation asked: confirmCallBack to the plug-in of its listener.
    public void answerConfirm(MessageBoxResult result) {
        List<HostView.Confirm> confirms = view.getConfirms();
        HostView.Confirm c = confirms.get(confirms.size() - 1);
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, c.getListener().getCallBackId(), result);
        ((AbstractFormPlugin) c.getListener().getPlugin()).confirmCallBack(e);
    }

    // The last form shown closes and returns the data: closedCallBack to the plug-in of its CloseCallBack.
    public void closeShownForm(Object returnData) {
        List<FormShowParameter> shown = view.getShownForms();
        closeShownForm(shown.get(shown.size() - 1), returnData);
    }

    public void closeShownForm(FormShowParameter shown, Object returnData) {
        CloseCallBack cb = shown.getCloseCallBack();
        if (cb != null) {
            ((AbstractFormPlugin) cb.getPlugin()).closedCallBack(new ClosedCallBackEvent(view, cb.getActionId(), returnData));
        }
    }

    // Data about to be imported: initImportData to every plug-in (they may change the rows).
    public List<Map<String, Object>> importData(List<Map<String, Object>> rows) {
        InitImportDataEventArgs e = new InitImportDataEventArgs(rows);
        for (AbstractFormPlugin p : plugins()) {
            p.initImportData(e);
        }
        return e.getSourceDataList();
    }

    // The user closes the form: true when it asks about unsaved data (the check is on and data changed).
    public boolean close() {
        BeforeClosedEvent e = new BeforeClosedEvent(view);
        for (AbstractFormPlugin p : plugins()) {
            p.beforeClosed(e);
        }
        return e.isCheckDataChange() && model != null && model.getDataChanged();
    }
}
