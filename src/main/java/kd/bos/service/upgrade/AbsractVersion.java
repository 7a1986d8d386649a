/*
 * Base for version stores, where subclasses read the current database version in getVer and write
 * the deploy param's fullVer in saveVer. checkVer runs before deploying: it rejects a package
 * older than the stored version, then requires every app in relyOn to be installed at its required
 * version or above. It logs the outcome under the task id.
 */
package kd.bos.service.upgrade;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.DeployParam;

/**
 * 数据库版本：读取当前版本，部署前检查版本及依赖应用的版本，部署后保存版本
 */
public abstract class AbsractVersion {
    protected static final String BOS_MSERVICE_FORM = "bos-mservice-form";

    private final DeployParam deployParam;

    public AbsractVersion(DeployParam deployParam) {
        this.deployParam = deployParam;
    }

    public DeployParam getDeployParam() {
        return deployParam;
    }

    /**
     * @return 数据库当前版本，没有时为空
     */
    public abstract String getVer();

    /**
     * 保存部署参数中的版本 fullVer
     */
    public abstract void saveVer();

    /**
     * 部署包版本不能低于数据库版本；依赖的应用已安装的版本不能低于要求的版本
     */
    public boolean checkVer() {
        long taskId = deployParam.getTaskId();
        String fullVer = deployParam.getFullVer();
        try {
            String dbVer = getVer();
            // A blank stored version means nothing to compare, so the check passes; fullVer 1.2
            // against dbVer 1.10 compares 2 with 10 and fails.
            if (StringUtils.isNotBlank(dbVer) && compareVer(fullVer, dbVer) < 0) {
                DeployLog.info(taskId, fullVer, DeployCategory.Package, String.format(ResManager.loadKDString("部署包版本%1$s低于数据库版本%2$s。", "AbsractVersion_0", BOS_MSERVICE_FORM), fullVer, dbVer));
                return false;
            }
            Map<String, String> relyOn = deployParam.getRelyOn();
            if (relyOn != null) {
                for (Map.Entry<String, String> entry : relyOn.entrySet()) {
                    String appVer = getAppVer(entry.getKey());
                    String needVer = String.valueOf(entry.getValue());
                    // An app with no recorded version fails, as does an older one; the first
                    // failing dependency ends the check.
                    if (StringUtils.isBlank(appVer) || compareVer(appVer, needVer) < 0) {
                        DeployLog.info(taskId, fullVer, DeployCategory.Package, String.format(ResManager.loadKDString("依赖应用%1$s的版本%2$s低于要求的版本%3$s。", "AbsractVersion_1", BOS_MSERVICE_FORM), entry.getKey(), appVer, needVer));
                        return false;
                    }
                }
            }
            DeployLog.info(taskId, fullVer, DeployCategory.Package, String.format(ResManager.loadKDString("版本校验通过，fullVer:%1$s, dbVer:%2$s", "AbsractVersion_2", BOS_MSERVICE_FORM), fullVer, dbVer));
            return true;
        } catch (Exception e) {
            String msg = String.format(ResManager.loadKDString("检查版本出错，堆栈：%s", "StandardVersion_2", BOS_MSERVICE_FORM), DeployLog.getExceptionStackTraceMessage(e));
            DeployLog.error(taskId, fullVer, DeployCategory.Package, msg, e);
            return false;
        }
    }

    /**
     * 应用已安装的版本：先取应用版本表，没有时取应用的版本
     */
    protected String getAppVer(String appId) {
        // The id is trimmed and lower-cased and both queries compare with lower(column), so the
        // match ignores letter case.
        Object[] params = new Object[]{appId.trim().toLowerCase()};
        String ver = DB.query(DBRoute.meta, "select FDBVERSION from T_BAS_APPVERSION where lower(FAPPID) = ?", params, rs -> rs.next() ? rs.getString(1) : null);
        // The business app table is read only when the version table gives no row or a blank
        // version; the result can still be null.
        if (StringUtils.isBlank(ver)) {
            ver = DB.query(DBRoute.meta, "select FVERSION from T_META_BIZAPP where lower(FNUMBER) = ?", params, rs -> rs.next() ? rs.getString(1) : null);
        }
        return ver;
    }

    /**
     * 逐段比较版本号 x.y.z，数字段按数值比较，缺少的段按 0
     */
    private static int compareVer(String ver1, String ver2) {
        // A null version has no segments, so each of its segments reads as 0.
        String[] s1 = ver1 == null ? new String[0] : ver1.trim().split("\\.");
        String[] s2 = ver2 == null ? new String[0] : ver2.trim().split("\\.");
        // The shorter version is padded with "0": 1.2 against 1.2.0 compares 0 with 0 at the third
        // step and returns 0.
        for (int i = 0; i < Math.max(s1.length, s2.length); i++) {
            String a = i < s1.length ? s1[i].trim() : "0";
            String b = i < s2.length ? s2[i].trim() : "0";
            int c;
            try {
                // Numeric segments compare by value, so 10 beats 9; if either side is not a
                // number, such as 1a, the pair falls back to string order.
                c = Long.compare(Long.parseLong(a), Long.parseLong(b));
            } catch (NumberFormatException e) {
                c = a.compareTo(b);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
}
