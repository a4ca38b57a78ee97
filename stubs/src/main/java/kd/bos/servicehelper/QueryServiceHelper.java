// Stand-in for the host platform (kd.bos): queries on the in-memory store giving flat rows keyed
// by the selected names as written; a name crossing an entry gives one row per entry row.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.host.RowDataSet;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * query copies each flat row from rows() into an object of a new grown type named after the
 * entity, so its keys are the lower-cased select names. The entry that splits a bill into rows is
 * the first selected name whose prefix is an entry of that bill, and then the filters are tested
 * once per entry row. queryDataSet ignores algoKey.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        MainEntityType rowType = new MainEntityType(entity, null, false);
        rowType.setGrown(true);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Map<String, Object> row : rows(entity, selectFields, filters)) {
            DynamicObject obj = new DynamicObject(rowType);
            for (Map.Entry<String, Object> e : row.entrySet()) {
                obj.set(e.getKey(), e.getValue());
            }
            result.add(obj);
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    // The order-by text is not applied: rows come in the order saved.
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
        String orderBy) {
        return new RowDataSet(rows(entity, selectFields, filters));
    }

    public static boolean exists(String entity, Object pk) {
        return pk != null && Store.load(entity, pk) != null;
    }

    // Host side: the flat rows (lower-case selected names -> values; a reference gives its id).
    public static List<Map<String, Object>> rows(String entity, String selectFields, QFilter[] filters) {
        List<String> names = new ArrayList<>();
        for (String name : selectFields.split(",")) {
            if (!name.trim().isEmpty()) {
                names.add(name.trim());
            }
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (DynamicObject bill : Store.loadAll(entity)) {
            String entry = null;
            for (String name : names) {
                int dot = name.indexOf('.');
                if (dot > 0 && QFilter.isEntry(bill, name.substring(0, dot))) {
                    entry = name.substring(0, dot);
                    break;
                }
            }
            if (entry == null) {
                if (QFilter.testAll(filters, bill, null, null)) {
                    out.add(row(bill, names, null, null));
                }
                continue;
            }
            List<DynamicObject> entryRows = QFilter.rowsOf(bill, entry);
            if (entryRows.isEmpty() && QFilter.testAll(filters, bill, null, null)) {
                // a bill without rows still gives one row (entry values null), as a left join
                out.add(row(bill, names, entry, null));
            }
            for (DynamicObject r : entryRows) {
                if (QFilter.testAll(filters, bill, entry, r)) {
                    out.add(row(bill, names, entry, r));
                }
            }
        }
        return out;
    }

    private static Map<String, Object> row(DynamicObject bill, List<String> names, String entry, DynamicObject r) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (String name : names) {
            List<Object> values = entry != null && name.toLowerCase().startsWith(entry.toLowerCase() + ".")
                ? QFilter.values(r, name.substring(entry.length() + 1)) : QFilter.values(bill, name);
            Object v = values.isEmpty() ? null : values.get(0);
            row.put(name.toLowerCase(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        return row;
    }
}
