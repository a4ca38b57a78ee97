package kd.mmc.prop.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

// Reads the operation (process plan entry) of a report summary row.
public class PropGetOpentryUtils {

    private PropGetOpentryUtils() {
    }

    // The id of the row's operation reference, else its oprentryid value, else null.
    public static Long getOprentryId(DynamicObject summaryRow) {
        DynamicObject oprentry = summaryRow.getDynamicObject("oprentry");
        if (oprentry != null && oprentry.getPkValue() != null) {
            return toId(oprentry.getPkValue());
        }
        if (summaryRow.containsProperty("oprentryid")) {
            return toId(summaryRow.get("oprentryid"));
        }
        return null;
    }

    private static Long toId(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            long id = ((Number) value).longValue();
            return id == 0L ? null : id;
        }
        if (value != null && value.toString().trim().matches("-?\\d+")) {
            long id = Long.parseLong(value.toString().trim());
            return id == 0L ? null : id;
        }
        return null;
    }
}
