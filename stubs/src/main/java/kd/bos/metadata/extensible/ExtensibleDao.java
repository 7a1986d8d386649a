/*
 * Stand-in for the platform's extension dao: the lock type of a property, read from the stand-in
 * table T_META_EXTLOCKTYPE (route meta) by kind, model type, element type and property name;
 * ExtLockTypeEnum.defaults when no row (or an unknown value) is found.
 */
package kd.bos.metadata.extensible;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class ExtensibleDao {
    private static final Log log = LogFactory.getLog(ExtensibleDao.class);

    private ExtensibleDao() {
    }

    public static ExtLockTypeEnum getCommonExtLockType(String kind, String modelType, String elementType, String propertyName) {
        String sql = "select FLOCKTYPE from T_META_EXTLOCKTYPE where FKIND = ? and FMODELTYPE = ? and FELEMENTTYPE = ? and FPROPERTYNAME = ?";
        String lockType = DB.query(DBRoute.meta, sql, new Object[]{kind, modelType, elementType, propertyName},
                rs -> rs.next() ? rs.getString(1) : null);
        if (lockType == null || lockType.trim().isEmpty()) {
            return ExtLockTypeEnum.defaults;
        }
        try {
            return ExtLockTypeEnum.valueOf(lockType.trim());
        } catch (IllegalArgumentException e) {
            log.warn(String.format("unknown ext lock type %s for %s.%s.%s", lockType, modelType, elementType, propertyName));
            return ExtLockTypeEnum.defaults;
        }
    }
}
