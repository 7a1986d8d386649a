/*
 * Holds one app of a deploy package: its code, version, result flag, and the forward scripts, undo
 * scripts and metadata files the deploy models process. The lists start empty and are returned
 * directly, so callers fill them through the getters. checkCreateTable creates the record table on
 * first use.
 */
package kd.bos.service.upgrade.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * 部署包中的一个应用，对应表 T_BAS_DEPLOYAPPINFO
 */
public class DeployAppInfo {
    public static final String TABLE = "T_BAS_DEPLOYAPPINFO";
    private static final String CREATE_SQL = "create table T_BAS_DEPLOYAPPINFO (FID bigint not null primary key, FPKGID bigint, FAPPID varchar(100), FAPPNAME varchar(200), FVER varchar(50), FITERATION varchar(50), FRESULT char(1), FEXECTIME datetime);";

    // 应用编码
    private String id;
    private String name;
    private long pkgId;
    private String ver;
    private String iteration;
    // 1 成功，0 失败
    private int result = 1;
    private List<DeployScriptInfo> scriptList = new ArrayList<>();
    private List<DeployScriptInfo> undoScriptList = new ArrayList<>();
    // 元数据文件的绝对路径
    private List<String> metaFileList = new ArrayList<>();

    /**
     * The code is kept as given; DeployInfo.addApp lower-cases it only for its map key.
     */
    public DeployAppInfo(String appId, String name) {
        this.id = appId;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getPkgId() {
        return pkgId;
    }

    public void setPkgId(long pkgId) {
        this.pkgId = pkgId;
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public String getIteration() {
        return iteration;
    }

    public void setIteration(String iteration) {
        this.iteration = iteration;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public List<DeployScriptInfo> getScriptList() {
        return scriptList;
    }

    public List<DeployScriptInfo> getUndoScriptList() {
        return undoScriptList;
    }

    public List<String> getMetaFileList() {
        return metaFileList;
    }

    /**
     * 应用部署记录表不存在时创建
     *
     * @return 是否创建了表
     */
    public static synchronized boolean checkCreateTable() {
        // Runs outside any caller transaction so the DDL is not bound to one. synchronized keeps
        // two threads in this JVM from both creating the table, and true is returned only when
        // this call created it.
        try (TXHandle h = TX.notSupported()) {
            if (DB.exitsTable(DBRoute.meta, TABLE)) {
                return false;
            }
            DB.execute(DBRoute.meta, CREATE_SQL, null);
            return true;
        }
    }
}
