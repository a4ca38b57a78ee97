// Replacement for the manufacturing-data module (kd.bd.mpdm): unit rounding and stock owners.
package kd.bd.mpdm.common.mftorder.utils;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class MPDMMftGenStocksUtils {

    // The unit's precision (bd_measureunits precision; 0 without a unit).
    public static int getPrecision(DynamicObject unit) {
        return unit == null ? 0 : unit.getInt("precision");
    }

    // The unit's rounding (roundmode, a RoundingMode name; HALF_UP when empty).
    public static RoundingMode getRoundType(DynamicObject unit) {
        String mode = unit == null ? null : unit.getString("roundmode");
        return mode == null || mode.trim().isEmpty() ? RoundingMode.HALF_UP : RoundingMode.valueOf(mode.trim().toUpperCase());
    }

    // The orgs that own stock for the inventory org: the accounting orgs (view "10") related to it as
    // an inventory org (view "05") by the saved org relations.
    public static List<Object> getOwners(Long orgId) {
        return new ArrayList<Object>(OrgUnitServiceHelper.getFromOrgs("10", orgId, "05"));
    }
}
