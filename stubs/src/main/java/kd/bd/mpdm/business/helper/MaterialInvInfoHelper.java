// Replacement for the manufacturing-data module (kd.bd.mpdm): material inventory info look-up.
package kd.bd.mpdm.business.helper;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class MaterialInvInfoHelper {

    // The inventory info (bd_materialinventoryinfo) of the material master created by that org, or null.
    public static DynamicObject getMaterialInvInfo(DynamicObject org, DynamicObject material) {
        if (org == null || material == null) {
            return null;
        }
        for (DynamicObject info : Store.loadAll("bd_materialinventoryinfo")) {
            if (Objects.equals(Store.key(info.get("masterid")), Store.key(material))
                && Objects.equals(Store.key(info.get("createorg")), Store.key(org))) {
                return info;
            }
        }
        return null;
    }
}
