package kd.mmc.prop.common.mftorder.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

// Warehouses of an inventory org.
public class WarehouseHelper {

    private static final String WAREHOUSE = "bd_warehouse";

    private WarehouseHelper() {
    }

    // The ids of the warehouses the inventory org may use (the org's base-data view of
    // bd_warehouse); an empty array when there are none.
    public static Long[] getAllWarehouseIDs(long orgId) {
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter(WAREHOUSE, orgId);
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(WAREHOUSE, "id", filter.toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids.toArray(new Long[0]);
    }
}
