package kd.mmc.prop.common.mftorder.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

// Reads of the process plan (prop_manftech) shared by the report bill and its write-back.
public class QueryOrderUtil {

    public static final String MANFTECH = "prop_manftech";

    // Keys of the operation data given by getManftechByEntryId (ids of the records).
    public static final String OPR_UNIT = "oprunit";
    public static final String BASE_UNIT = "baseunit";
    public static final String MATERIAL = "material";

    private QueryOrderUtil() {
    }

    // The select list of the process plan fields that the write-back and its helpers read.
    public static String selectProperties(String entity) {
        return "id,oprentryentity.id,oprentryentity.oprstatus,oprentryentity.floorqty,"
            + "oprentryentity.oprtotalqualifiedqty,oprentryentity.oprtotalreceiveqty,oprentryentity.oprtotaljunkqty,"
            + "oprentryentity.actualbegintime,oprentryentity.actualfinishtime";
    }

    // For each operation entry id: its operation unit, the plan's base unit and material, the
    // data needed to turn the operation's quantities into base quantities.
    public static Map<Long, Map<String, Object>> getManftechByEntryId(Set<Long> oprEntryIds) {
        Map<Long, Map<String, Object>> result = new HashMap<>();
        QFilter filter = new QFilter("oprentryentity.id", "in", oprEntryIds);
        String select = "oprentryentity.id,oprentryentity." + OPR_UNIT + "," + BASE_UNIT + "," + MATERIAL;
        for (DynamicObject row : QueryServiceHelper.query(MANFTECH, select, filter.toArray())) {
            Map<String, Object> data = new HashMap<>();
            data.put(OPR_UNIT, idOf(row.get("oprentryentity." + OPR_UNIT)));
            data.put(BASE_UNIT, idOf(row.get(BASE_UNIT)));
            data.put(MATERIAL, idOf(row.get(MATERIAL)));
            result.put(row.getLong("oprentryentity.id"), data);
        }
        return result;
    }

    private static Long idOf(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value != null && value.toString().matches("-?\\d+")) {
            return Long.valueOf(value.toString());
        }
        return null;
    }
}
