// Replacement for the manufacturing-data module (kd.bd.mpdm): typed reads of a form model's values.
package kd.bd.mpdm.common.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class DynamicObjDataUtil {

    // The field's value when it is a data object, else null.
    public static DynamicObject getDataModelDynamicObjectData(IDataModel model, String field) {
        Object v = model.getValue(field);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public static DynamicObject getDataModelDynamicObjectData(IDataModel model, String field, int row) {
        Object v = model.getValue(field, row);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    // The row's value as a decimal, 0 when empty.
    public static BigDecimal getDataModelBigDecimalData(IDataModel model, String field, int row) {
        Object v = model.getValue(field, row);
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v == null || v.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(v.toString().trim());
    }
}
