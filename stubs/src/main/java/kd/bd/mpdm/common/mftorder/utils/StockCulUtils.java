// Replacement for the manufacturing-data module (kd.bd.mpdm): checks on entered stock values.
package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;

public class StockCulUtils {

    // Whether the value (a number or its text) is a whole number.
    public static boolean isInteger(Object value) {
        if (value == null) {
            return false;
        }
        try {
            BigDecimal d = new BigDecimal(value.toString().trim());
            return d.signum() == 0 || d.stripTrailingZeros().scale() <= 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
