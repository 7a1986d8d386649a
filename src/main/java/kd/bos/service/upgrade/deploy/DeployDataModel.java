/*
 * Performs the real deployment. deployScript runs each SQL statement of a script on the script's
 * database route, and deployMeta hands a metadata file to MetadataDao. For a gray app group,
 * beforeDeploy backs up the app's form and entity design rows into group-suffixed tables.
 * releaseGray and stopGray close an active gray: release records each gray app's version as the
 * formal one, stop copies the backed-up rows back, and both update the gray status in one
 * transaction. Every backup table name is built by backTable, which validates appGroup first.
 */
package kd.bos.service.upgrade.deploy;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.gray.GrayAppInfo;
import kd.bos.entity.gray.GrayInfo;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metagray.MetaGrayService;
import kd.bos.service.upgrade.DmCheckUtils;
import kd.bos.service.upgrade.entity.DeployAppInfo;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.DeployParam;
import kd.bos.service.upgrade.entity.DeployResult;
import kd.bos.service.upgrade.entity.DeployScriptInfo;

/**
 * 部署数据模型：执行脚本、部署元数据；灰度部署时先备份应用的设计元数据，并支持灰度的发布、停用及备份表清理。
 */
public class DeployDataModel extends DeplayDataModelBase {

    private static final Log log = LogFactory.getLog(DeployDataModel.class);
    private static final String BOS_MSERVICE_FORM = "bos-mservice-form";
    /**
     * Keys of the map returned by releaseGray and stopGray; RESULT holds "1" on success and "0"
     * otherwise.
     */
    private static final String RESULT = "result";
    private static final String MESSAGE = "message";
    // 灰度状态：0 灰度中，1 已发布，2 已停用
    private static final String GRAY = "0";
    private static final String RELEASED = "1";
    private static final String STOPPED = "2";
    // 灰度备份的设计表：主表及其多语言表
    private static final String[][] DESIGN_TABLES = {{"t_meta_formdesign", "t_meta_formdesign_l"}, {"t_meta_entitydesign", "t_meta_entitydesign_l"}};

    @Override
    protected void deployScript(DeployAppInfo appInfo, DeployScriptInfo script, DeployResult result) throws IOException {
        DBRoute route = new DBRoute(script.getDbKey());
        script.setResult(1);
        // Statements run in file order with no parameters. The first failing statement stops the
        // rest of this script, but the caller still moves on to the next script.
        for (String sql : readStatements(script.getFilePath())) {
            try {
                DB.execute(route, sql, null);
            } catch (Exception e) {
                String msg = String.format(ResManager.loadKDString("脚本%1$s执行失败，语句：%2$s，错误信息：%3$s", "DeployDataModel_0", BOS_MSERVICE_FORM), script.getFileName(), sql, e.getMessage());
                result.addError(msg);
                DeployLog.error(appInfo.getPkgId(), appInfo.getVer(), DeployCategory.Package, msg, e);
                script.setResult(0);
                appInfo.setResult(0);
                break;
            }
        }
        // Saved whether the script succeeded or failed, with its result set to 1 or 0 above.
        script.save();
        DeployLog.info(appInfo.getPkgId(), appInfo.getVer(), DeployCategory.Package, String.format("app %s script %s on %s finish, result:%s", appInfo.getId(), script.getFileName(), script.getDbKey(), script.getResult()));
    }

    @Override
    protected void deployMeta(DeployAppInfo appInfo, String metaFile, DeployResult result) throws IOException {
        String fileName = Paths.get(metaFile).getFileName().toString();
        // The file is read before the try, so a read error reaches deployByAppId as IOException
        // instead of being recorded as a metadata failure.
        String content = new String(Files.readAllBytes(Paths.get(metaFile)), StandardCharsets.UTF_8);
        try {
            List<String> formIds = MetadataDao.deployMetadata(content);
            DeployLog.info(appInfo.getPkgId(), appInfo.getVer(), DeployCategory.Package, String.format("app %s metadata %s finish, formIds:%s", appInfo.getId(), fileName, formIds));
        } catch (Exception e) {
            String msg = String.format(ResManager.loadKDString("元数据%1$s部署失败，错误信息：%2$s", "DeployDataModel_1", BOS_MSERVICE_FORM), fileName, e.getMessage());
            result.addError(msg);
            DeployLog.error(appInfo.getPkgId(), appInfo.getVer(), DeployCategory.Package, msg, e);
            // A failed file marks the app failed, but later files are still deployed.
            appInfo.setResult(0);
        }
    }

