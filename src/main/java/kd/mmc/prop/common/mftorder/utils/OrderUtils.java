package kd.mmc.prop.common.mftorder.utils;

import kd.bos.dataentity.entity.DynamicObject;

// Helpers on the tree entry of production orders and their change bills.
public class OrderUtils {

    private static final String TREE_ENTRY = "treeentryentity";
    private static final String MAIN_PRODUCT = "C";

    private OrderUtils() {
    }

    // Each row that is not a main product gets as pid the id of the nearest main-product row
    // above it (0 when there is none); main rows get pid 0.
    public static void updatePID(DynamicObject bill) {
        long mainId = 0L;
        for (DynamicObject row : bill.getDynamicObjectCollection(TREE_ENTRY)) {
            if (MAIN_PRODUCT.equals(row.getString("producttype"))) {
                row.set("pid", 0L);
                mainId = row.getLong("id");
            } else {
                row.set("pid", mainId);
            }
        }
    }
}
