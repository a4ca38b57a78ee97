// Stand-in for the host platform (kd.bos): the in-memory store behind the data services. Saved
// objects are kept as copies (references by id); every load hands out a fresh copy.
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final Map<String, Map<Object, DynamicObject>> DATA = new HashMap<>();
    private static long nextId = 100000L;

    private Store() {
    }

    public static long newId() {
        return ++nextId;
    }

    public static void clear() {
        DATA.clear();
    }

    // Numbers (and numeric text) as Long, anything else as it is.
    public static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).matches("-?\\d+")) {
            return Long.valueOf((String) pk);
        }
        return pk;
    }

    private static boolean hasId(DynamicObject obj) {
        Object id = obj.getValues().get("id");
        return id != null && !Long.valueOf(0L).equals(key(id)) && !"".equals(id);
    }

    // Gives the object and its new rows an id, and keeps a copy.
    public static DynamicObject save(DynamicObject obj) {
        giveIds(obj);
        obj.getDataEntityState().setFromDatabase(true);
        DATA.computeIfAbsent(obj.getDataEntityType().getName().toLowerCase(), k -> new LinkedHashMap<>())
            .put(key(obj.getPkValue()), obj.copy(true));
        return obj;
    }

    private static void giveIds(DynamicObject obj) {
        if (!hasId(obj)) {
            obj.set("id", newId());
        }
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    giveIds(row);
                    if (row.getValues().get("seq") == null) {
                        row.set("seq", seq);
                    }
                    seq++;
                }
            }
        }
    }

    public static void delete(String entity, Object pk) {
        Map<Object, DynamicObject> map = DATA.get(entity.toLowerCase());
        if (map != null) {
            map.remove(key(pk));
        }
    }

    // A copy of the saved object, or null. "entity.entry" finds an entry row of any saved bill
    // (the row of a copy of its bill).
    public static DynamicObject load(String entity, Object pk) {
        int dot = entity.indexOf('.');
        if (dot > 0) {
            Object k = key(pk);
            String entry = entity.substring(dot + 1);
            for (DynamicObject bill : loadAll(entity.substring(0, dot))) {
                for (DynamicObject row : QFilter.rowsOf(bill, entry)) {
                    if (k.equals(key(row.getPkValue()))) {
                        return row;
                    }
                }
            }
            return null;
        }
        Map<Object, DynamicObject> map = DATA.get(entity.toLowerCase());
        DynamicObject saved = map == null ? null : map.get(key(pk));
        return saved == null ? null : fresh(saved);
    }

    // Copies of every saved object of the entity, in the order saved.
    public static List<DynamicObject> loadAll(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        Map<Object, DynamicObject> map = DATA.get(entity.toLowerCase());
        if (map != null) {
            for (DynamicObject saved : map.values()) {
                list.add(fresh(saved));
            }
        }
        return list;
    }

    private static DynamicObject fresh(DynamicObject saved) {
        DynamicObject c = saved.copy(false);
        c.getDataEntityState().setFromDatabase(true);
        return c;
    }

    // A reference kept in the store: read again from the store when first used, else the
    // object as it was saved.
    public static final class Ref {
        private final String entity;
        private final Object pk;
        private final DynamicObject saved;

        private Ref(String entity, Object pk, DynamicObject saved) {
            this.entity = entity;
            this.pk = pk;
            this.saved = saved;
        }

        public static Object of(DynamicObject obj) {
            return new Ref(obj.getDataEntityType().getFullName(), obj.getPkValue(), obj.copy(true));
        }

        public DynamicObject resolve() {
            DynamicObject obj = pk == null ? null : load(entity, pk);
            return obj != null ? obj : saved.copy(false);
        }
    }
}
