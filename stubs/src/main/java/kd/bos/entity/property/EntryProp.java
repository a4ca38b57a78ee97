// Stand-in for the host platform (kd.bos): an entry (row collection) of an entity type.
package kd.bos.entity.property;

import kd.bos.entity.MainEntityType;

public class EntryProp extends FieldProp {
    private final MainEntityType entryType;

    public EntryProp(String name, MainEntityType entryType) {
        super(name, "entry");
        this.entryType = entryType;
    }

    public MainEntityType getEntryType() {
        return entryType;
    }
}
