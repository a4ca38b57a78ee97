// Replacement for the manufacturing-data module (kd.bd.mpdm): material production info by org.
package kd.bd.mpdm.common.mftorder.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class CreateStockUtils {

    // For each org of orgMasters: its production info records (bd_materialmftinfo created by the org)
    // of the given material masters, put into result as org id -> (master id -> record).
    public static void getMaterialMftInfoByMaster(Long orgId, Map<Long, Object> result,
        Map<Long, Set<Long>> orgMasters, Set<Long> supplyOrgs) {
        List<DynamicObject> infos = Store.loadAll("bd_materialmftinfo");
        for (Map.Entry<Long, Set<Long>> e : orgMasters.entrySet()) {
            Map<Long, DynamicObject> byMaster = new HashMap<>();
            for (DynamicObject info : infos) {
                Object master = Store.key(info.get("masterid"));
                if (e.getKey().equals(Store.key(info.get("createorg")))
                    && master instanceof Long && e.getValue().contains(master)) {
                    byMaster.put((Long) master, info);
                }
            }
            result.put(e.getKey(), byMaster);
        }
    }
}
