// Stand-in for the host platform (kd.bos): a data object whose values are kept by property name
// (case-insensitive); dotted names read through references.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.host.Store;

public class DynamicObject implements IDataEntityBase {
    private final MainEntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();
    private Object parent;

    public DynamicObject(MainEntityType type) {
        this.type = type;
        for (EntryProp entry : type.getEntries()) {
            values.put(entry.getName().toLowerCase(), new DynamicObjectCollection(entry.getEntryType(), this));
        }
    }

    public DynamicObject(String entity) {
        this(MainEntityType.of(entity));
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return get("id");
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(name.toLowerCase());
    }

    // The raw values (lower-case keys), for the host's own use.
    public Map<String, Object> getValues() {
        return values;
    }

    /**
     * In this stub a name the entity type does not know reads as null instead of failing as it
     * does on the platform, where get rejects a property its type lacks; a dotted name is read one
     * segment at a time through the referenced object.
     */
    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0 && !values.containsKey(name.toLowerCase())) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            return null;
        }
        String key = name.toLowerCase();
        Object v = values.get(key);
        if (v instanceof Store.Ref) {
            v = ((Store.Ref) v).resolve();
            values.put(key, v);
        }
        FieldProp prop = type.getProperty(key);
        if (v == null && prop != null) {
            if (prop instanceof EntryProp) {
                return getDynamicObjectCollection(name);
            }
            return prop.defaultValue();
        }
        if (prop != null && prop.isReference() && v != null && !(v instanceof DynamicObject)) {
            // a reference kept by its id reads as the saved object
            v = Store.load(prop.getType(), v);
            values.put(key, v);
        }
        return v;
    }

    public void set(String name, Object value) {
        String key = name.toLowerCase();
        // In this stub an unknown name is added as a new field when the type is grown, with its
        // field type taken from the value; the platform does not add properties on set and rejects
        // a name its type lacks.
        if (type.getProperty(key) == null && type.isGrown()) {
            type.addProperty(new FieldProp(name, typeOf(value)));
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            rows.setParent(this);
        }
        values.put(key, value);
    }

    private static String typeOf(Object value) {
        if (value instanceof BigDecimal || value instanceof Double || value instanceof Float) {
            return "decimal";
        }
        if (value instanceof Integer) {
            return "integer";
        }
        if (value instanceof Long) {
            return "long";
        }
        if (value instanceof Boolean) {
            return "boolean";
        }
        if (value instanceof Date) {
            return "date";
        }
        if (value instanceof String) {
            return "text";
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getDataEntityType().getFullName();
        }
        return "object";
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    static long toLong(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v != null && !v.toString().trim().isEmpty()) {
            return new BigDecimal(v.toString().trim()).longValue();
        }
        return 0L;
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number || (v instanceof String && !((String) v).trim().isEmpty())) {
            return new BigDecimal(v.toString().trim());
        }
        return BigDecimal.ZERO;
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v instanceof Date ? (Date) v : null;
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    /**
     * In this stub an unknown entry name gives a new empty entry, which is also added to the type
     * as a grown entry; the platform instead rejects a name its type lacks.
     */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        String key = name.toLowerCase();
        Object v = values.get(key);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        FieldProp prop = type.getProperty(key);
        MainEntityType rowType;
        if (prop instanceof EntryProp) {
            rowType = ((EntryProp) prop).getEntryType();
        } else {
            rowType = new MainEntityType(name, type, false);
            rowType.setGrown(true);
            type.addProperty(new EntryProp(name, rowType));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, this);
        values.put(key, rows);
        return rows;
    }

    // A deep copy: own values and entry rows are copied, referenced objects are shared
    // (or, for the store, kept by reference).
    public DynamicObject copy(boolean forStore) {
        DynamicObject c = new DynamicObject(type);
        c.parent = parent;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection rows = new DynamicObjectCollection(src.getRowType(), c);
                for (DynamicObject row : src) {
                    DynamicObject r = row.copy(forStore);
                    r.parent = c;
                    rows.add(r);
                }
                v = rows;
            } else if (forStore && v instanceof DynamicObject) {
                v = Store.Ref.of((DynamicObject) v);
            }
            c.values.put(e.getKey(), v);
        }
        return c;
    }
}