    /**
     * 灰度部署：部署前把应用的设计元数据备份到 <表>_<appGroup>，本轮灰度中已备份的应用保留最初的备份
     */
    @Override
    protected void beforeDeploy(DeployAppInfo appInfo) {
        // A blank group means a formal deploy, so no backup is taken.
        if (StringUtils.isBlank(appGroup)) {
            return;
        }
        String appId = appInfo.getId();
        MetaGrayService mgs = new MetaGrayService();
        GrayInfo grayInfo = mgs.getGrayInfo(appGroup);
        // An app already listed in the group skips the backup only while that group's gray is in
        // progress. Otherwise the app's backup rows are replaced with its current design rows.
        if (grayInfo != null && GRAY.equals(grayInfo.getReleaseStatus())) {
            for (GrayAppInfo gai : mgs.getGrayAppInfos(appGroup)) {
                if (appId.equalsIgnoreCase(gai.getAppId())) {
                    return;
                }
            }
        }
        // For each main and language pair, creates the backup tables if missing, then replaces
        // this app's rows in them.
        for (String[] tables : DESIGN_TABLES) {
            String mainBack = backTable(tables[0]);
            String langBack = backTable(tables[1]);
            createBackTable(tables[0], mainBack);
            createBackTable(tables[1], langBack);
            copyDesignRows(tables[0], tables[1], mainBack, langBack, appId);
        }
        DeployLog.info(appInfo.getPkgId(), appInfo.getVer(), DeployCategory.Package, String.format("app %s design metadata backed up for appGroup %s", appId, appGroup));
    }

    /**
     * 发布灰度：灰度应用的版本成为正式版本，灰度信息标记为已发布
     */
    public Map<String, Object> releaseGray(DeployParam deployParam) {
        return finishGray(deployParam, RELEASED);
    }

    /**
     * 停用灰度：还原备份的设计元数据，灰度信息标记为已停用
     */
    public Map<String, Object> stopGray(DeployParam deployParam) {
        return finishGray(deployParam, STOPPED);
    }

    private Map<String, Object> finishGray(DeployParam deployParam, String status) {
        Map<String, Object> ret = new HashMap<>(4);
        String group = deployParam.getAppGroup();
        long taskId = deployParam.getTaskId();
        String ver = deployParam.getFullVer();
        String action = RELEASED.equals(status) ? "releaseGray" : "stopGray";
        MetaGrayService mgs = new MetaGrayService();
        GrayInfo grayInfo = mgs.getGrayInfo(group);
        // A missing gray record, or any status other than in progress, returns result "0" without
        // touching data.
        if (grayInfo == null || !GRAY.equals(grayInfo.getReleaseStatus())) {
            ret.put(RESULT, "0");
            ret.put(MESSAGE, String.format(ResManager.loadKDString("应用分组%s没有进行中的灰度。", "DeployDataModel_2", BOS_MSERVICE_FORM), group));
            DeployLog.warn(taskId, ver, DeployCategory.Package, action + ": " + ret.get(MESSAGE));
            return ret;
        }
        // backTable reads the appGroup field, so it must hold this group before rows are restored
        // from the backup tables.
        setAppGroup(group);
        // Version writes or row restores share one transaction with the status update. The inner
        // catch marks rollback and rethrows, so the outer catch can log and return "0".
        try (TXHandle h = TX.required()) {
            try {
                for (GrayAppInfo gai : mgs.getGrayAppInfos(group)) {
                    if (RELEASED.equals(status)) {
                        saveAppVersion(gai);
                    } else {
                        for (String[] tables : DESIGN_TABLES) {
                            copyDesignRows(backTable(tables[0]), backTable(tables[1]), tables[0], tables[1], gai.getAppId());
                        }
                    }
                }
                // Reached only after every app is handled, so the status changes only when all
                // apps went through.
                mgs.updateReleaseStatus(group, status);
            } catch (Exception e) {
                h.markRollback();
                throw e;
            }
        } catch (Exception e) {
            String msg = String.format("%s appGroup:%s error: %s", action, group, e.getMessage());
            DeployLog.error(taskId, ver, DeployCategory.Package, msg, e);
            ret.put(RESULT, "0");
            ret.put(MESSAGE, msg);
            return ret;
        }
        ret.put(RESULT, "1");
        ret.put(MESSAGE, String.format("%s appGroup:%s finish.", action, group));
        DeployLog.info(taskId, ver, DeployCategory.Package, (String) ret.get(MESSAGE));
        return ret;
    }

