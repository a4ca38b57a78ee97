// Replacement for the manufacturing-data module (kd.bd.mpdm): quantity conversion between a bill's units.
package kd.bd.mpdm.common.mftorder.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.servicehelper.UnitConvertHelper;

public class BillUnitAndQtytHelper {

    // The quantity held in fromUnit, converted into toUnit with the material's conversion rates.
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject fromUnit, BigDecimal qty,
        DynamicObject toUnit) {
        return UnitConvertHelper.calculateNewQty(qty, (Long) Store.key(toUnit), (Long) Store.key(fromUnit),
            (Long) Store.key(material), new StringBuilder());
    }
}
