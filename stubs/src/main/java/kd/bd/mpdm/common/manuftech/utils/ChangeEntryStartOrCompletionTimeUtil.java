// Replacement for the manufacturing-data module (kd.bd.mpdm): actual start and finish times of a process
// plan operation row (prop_manftech oprentryentity: actualbegintime, actualfinishtime).
package kd.bd.mpdm.common.manuftech.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeEntryStartOrCompletionTimeUtil {

    // Sets the actual start when the row has none.
    public static void changeEntryStartOrCompletionTimeToStart(DynamicObject oprEntry, Date start) {
        if (oprEntry.getDate("actualbegintime") == null) {
            oprEntry.set("actualbegintime", start);
        }
    }

    // Sets the actual start (when the row has none) and the actual finish.
    public static void changeEntryStartOrCompletionTimeToFinish(DynamicObject oprEntry, Date start, Date finish) {
        changeEntryStartOrCompletionTimeToStart(oprEntry, start);
        oprEntry.set("actualfinishtime", finish);
    }
}
