// Replacement for the manufacturing-data module (kd.bd.mpdm): entity metadata reads.
package kd.bd.mpdm.common.mftorder.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public class MetaDataHelper {

    // The names of the entry's own properties (its sub-entries left out); none for an unknown entry.
    public static String[] getAllPropertyName4Entry(IDataEntityType type, String entry) {
        EntryProp prop = ((MainEntityType) type).findEntry(entry);
        List<String> names = new ArrayList<>();
        if (prop != null) {
            for (FieldProp field : prop.getEntryType().getProperties()) {
                if (!(field instanceof EntryProp)) {
                    names.add(field.getName());
                }
            }
        }
        return names.toArray(new String[0]);
    }
}
