// Replacement for the manufacturing-data module (kd.bd.mpdm): an operation's quantities in base units.
package kd.bd.mpdm.business.manuftech;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.servicehelper.UnitConvertHelper;

public class OprUnitHelper {

    // The quantity held in the operation's unit (key oprunit) converted into the plan's base unit
    // (baseunit) for its material (material); no operation data leaves it as it is.
    public static BigDecimal getBaseQty(Map<String, Object> operation, BigDecimal qty) {
        if (operation == null) {
            return qty;
        }
        return UnitConvertHelper.calculateNewQty(qty, (Long) operation.get("baseunit"), (Long) operation.get("oprunit"),
            (Long) operation.get("material"), new StringBuilder());
    }
}
