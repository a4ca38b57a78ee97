// Stand-in for the host platform (kd.bos): the rows of a multilingual or multi-select value.
package kd.bos.dataentity.entity;

public class LocaleDynamicObjectCollection extends DynamicObjectCollection {
    private static final long serialVersionUID = 1L;
}
