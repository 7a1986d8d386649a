/*
 * Records one run of a deploy package's before or after step in t_bas_deploypackage. For the after
 * step, it also clears the resource cache of the apps tied to the package version. Both public
 * entry points go through execute, which logs the start, inserts the package row and runs the
 * step. It then writes the outcome through saveResult and finishes the DeployState whatever
 * happened. Exceptions from the insert or the cache clearing become result '0' instead of
 * propagating, so callers always get a normal return.
 */
package kd.bos.service.upgrade.after;

import java.sql.Timestamp;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.meta.resource.MetadataResourceFactory;
import kd.bos.instance.Instance;
import kd.bos.service.upgrade.DeployPackageParam;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.DeployState;

/**
 * 部署包(一组DM部署)的前置、后置处理，结果记录在 t_bas_deploypackage：FRESULT 1 完成，0 失败，空为执行中
 */
public class DeployPackageServiceImpl {
    private static final String BOS_MSERVICE_FORM = "bos-mservice-form";

    /**
     * 部署包执行前
     */
    public void deployPackageBefore(DeployPackageParam param) {
        execute(param, "before");
    }

    /**
     * 部署包执行后：清除该版本下已部署应用的资源缓存
     */
    public void deployPackageAfter(DeployPackageParam param) {
        execute(param, "after");
    }

    /**
     * The action string is "before" or "after"; only "after" does work beyond the row insert.
     */
    private void execute(DeployPackageParam param, String action) {
        long id = param.getId();
        String ver = param.getVer();
        DeployState dp = new DeployState(id);
        dp.setDeployInstanceId(Instance.getInstanceId());
        DeployLog.info(id, ver, DeployCategory.Package, String.format("begin deployPackage %s, pkName:%s, ver:%s, isv:%s, appGroup:%s, allAppGray:%s",
                action, param.getPkName(), ver, param.getIsv(), param.getAppGroup(), param.isAllAppGray()));
        // Starts as success; only the catch below flips it to '0', after any exception from the
        // insert or from clearResourceCache.
        char result = '1';
        try {
            Object[] params = new Object[]{id, param.getPkName(), ver, param.getIsv(), param.getType(), param.getAppGroup(), new Timestamp(System.currentTimeMillis())};
            // The row is written without FRESULT, so the result column stays empty until
            // saveResult fills it.
            DB.execute(DBRoute.meta, "insert into t_bas_deploypackage (FID, FPKNAME, FVER, FISV, FTYPE, FAPPGROUP, FEXECTIME) values (?, ?, ?, ?, ?, ?, ?)", params);
            if ("after".equals(action)) {
                clearResourceCache(id, ver);
            }
        } catch (Exception e) {
            result = '0';
            DeployLog.error(id, ver, DeployCategory.Package, String.format(ResManager.loadKDString("deployPackage %1$s 失败，堆栈：%2$s", "DeployPackageServiceImpl_0", BOS_MSERVICE_FORM), action, DeployLog.getExceptionStackTraceMessage(e)), e);
        }
        // Kept in its own try so that a failure while saving the result is only logged, and
        // dp.finish() and the end log still run.
        try {
            saveResult(id, result);
        } catch (Exception e) {
            DeployLog.error(id, ver, DeployCategory.Package, String.format("deployPackage %s save result error: %s", action, e.getMessage()), e);
        }
        dp.finish();
        DeployLog.info(id, ver, DeployCategory.Package, String.format("end deployPackage %s, result:%s", action, result));
    }

    private void saveResult(long id, char result) {
        // Yields 0 when the query returns no row. The count decides between insert and update
        // because the earlier insert may have failed and left no row for this id.
        int count = DB.query(DBRoute.meta, "select count(1) from t_bas_deploypackage where FID = ?", new Object[]{id}, rs -> rs.next() ? rs.getInt(1) : 0);
        if (count == 0) {
            // The fallback row carries only FID, FRESULT and FEXECTIME, so package name, version
            // and the other columns stay empty.
            DB.execute(DBRoute.meta, "insert into t_bas_deploypackage (FID, FRESULT, FEXECTIME) values (?, ?, ?)", new Object[]{id, String.valueOf(result), new Timestamp(System.currentTimeMillis())});
        } else {
            DB.execute(DBRoute.meta, "update t_bas_deploypackage set FRESULT = ? where FID = ?", new Object[]{String.valueOf(result), id});
        }
    }

    /**
     * 清除该版本下部署的应用的资源缓存
     */
    private void clearResourceCache(long id, String ver) {
        Set<String> apps = new LinkedHashSet<>();
        // One handler fills the shared set for both queries, so app ids from the two tables merge,
        // duplicates collapse and first-seen order is kept.
        ResultSetHandler<Set<String>> handler = rs -> {
            while (rs.next()) {
                apps.add(rs.getString(1));
            }
            return apps;
        };
        DB.query(DBRoute.meta, "select FAPPID from T_BAS_APPVERSION where FDBVERSION = ?", new Object[]{ver}, handler);
        // T_BAS_DEPLOYAPPINFO is created on demand, so this second source is read only when the
        // table is present.
        if (DB.exitsTable(DBRoute.meta, "T_BAS_DEPLOYAPPINFO")) {
            DB.query(DBRoute.meta, "select FAPPID from T_BAS_DEPLOYAPPINFO where FVER = ?", new Object[]{ver}, handler);
        }
        for (String app : apps) {
            MetadataResourceFactory.getResourceProvider().clearResDBCache(app);
        }
        DeployLog.info(id, ver, DeployCategory.Package, String.format("clear resource cache of apps %s (ver:%s) finish", apps, ver));
    }
}
