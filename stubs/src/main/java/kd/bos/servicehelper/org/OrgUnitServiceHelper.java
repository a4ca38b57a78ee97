// Stand-in for the host platform (kd.bos): org relations from saved "bos_org_relation" records
// (fromorg, toorg, fromview, toview: view codes such as "10", "05"); the company of an org is
// the "company" field of its "bos_org" record.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class OrgUnitServiceHelper {
    public static final String RELATION_ENTITY = "bos_org_relation";

    // The orgs related to fromOrg as fromView -> toView (the last flag is not applied).
    public static List<Long> getAllToOrg(String fromView, String toView, Long fromOrg, boolean includeSelf) {
        return related(new QFilter("fromorg", "=", fromOrg).and("fromview", "=", fromView).and("toview", "=", toView),
            "toorg");
    }

    // The orgs of view fromView related to toOrg of view toView.
    public static List<Long> getFromOrgs(String fromView, Long toOrg, String toView) {
        return related(new QFilter("toorg", "=", toOrg).and("fromview", "=", fromView).and("toview", "=", toView),
            "fromorg");
    }

    // id, number and name of the org's company; empty when it has none.
    public static Map<String, Object> getCompanyByOrg(Long orgId, boolean onlyCompany, boolean includeSelf) {
        Map<String, Object> map = new HashMap<>();
        DynamicObject org = orgId == null ? null : Store.load("bos_org", orgId);
        DynamicObject company = org == null ? null : org.getDynamicObject("company");
        if (company != null) {
            map.put("id", company.getLong("id"));
            map.put("number", company.getString("number"));
            map.put("name", company.getString("name"));
        }
        return map;
    }

    private static List<Long> related(QFilter filter, String field) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject rel : Store.loadAll(RELATION_ENTITY)) {
            if (filter.test(rel) && !orgs.contains(rel.getLong(field))) {
                orgs.add(rel.getLong(field));
            }
        }
        return orgs;
    }
}
