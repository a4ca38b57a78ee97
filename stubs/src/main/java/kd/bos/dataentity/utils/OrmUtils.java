// Stand-in for the host platform (kd.bos): copies of data objects.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.IDataEntityBase;

public class OrmUtils {

    // A deep copy (entry rows copied, references shared); clearPk drops the ids of the copy and
    // its rows. onlyDbProperty is not applied (every property is kept).
    public static Object clone(IDataEntityBase obj, boolean onlyDbProperty, boolean clearPk) {
        DynamicObject copy = ((DynamicObject) obj).copy(false);
        if (clearPk) {
            clearIds(copy);
        }
        return copy;
    }

    private static void clearIds(DynamicObject obj) {
        obj.getValues().remove("id");
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    clearIds(row);
                }
            }
        }
    }
}
