/* Stand-in for the platform's data entity type: here only the factory of the entity's objects. */
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    Object createInstance();
}
