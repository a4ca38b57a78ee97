// Replacement for the manufacturing-data module (kd.bd.mpdm): quality orgs of a production org.
package kd.bd.mpdm.business.mftorder;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrderQualityOrgService {

    // The orgs in the production org's range for that function (saved org relations from the org with
    // toview = function) that are quality orgs (their bos_org flag named by view, e.g. fisqc, is set).
    public static List<Long> queryFisqcRangeList(Long orgId, String view, String function) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject rel : Store.loadAll(OrgUnitServiceHelper.RELATION_ENTITY)) {
            DynamicObject to = Store.load("bos_org", rel.get("toorg"));
            if (orgId.equals(Store.key(rel.get("fromorg"))) && function.equals(rel.getString("toview"))
                && to != null && to.getBoolean(view) && !orgs.contains(to.getLong("id"))) {
                orgs.add(to.getLong("id"));
            }
        }
        return orgs;
    }
}
