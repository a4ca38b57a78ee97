// Stand-in for the host platform (kd.bos): the data model of an open form over its bill. Values by
// field name; an entry field without a row index (or a negative one) means the entry's current row.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.UnitConvertHelper;

/**
 * Values are read and written directly on the bill object and its entry rows, and the entry a key
 * belongs to is looked up in the metadata on every call. A set that changes the stored value first
 * updates its linked follow fields through recursive setValue calls. It then calls propertyChanged
 * on each plug-in of the view, unless a beginInit is still open. A set that leaves the value
 * unchanged returns before any of this. Adding a row calls afterAddRow, while deleting rows,
 * clearing empty rows and updateEntryCache only renumber rows or mark the model changed. Current
 * rows are kept per lower-cased entry name.
 */
public class FormModel implements IDataModel {
    private final HostView view;
    private DynamicObject bill;
    private final Map<String, Integer> current = new HashMap<>();
    private int init;
    private boolean changed;

    public FormModel(HostView view, DynamicObject bill) {
        this.view = view;
        this.bill = bill;
    }

    @Override
    public DynamicObject getDataEntity() {
        return bill;
    }

    // Host side: the bill shown (after a refresh).
    public void setDataEntity(DynamicObject bill) {
        this.bill = bill;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return bill.getDataEntityType();
    }

    // The entry of a key ("entry.field" or a field of an entry), null for a header key.
    public String entryOfKey(String key) {
        int dot = key.indexOf('.');
        if (dot > 0 && getDataEntityType().findEntry(key.substring(0, dot)) != null) {
            return getDataEntityType().findEntry(key.substring(0, dot)).getName();
        }
        if (getDataEntityType().getProperty(key) != null) {
            return null;
        }
        EntryProp entry = getDataEntityType().findEntryOfField(key);
        if (entry == null && key.toLowerCase().endsWith("_id")) {
            entry = getDataEntityType().findEntryOfField(key.substring(0, key.length() - 3));
        }
        return entry == null ? null : entry.getName();
    }

    private String fieldOfKey(String key) {
        int dot = key.indexOf('.');
        return dot > 0 && getDataEntityType().findEntry(key.substring(0, dot)) != null ? key.substring(dot + 1) : key;
    }

    // The property of a key ("x_id" gives reference x), or null when the metadata has none.
    public FieldProp propOf(String key) {
        String entry = entryOfKey(key);
        MainEntityType type = entry == null ? getDataEntityType() : getDataEntityType().findEntry(entry).getEntryType();
        String field = fieldOfKey(key);
        FieldProp prop = type.getProperty(field);
        if (prop == null && field.toLowerCase().endsWith("_id")) {
            FieldProp base = type.getProperty(field.substring(0, field.length() - 3));
            if (base != null && base.isReference()) {
                return base;
            }
        }
        return prop;
    }

    // The rows of an entry; a sub-entry's rows are those of its parent entry's current row.
    private DynamicObjectCollection rows(String entry) {
        EntryProp prop = getDataEntityType().findEntry(entry);
        MainEntityType owner = prop.getEntryType().getParent();
        if (owner.getParent() == null) {
            return bill.getDynamicObjectCollection(prop.getName());
        }
        DynamicObject parentRow = row(owner.getName(), -1);
        return parentRow == null ? new DynamicObjectCollection(prop.getEntryType(), null)
            : parentRow.getDynamicObjectCollection(prop.getName());
    }

    private DynamicObject row(String entry, int row) {
        DynamicObjectCollection rows = rows(entry);
        int r = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        return r >= 0 && r < rows.size() ? rows.get(r) : null;
    }

    private DynamicObject target(String key, int row) {
        String entry = entryOfKey(key);
        return entry == null ? bill : row(entry, row);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject t = target(key, row);
        return t == null ? null : t.get(fieldOfKey(key));
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject t = target(key, row);
        if (t == null) {
            return;
        }
        FieldProp prop = propOf(key);
        String field = prop != null ? prop.getName() : fieldOfKey(key);
        Object newValue = convert(prop, value);
        Object old = t.get(field);
        t.set(field, newValue);
        if (same(old, t.get(field))) {
            return;
        }
        changed = true;
        String entry = entryOfKey(key);
        int index = entry == null ? -1 : indexOf(rows(entry), t);
        follow(t, field, index);
        if (init == 0) {
            PropertyChangedArgs args = new PropertyChangedArgs(prop != null ? prop : new FieldProp(field, "object"),
                new ChangeData[] {new ChangeData(index, t, old, newValue)});
            for (AbstractFormPlugin p : view.getPlugins()) {
                p.propertyChanged(args);
            }
        }
    }

    // Sets the fields that the metadata links to this one (FieldProp.getFollows), before its
    // change is told: a property of a reference, or a quantity converted into another unit.
    private void follow(DynamicObject t, String field, int index) {
        for (FieldProp p : t.getDataEntityType().getProperties()) {
            if (p.getFollows() == null || !p.getFollows().split("\\.")[0].equalsIgnoreCase(field)) {
                continue;
            }
            Object value = t.get(p.getFollows());
            String[] c = p.getConvert();
            if (c != null) {
                Object from = Store.key(t.get(c[0]));
                Object to = Store.key(t.get(c[1]));
                Object material = Store.key(t.get(c[2]));
                value = from == null || to == null ? value : UnitConvertHelper.calculateNewQty((BigDecimal) value,
                    (Long) to, (Long) from, (Long) material, new StringBuilder());
            }
            setValue(p.getName(), value, index);
        }
    }

