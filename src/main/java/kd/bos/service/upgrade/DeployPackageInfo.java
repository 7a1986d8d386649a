/*
 * Writes deployment results to the meta database. The package writers both go through savePackage,
 * which replaces the row with the task id, and saveDeployInfo replaces the row for one package id
 * and app id. Each writer first makes sure its table exists and runs its delete and insert in one
 * TX.required handle.
 */
package kd.bos.service.upgrade;

import java.sql.Timestamp;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.entity.DeployAppInfo;
import kd.bos.service.upgrade.entity.DeployInfo;

/**
 * 保存部署记录：部署包记录（T_BAS_DEPLOYINFO，FRESULT 1 成功、0 失败、5 成功但有警告）及其应用记录（T_BAS_DEPLOYAPPINFO）
 */
public class DeployPackageInfo {
    private static final Log log = LogFactory.getLog(DeployPackageInfo.class);
    private static final String INSERT_PACKAGE_SQL = "insert into T_BAS_DEPLOYINFO (FID, FVER, FITERATION, FPRODUCTNUMBER, FISV, FRESULT, FDESCRIPTION, FEXECTIME, FRELEASETIME) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
    private static final String INSERT_APP_SQL = "insert into T_BAS_DEPLOYAPPINFO (FID, FPKGID, FAPPID, FAPPNAME, FVER, FITERATION, FRESULT, FEXECTIME) values (?, ?, ?, ?, ?, ?, ?, ?)";

    private DeployPackageInfo() {
    }

    /**
     * 保存部署包记录
     */
    public static void saveDeployPackageInfo(DeployInfo packageInfo, Class<?> cls) {
        savePackage(packageInfo.getId(), packageInfo.getFullVer(), packageInfo, packageInfo.getResult());
        log.info(String.format("save %s %s result %s", cls.getSimpleName(), packageInfo.getId(), packageInfo.getResult()));
    }

    /**
     * 保存一个应用的部署记录
     */
    public static void saveDeployInfo(DeployAppInfo appInfo, Class<?> cls) {
        DeployAppInfo.checkCreateTable();
        // A new global id is generated on every save, so a replaced app row gets a new FID; the
        // result is stored as text.
        Object[] params = new Object[]{DB.genGlobalLongId(), appInfo.getPkgId(), appInfo.getId(), appInfo.getName(), appInfo.getVer(),
                appInfo.getIteration(), String.valueOf(appInfo.getResult()), now()};
        try (TXHandle h = TX.required()) {
            // Deleting by package and app first means a repeat save replaces the app's row instead
            // of adding a second.
            DB.execute(DBRoute.meta, "delete from T_BAS_DEPLOYAPPINFO where FPKGID = ? and FAPPID = ?", new Object[]{appInfo.getPkgId(), appInfo.getId()});
            DB.execute(DBRoute.meta, INSERT_APP_SQL, params);
        }
        log.info(String.format("save %s %s of package %s result %s", cls.getSimpleName(), appInfo.getId(), appInfo.getPkgId(), appInfo.getResult()));
    }

    /**
     * 部署失败：部署包记录的结果记为 0
     *
     * @param packageInfo 已读取的部署包，未读取时为 null
     */
    public static void saveErrorDeployInfo(long taskId, String fullVer, DeployInfo packageInfo) {
        // With a null packageInfo only id, version, result and the two times are written;
        // iteration, product, ISV and description stay null.
        savePackage(taskId, fullVer, packageInfo, '0');
    }

    private static void savePackage(long id, String fullVer, DeployInfo packageInfo, char result) {
        DeployInfo.checkCreateTable();
        Timestamp now = now();
        // Slots follow INSERT_PACKAGE_SQL: 0 FID, 1 FVER, 5 FRESULT, 7 FEXECTIME, 8 FRELEASETIME;
        // both times start as the save time.
        Object[] params = new Object[9];
        params[0] = id;
        params[1] = fullVer;
        params[5] = String.valueOf(result);
        params[7] = now;
        params[8] = now;
        if (packageInfo != null) {
            params[2] = packageInfo.getIteration();
            params[3] = packageInfo.getProductNumber();
            params[4] = packageInfo.getIsv();
            params[6] = packageInfo.getDescription();
            // A known package replaces FEXECTIME with its own execution time, while FRELEASETIME
            // keeps the save time.
            params[7] = new Timestamp(packageInfo.getExecTime().getTime());
        }
        try (TXHandle h = TX.required()) {
            DB.execute(DBRoute.meta, "delete from T_BAS_DEPLOYINFO where FID = ?", new Object[]{id});
            DB.execute(DBRoute.meta, INSERT_PACKAGE_SQL, params);
        }
    }

    private static Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }
}
