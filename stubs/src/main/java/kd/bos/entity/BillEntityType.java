// Stand-in for the host platform (kd.bos): the entity type of a bill.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    public BillEntityType(String name) {
        super(name, null, false);
    }
}
