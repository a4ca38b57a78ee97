// Stand-in for the host platform (kd.bos): loads from the in-memory store; every load gives
// copies of what was saved (whole objects: the select-field lists are not applied).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * The cache variants do just what the plain loads do, so nothing is cached. The filter forms test
 * each saved object with QFilter.testAll, and the single loads take the first match in save order.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return find(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return pk == null ? null : Store.load(entity, pk);
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        return first(find(entity, filters));
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return first(find(entity, filters));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectFields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectFields, QFilter[] filters) {
        return first(find(entity, filters));
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return first(find(entity, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        return loadFromCache(entity, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : find(entity, filters)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    private static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject obj : Store.loadAll(entity)) {
            if (QFilter.testAll(filters, obj, null, null)) {
                list.add(obj);
            }
        }
        return list;
    }

    private static DynamicObject first(List<DynamicObject> list) {
        return list.isEmpty() ? null : list.get(0);
    }
}
