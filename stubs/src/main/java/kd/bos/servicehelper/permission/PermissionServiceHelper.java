// Stand-in for the host platform (kd.bos): permissions from saved "perm_grant" records (user,
// org, app, entity, permitem; a grant with an empty app holds for every app).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class PermissionServiceHelper {
    public static final String GRANT_ENTITY = "perm_grant";

    // 1 with a grant, else 0.
    public static int checkPermission(Long userId, Long orgId, String appId, String entity, String permItem) {
        return grants(userId, appId, entity, permItem, orgId).isEmpty() ? 0 : 1;
    }

    // The orgs granted, each once, in the order saved.
    public static List<Long> getAllPermissionOrgs(Long userId, String appId, String entity, String permItem) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject grant : grants(userId, appId, entity, permItem, null)) {
            Long org = grant.getLong("org");
            if (!orgs.contains(org)) {
                orgs.add(org);
            }
        }
        return orgs;
    }

    // Nothing is cached here.
    public static void clearAllCache() {
    }

    private static List<DynamicObject> grants(Long userId, String appId, String entity, String permItem, Long orgId) {
        QFilter f = new QFilter("user", "=", userId).and("entity", "=", entity).and("permitem", "=", permItem);
        if (orgId != null) {
            f.and("org", "=", orgId);
        }
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject grant : Store.loadAll(GRANT_ENTITY)) {
            String app = grant.getString("app");
            if (f.test(grant) && (app == null || app.isEmpty() || app.equals(appId))) {
                list.add(grant);
            }
        }
        return list;
    }
}
