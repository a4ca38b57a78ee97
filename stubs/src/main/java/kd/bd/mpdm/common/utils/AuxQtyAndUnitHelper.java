// Replacement for the manufacturing-data module (kd.bd.mpdm): a row's auxiliary quantity.
package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.servicehelper.UnitConvertHelper;

public class AuxQtyAndUnitHelper {

    // Sets the row's auxiliary quantity to its base quantity (held in the row's base unit) converted
    // into the auxiliary unit; a row without an auxiliary unit is left as it is.
    public static void changeUntAndQty(DynamicObject row, DynamicObject material, DynamicObject auxUnit,
        String baseQtyKey, String baseUnitKey, String auxQtyKey) {
        if (auxUnit == null) {
            return;
        }
        row.set(auxQtyKey, UnitConvertHelper.calculateNewQty(row.getBigDecimal(baseQtyKey), (Long) Store.key(auxUnit),
            (Long) Store.key(row.getDynamicObject(baseUnitKey)), (Long) Store.key(material), new StringBuilder()));
    }
}
