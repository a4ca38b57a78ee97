// Replacement for the manufacturing-data module (kd.bd.mpdm): production departments of an org.
package kd.bd.mpdm.business.productdept;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class ProductDeptQueryHelper {

    // The ids of the org's production departments: saved bos_org records whose parent is the org and
    // whose isproductdept is set.
    public static Set<Long> getProductDeptIds(Long orgId) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject dept : Store.loadAll("bos_org")) {
            if (orgId.equals(Store.key(dept.get("parent"))) && dept.getBoolean("isproductdept")) {
                ids.add(dept.getLong("id"));
            }
        }
        return ids;
    }
}
