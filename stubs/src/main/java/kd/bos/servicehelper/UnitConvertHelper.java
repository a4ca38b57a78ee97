// Stand-in for the host platform (kd.bos): unit conversion by the rates saved as
// "bd_measureunitconv" records (material, srcunit, desunit, numerator, denominator:
// 1 srcunit = numerator / denominator desunit; a record without material is general).
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class UnitConvertHelper {
    public static final String CONV_ENTITY = "bd_measureunitconv";
    public static final String UNIT_ENTITY = "bd_measureunits";

    // Converts qty held in unit fromUnitId into unit unitId (material-specific rate before the
    // general one) and rounds to the precision of unitId (fields precision, roundmode = a
    // RoundingMode name, HALF_UP if empty). A missing rate is told in msg and gives 0.
    public static BigDecimal calculateNewQty(BigDecimal qty, Long unitId, Long fromUnitId, Long materialId,
        StringBuilder msg) {
        if (qty == null) {
            qty = BigDecimal.ZERO;
        }
        if (Objects.equals(Store.key(unitId), Store.key(fromUnitId))) {
            return qty;
        }
        if (unitId != null && fromUnitId != null) {
            List<DynamicObject> recs = Store.loadAll(CONV_ENTITY);
            Object[] materials = materialId == null ? new Object[] {0L} : new Object[] {materialId, 0L};
            for (Object material : materials) {
                for (boolean reverse : new boolean[] {false, true}) {
                    QFilter f = new QFilter("material", "=", material)
                        .and("srcunit", "=", reverse ? unitId : fromUnitId)
                        .and("desunit", "=", reverse ? fromUnitId : unitId);
                    for (DynamicObject rec : recs) {
                        BigDecimal num = rec.getBigDecimal("numerator");
                        BigDecimal den = rec.getBigDecimal("denominator");
                        if (f.test(rec) && num.signum() != 0 && den.signum() != 0) {
                            BigDecimal result = reverse ? qty.multiply(den).divide(num, 10, RoundingMode.HALF_UP)
                                : qty.multiply(num).divide(den, 10, RoundingMode.HALF_UP);
                            return round(result, rec.get(reverse ? "srcunit" : "desunit"), unitId);
                        }
                    }
                }
            }
        }
        if (msg != null) {
            msg.append(String.format("No conversion rate from unit %s to unit %s (material %s).", fromUnitId,
                unitId, materialId));
        }
        return BigDecimal.ZERO;
    }

    private static BigDecimal round(BigDecimal qty, Object unit, Long unitId) {
        DynamicObject u = unit instanceof DynamicObject ? (DynamicObject) unit : Store.load(UNIT_ENTITY, unitId);
        if (u == null || u.get("precision") == null) {
            BigDecimal plain = qty.stripTrailingZeros();
            return plain.scale() < 0 ? plain.setScale(0) : plain;
        }
        String mode = u.getString("roundmode");
        RoundingMode rm = mode == null || mode.trim().isEmpty() ? RoundingMode.HALF_UP
            : RoundingMode.valueOf(mode.trim().toUpperCase());
        return qty.setScale(u.getInt("precision"), rm);
    }
}