    private void saveAppVersion(GrayAppInfo gai) {
        // Delete then insert leaves one version row per app, holding the gray app's iteration and
        // version with the database's current time.
        DB.execute(DBRoute.meta, "delete from T_BAS_APPVERSION where FAPPID = ?", new Object[]{gai.getAppId()});
        DB.execute(DBRoute.meta, "insert into T_BAS_APPVERSION (FID, FAPPID, FITERATION, FUPGRADETIME, FDBVERSION) values (?, ?, ?, getdate(), ?)",
                new Object[]{DB.genGlobalLongId(), gai.getAppId(), gai.getIteration(), gai.getVersion()});
        // Keeps the version in T_META_BIZAPP in step with the row written to T_BAS_APPVERSION.
        DB.execute(DBRoute.meta, "update T_META_BIZAPP set FVERSION = ? where FNUMBER = ?", new Object[]{gai.getVersion(), gai.getAppId()});
    }

    /**
     * 删除该应用分组的灰度备份表
     */
    public void dropGrayBackTable(Map<String, Object> param) {
        // A group already set on the instance wins; the map's "appGroup" entry is used only when
        // none was set.
        if (StringUtils.isBlank(appGroup)) {
            setAppGroup((String) param.get("appGroup"));
        }
        for (String[] tables : DESIGN_TABLES) {
            for (String table : tables) {
                // Drops all four backup tables of the group, and "if exists" makes repeat calls
                // harmless.
                DB.execute(DBRoute.meta, "drop table if exists " + backTable(table), null);
            }
        }
        log.info("dropGrayBackTable finish, appGroup:" + appGroup);
    }

    private String backTable(String table) {
        // 表名由应用分组拼接，只允许字母、数字和下划线
        if (!DmCheckUtils.checkAppGroup(appGroup)) {
            throw new KDBizException(String.format("appGroup:%s is invalid.", appGroup));
        }
        // E.g. t_meta_formdesign with group g1 gives t_meta_formdesign_g1; an invalid group throws
        // KDBizException before any SQL runs.
        return table + "_" + appGroup;
    }

    private void createBackTable(String table, String backTable) {
        if (!DB.exitsTable(DBRoute.meta, backTable)) {
            // The "where 1 = 0" filter copies the column layout with no rows, so later "insert ...
            // select *" lines up column for column.
            DB.execute(DBRoute.meta, "create table " + backTable + " as select * from " + table + " where 1 = 0", null);
        }
    }

    /**
     * 用来源表中应用的设计元数据（主表按 fbizappid，多语言表按 fid）替换目标表中该应用的数据
     */
    private void copyDesignRows(String fromMain, String fromLang, String toMain, String toLang, String appId) {
        Object[] params = {appId};
        // Language rows go first because they are found through the target main table's fid list,
        // which the next delete empties.
        DB.execute(DBRoute.meta, "delete from " + toLang + " where fid in (select fid from " + toMain + " where fbizappid = ?)", params);
        DB.execute(DBRoute.meta, "delete from " + toMain + " where fbizappid = ?", params);
        DB.execute(DBRoute.meta, "insert into " + toMain + " select * from " + fromMain + " where fbizappid = ?", params);
        // Selects the language rows through the source main table, so they match the main rows
        // copied just above.
        DB.execute(DBRoute.meta, "insert into " + toLang + " select * from " + fromLang + " where fid in (select fid from " + fromMain + " where fbizappid = ?)", params);
    }
}
