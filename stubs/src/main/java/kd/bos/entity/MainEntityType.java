// Stand-in for the host platform (kd.bos): an entity type, from the form metadata or grown from
// the values set on objects of an entity that has no metadata.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.host.FormMeta;

public class MainEntityType implements IDataEntityType {
    private static final Map<String, MainEntityType> GROWN = new HashMap<>();

    private final String name;
    private final MainEntityType parent;
    private final boolean tree;
    private boolean grown;
    private final Map<String, FieldProp> props = new LinkedHashMap<>();

    public MainEntityType(String name, MainEntityType parent, boolean tree) {
        this.name = name;
        this.parent = parent;
        this.tree = tree;
        addProperty(new FieldProp("id", "long"));
        if (parent != null) {
            addProperty(new FieldProp("seq", "integer"));
            if (tree) {
                addProperty(new FieldProp("pid", "long"));
            }
        }
    }

    // The type of an entity: its form metadata, else one grown from the values set.
    public static MainEntityType of(String entity) {
        FormMeta meta = FormMeta.get(entity);
        if (meta != null) {
            return meta.getEntityType();
        }
        return GROWN.computeIfAbsent(entity.toLowerCase(), k -> {
            MainEntityType type = new BillEntityType(entity);
            type.grown = true;
            return type;
        });
    }

    @Override
    public String getName() {
        return name;
    }

    // entity id for a bill, "entity.entry" for an entry row
    public String getFullName() {
        return parent == null ? name : parent.getFullName().split("\\.")[0] + "." + name;
    }

    public MainEntityType getParent() {
        return parent;
    }

    public boolean isTree() {
        return tree;
    }

    public boolean isGrown() {
        return grown;
    }

    public void setGrown(boolean grown) {
        this.grown = grown;
    }

    public FieldProp getProperty(String key) {
        return key == null ? null : props.get(key.toLowerCase());
    }

    public Collection<FieldProp> getProperties() {
        return props.values();
    }

    public void addProperty(FieldProp prop) {
        props.put(prop.getName().toLowerCase(), prop);
    }

    public List<EntryProp> getEntries() {
        List<EntryProp> list = new ArrayList<>();
        for (FieldProp prop : props.values()) {
            if (prop instanceof EntryProp) {
                list.add((EntryProp) prop);
            }
        }
        return list;
    }

    // The entry of that name at any depth, or null.
    public EntryProp findEntry(String key) {
        for (EntryProp entry : getEntries()) {
            if (entry.getName().equalsIgnoreCase(key)) {
                return entry;
            }
            EntryProp sub = entry.getEntryType().findEntry(key);
            if (sub != null) {
                return sub;
            }
        }
        return null;
    }

    // The entry that holds this field at any depth (null for a header field or an unknown one).
    public EntryProp findEntryOfField(String field) {
        for (EntryProp entry : getEntries()) {
            if (entry.getEntryType().getProperty(field) != null && !"id".equalsIgnoreCase(field)) {
                return entry;
            }
            EntryProp sub = entry.getEntryType().findEntryOfField(field);
            if (sub != null) {
                return sub;
            }
        }
        return null;
    }
}
