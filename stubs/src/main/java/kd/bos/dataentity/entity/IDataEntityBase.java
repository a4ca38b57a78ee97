// Stand-in for the host platform (kd.bos): marker of a data entity.
package kd.bos.dataentity.entity;

public interface IDataEntityBase {
}
