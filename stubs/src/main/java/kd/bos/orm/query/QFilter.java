// Stand-in for the host platform (kd.bos): a filter condition (=, <>, in) joined by "and",
// tested on data objects in memory.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    private final String property;  // null for a constant condition
    private final String cp;
    private final Object value;     // the constant's result when property is null
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    // A constant condition such as "1 <> 1" (left, operator, right; separated by spaces).
    public static QFilter of(String expr) {
        String[] p = expr.trim().split("\\s+");
        return new QFilter(null, p[1], compare(p[0], p[1], p[2]));
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            ands.add(filter);
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    // Host side: does the object (a bill or base-data record) match? Conditions on one entry must
    // all hold on the same row of it (any row).
    public boolean test(DynamicObject obj) {
        return test(obj, null, null);
    }

    // Host side: the same, with the conditions on `entry` tested on the given row of it.
    public boolean test(DynamicObject obj, String entry, DynamicObject row) {
        Map<String, List<QFilter>> byEntry = new LinkedHashMap<>();
        for (QFilter leaf : leaves()) {
            if (leaf.property == null) {
                if (!Boolean.TRUE.equals(leaf.value)) {
                    return false;
                }
                continue;
            }
            String head = head(leaf.property);
            if (entry != null && head.equalsIgnoreCase(entry) && row != null) {
                if (!leaf.holds(row, rest(leaf.property))) {
                    return false;
                }
            } else if (leaf.property.indexOf('.') > 0 && isEntry(obj, head)) {
                byEntry.computeIfAbsent(head.toLowerCase(), k -> new ArrayList<>()).add(leaf);
            } else if (!leaf.holds(obj, leaf.property)) {
                return false;
            }
        }
        for (Map.Entry<String, List<QFilter>> e : byEntry.entrySet()) {
            boolean any = false;
            for (DynamicObject r : rowsOf(obj, e.getKey())) {
                boolean all = true;
                for (QFilter leaf : e.getValue()) {
                    all = all && leaf.holds(r, rest(leaf.property));
                }
                if (all) {
                    any = true;
                    break;
                }
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    // Host side: all filters hold (none given: true).
    public static boolean testAll(QFilter[] filters, DynamicObject obj, String entry, DynamicObject row) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(obj, entry, row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private List<QFilter> leaves() {
        List<QFilter> list = new ArrayList<>();
        list.add(this);
        for (QFilter f : ands) {
            list.addAll(f.leaves());
        }
        return list;
    }

    private boolean holds(DynamicObject obj, String path) {
        for (Object v : values(obj, path)) {
            if (compare(v, cp, value)) {
                return true;
            }
        }
        return false;
    }

    private static String head(String path) {
        int dot = path.indexOf('.');
        return dot > 0 ? path.substring(0, dot) : path;
    }

    private static String rest(String path) {
        int dot = path.indexOf('.');
        return dot > 0 ? path.substring(dot + 1) : "id";
    }

    // Host side: is `name` an entry of the object (at any depth)?
    public static boolean isEntry(DynamicObject obj, String name) {
        return obj.getValues().get(name.toLowerCase()) instanceof DynamicObjectCollection
            || obj.getDataEntityType().findEntry(name) != null;
    }

    // Host side: the rows of the entry of that name, at any depth of the object.
    public static List<DynamicObject> rowsOf(DynamicObject obj, String entry) {
        if (obj.getDataEntityType().getProperty(entry) != null
            || obj.getValues().get(entry.toLowerCase()) instanceof DynamicObjectCollection) {
            return obj.getDynamicObjectCollection(entry);
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (Object v : new ArrayList<>(obj.getValues().values())) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    rows.addAll(rowsOf(r, entry));
                }
            }
        }
        return rows;
    }

    // Host side: every value a dotted name reaches, through references and the rows of entries.
    public static List<Object> values(DynamicObject obj, String path) {
        if (obj == null) {
            return Collections.singletonList(null);
        }
        int dot = path.indexOf('.');
        if (dot < 0 || obj.getValues().containsKey(path.toLowerCase())) {
            return Collections.singletonList(obj.get(path));
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        List<Object> list = new ArrayList<>();
        if (isEntry(obj, head)) {
            for (DynamicObject r : rowsOf(obj, head)) {
                list.addAll(values(r, rest));
            }
            return list;
        }
        Object v = obj.get(head);
        return values(v instanceof DynamicObject ? (DynamicObject) v : null, rest);
    }

    // Compares a value read with a filter value: references by pk, numbers by value, "1"/"0" as
    // booleans, a missing value as the empty value of the other side.
    private static boolean compare(Object actual, String cp, Object expected) {
        if ("in".equals(cp)) {
            for (Object e : elements(expected)) {
                if (same(actual, e)) {
                    return true;
                }
            }
            return false;
        }
        boolean same = same(actual, expected);
        // Every operator but "=" and "in" is tested here as "not equal", so a filter with ">", "<"
        // or "like" matches any value that differs from the filter value, while the platform's
        // QFilter applies each operator's own meaning.
        return "=".equals(cp) ? same : !same;
    }

    private static Collection<?> elements(Object v) {
        if (v instanceof Collection) {
            return (Collection<?>) v;
        }
        List<Object> list = new ArrayList<>();
        if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                list.add(Array.get(v, i));
            }
        } else {
            list.add(v);
        }
        return list;
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        return v;
    }

    private static boolean same(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null && b == null) {
            return true;
        }
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            return other instanceof Boolean ? !(Boolean) other
                : other instanceof BigDecimal ? ((BigDecimal) other).signum() == 0
                : "".equals(other.toString().trim()) || "0".equals(other.toString().trim());
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        if ((a instanceof BigDecimal || b instanceof BigDecimal)
            && NUMBER.matcher(a.toString().trim()).matches() && NUMBER.matcher(b.toString().trim()).matches()) {
            return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim())) == 0;
        }
        return a.toString().equals(b.toString());
    }

    private static boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).signum() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }
}
