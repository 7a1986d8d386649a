/* Stand-in for the platform's ORM helpers: the data entity type of a class. */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;

public final class OrmUtils {

    private OrmUtils() {
    }

    public static IDataEntityType getDataEntityType(Class<?> cls) {
        return new DataEntityType(cls);
    }
}
