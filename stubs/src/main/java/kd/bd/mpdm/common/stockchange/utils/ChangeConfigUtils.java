// Replacement for the manufacturing-data module (kd.bd.mpdm): the saved change configuration.
package kd.bd.mpdm.common.stockchange.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class ChangeConfigUtils {

    // The entry fields that the change type may edit on that form: the fieldkey of every fieldentry
    // row of the change configurations (mpdm_changeconfig) saved for the form id and change type.
    public static String[] getEntryFields(String entity, String changeType) {
        Set<String> fields = new LinkedHashSet<>();
        for (DynamicObject config : Store.loadAll("mpdm_changeconfig")) {
            if (entity.equals(config.getString("formid")) && changeType.equals(config.getString("changetype"))) {
                for (DynamicObject row : config.getDynamicObjectCollection("fieldentry")) {
                    fields.add(row.getString("fieldkey"));
                }
            }
        }
        return fields.toArray(new String[0]);
    }
}
