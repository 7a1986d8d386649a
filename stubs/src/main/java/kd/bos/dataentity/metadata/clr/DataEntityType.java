/* Stand-in for the platform's class-backed data entity type: wraps the entity class. */
package kd.bos.dataentity.metadata.clr;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class DataEntityType implements IDataEntityType {

    private final Class<?> dataEntityClass;

    public DataEntityType(Class<?> dataEntityClass) {
        this.dataEntityClass = dataEntityClass;
    }

    public Class<?> getDataEntityClass() {
        return dataEntityClass;
    }

    @Override
    public Object createInstance() {
        try {
            return dataEntityClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDException(e, BosErrorCode.bOS, e.getMessage());
        }
    }
}