    private static int indexOf(DynamicObjectCollection rows, DynamicObject row) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) == row) {
                return i;
            }
        }
        return -1;
    }

    // A reference takes the object, its id (number or numeric text) or null; numbers take the
    // field's type.
    private static Object convert(FieldProp prop, Object v) {
        if (prop == null || v == null) {
            return v;
        }
        if (prop.isReference()) {
            if (v instanceof DynamicObject) {
                return v;
            }
            Object id = Store.key(v);
            if ("".equals(id) || Long.valueOf(0L).equals(id)) {
                return null;
            }
            return Store.load(prop.getType(), id);
        }
        boolean number = v instanceof Number || (v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?"));
        switch (prop.getType()) {
            case "decimal":
                return number ? new BigDecimal(v.toString().trim()) : v;
            case "integer":
                return number ? Integer.valueOf(new BigDecimal(v.toString().trim()).intValue()) : v;
            case "long":
                return number ? Long.valueOf(new BigDecimal(v.toString().trim()).longValue()) : v;
            default:
                return v;
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(Store.key(((DynamicObject) a).getPkValue()), Store.key(((DynamicObject) b).getPkValue()));
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    @Override
    public void setItemValueByNumber(String key, String number) {
        FieldProp prop = propOf(key);
        for (DynamicObject o : Store.loadAll(prop.getType())) {
            if (Objects.equals(number, o.getString("number"))) {
                setValue(key, o);
                return;
            }
        }
        setValue(key, null);
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init = Math.max(0, init - 1);
    }

    @Override
    public int getEntryRowCount(String entry) {
        return rows(entry).size();
    }

    // the row last made current, else the first row (-1 without rows)
    @Override
    public int getEntryCurrentRowIndex(String entry) {
        int n = rows(entry).size();
        Integer c = current.get(entry.toLowerCase());
        if (c == null) {
            return n > 0 ? 0 : -1;
        }
        // A stored index past the end gives the last row, and an entry with no rows gives -1. The
        // index set from the host side is not range-checked here, so a negative value stored there
        // comes back unchanged.
        return Math.min(c, n - 1);
    }

    // Host side: the user moved to that row.
    public void setEntryCurrentRowIndex(String entry, int row) {
        current.put(entry.toLowerCase(), row);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        DynamicObjectCollection rows = rows(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return rows(entry);
    }

    @Override
    public int createNewEntryRow(String entry) {
        return addRow(entry, rows(entry).size(), null);
    }

    // A tree entry gets a child of the row after the row's existing children (so earlier rows
    // keep their indexes); any other entry a row at that index.
    @Override
    public int insertEntryRow(String entry, int row) {
        DynamicObjectCollection rows = rows(entry);
        if (rows.getRowType().isTree() && row >= 0 && row < rows.size()) {
            Set<Object> subtree = new HashSet<>();
            subtree.add(Store.key(rows.get(row).getPkValue()));
            int at = row + 1;
            while (at < rows.size() && subtree.contains(Store.key(rows.get(at).get("pid")))) {
                subtree.add(Store.key(rows.get(at++).getPkValue()));
            }
            return addRow(entry, at, rows.get(row).getPkValue());
        }
        return addRow(entry, row >= 0 && row <= rows.size() ? row : rows.size(), null);
    }

    private int addRow(String entry, int at, Object pid) {
        DynamicObjectCollection rows = rows(entry);
        DynamicObject r = new DynamicObject(rows.getRowType());
        r.setParent(rows.getParent());
        r.set("id", Store.newId());
        if (pid != null) {
            r.set("pid", pid);
        }
        rows.add(at, r);
        renumber(rows);
        changed = true;
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(getDataEntityType().findEntry(entry),
            new RowDataEntity[] {new RowDataEntity(at, r)});
        for (AbstractFormPlugin p : view.getPlugins()) {
            p.afterAddRow(args);
        }
        return at;
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    @Override
    public void deleteEntryRow(String entry, int row) {
        DynamicObjectCollection rows = rows(entry);
        if (row < 0 || row >= rows.size()) {
            return;
        }
        rows.remove(row);
        renumber(rows);
        changed = true;
        Integer c = current.get(entry.toLowerCase());
        if (c != null && c > row) {
            current.put(entry.toLowerCase(), c - 1);
        }
    }

    // Removes the entry rows that hold no data (every value empty but id, seq, pid).
    @Override
    public void clearNoDataRow() {
        clearNoDataRows(bill);
    }

    @Override
    public void forceClearNoDataRow() {
        clearNoDataRows(bill);
    }

    private void clearNoDataRows(DynamicObject obj) {
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                if (rows.removeIf(FormModel::noData)) {
                    renumber(rows);
                    changed = true;
                }
                for (DynamicObject r : rows) {
                    clearNoDataRows(r);
                }
            }
        }
    }

    private static boolean noData(DynamicObject row) {
        for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
            Object v = e.getValue();
            if ("id".equals(e.getKey()) || "seq".equals(e.getKey()) || "pid".equals(e.getKey()) || v == null) {
                continue;
            }
            boolean empty = v instanceof DynamicObjectCollection ? ((DynamicObjectCollection) v).isEmpty()
                : v instanceof BigDecimal ? ((BigDecimal) v).signum() == 0
                : v instanceof Number ? ((Number) v).doubleValue() == 0
                : v instanceof Boolean ? !(Boolean) v
                : v.toString().trim().isEmpty();
            if (!empty) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    // The rows are the model's own, so a change made on them is already in the model.
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        changed = true;
    }
}
