// Stand-in for the host platform (kd.bos): an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();
}
