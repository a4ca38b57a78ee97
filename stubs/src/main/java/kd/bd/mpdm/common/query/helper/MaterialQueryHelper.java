// Replacement for the manufacturing-data module (kd.bd.mpdm): material master look-up.
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class MaterialQueryHelper {

    // The saved material master (bd_material) of that pk, or null.
    public static DynamicObject getDataCacheByID(Object pk) {
        return Store.load("bd_material", pk);
    }
}
