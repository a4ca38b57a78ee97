// Replacement for the manufacturing-data module (kd.bd.mpdm): completion checks of process plan operations.
package kd.bd.mpdm.common.manuftech.utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class ManuftechStatusChangeUtils {

    // Whether the operation's qualified and received totals cover its floor quantity less the junk
    // quantity lost before it.
    public static boolean checkComplete(DynamicObject oprEntry, BigDecimal junkBefore) {
        BigDecimal done = oprEntry.getBigDecimal("oprtotalqualifiedqty").add(oprEntry.getBigDecimal("oprtotalreceiveqty"));
        BigDecimal need = oprEntry.getBigDecimal("floorqty").subtract(junkBefore == null ? BigDecimal.ZERO : junkBefore);
        return done.compareTo(need) >= 0;
    }

    // For each given operation entry: the junk totals (oprtotaljunkqty) of the operations before it
    // in its plan's oprentryentity.
    public static Map<Long, BigDecimal> getJunkQtyBeforeEntry(Set<Long> oprEntryIds, DynamicObject[] plans) {
        Map<Long, BigDecimal> result = new HashMap<>();
        for (DynamicObject plan : plans) {
            BigDecimal before = BigDecimal.ZERO;
            for (DynamicObject row : plan.getDynamicObjectCollection("oprentryentity")) {
                long id = row.getLong("id");
                if (oprEntryIds.contains(id)) {
                    result.put(id, before);
                }
                before = before.add(row.getBigDecimal("oprtotaljunkqty"));
            }
        }
        return result;
    }
}
