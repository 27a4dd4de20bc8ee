// Stand-in of the kd.bos platform: an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();
}
