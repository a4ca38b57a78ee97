// Stand-in for the host platform (kd.bos): a field of an entity type.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty {
    private final String name;
    // text, integer, long, decimal, boolean, date, object, entry, or the referenced entity id
    private final String type;
    // a link the platform keeps: the field (or "reference.property") whose value this one follows
    private String follows;
    // with follows: {unit field, target unit field, material field} to convert the value by
    private String[] convert;

    public FieldProp(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public void setLink(String follows, String[] convert) {
        this.follows = follows;
        this.convert = convert;
    }

    public String getFollows() {
        return follows;
    }

    public String[] getConvert() {
        return convert;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isReference() {
        switch (type) {
            case "text": case "integer": case "long": case "decimal": case "boolean": case "date":
            case "object": case "entry":
                return false;
            default:
                return true;
        }
    }

    public Object defaultValue() {
        switch (type) {
            case "text": return "";
            case "integer": return 0;
            case "long": return 0L;
            case "decimal": return BigDecimal.ZERO;
            case "boolean": return Boolean.FALSE;
            default: return null;
        }
    }
}
