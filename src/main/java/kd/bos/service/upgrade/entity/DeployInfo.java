/*
 * Holds one deploy package record with its apps and keeps the T_BAS_DEPLOYINFO schema current.
 * Apps go through addApp into an insertion-ordered map. checkCreateTable creates the table or adds
 * the FRELEASETIME column, and upgradeData10 calls it before back-filling release times.
 */
package kd.bos.service.upgrade.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * 部署包记录，对应表 T_BAS_DEPLOYINFO（FID 为部署任务 id）
 */
public class DeployInfo {
    public static final String TABLE = "T_BAS_DEPLOYINFO";
    private static final String CREATE_SQL = "create table T_BAS_DEPLOYINFO (FID bigint not null primary key, FVER varchar(50), FITERATION varchar(50), FPRODUCTNUMBER varchar(100), FISV varchar(100), FRESULT char(1), FDESCRIPTION varchar(500), FEXECTIME datetime, FRELEASETIME datetime);";

    private long id;
    private String ver;
    private String iteration;
    private String productNumber;
    private String isv;
    private char result = '1';
    private String description;
    // 部署开始时间
    private Date execTime = new Date();
    // 按小写应用编码存放
    private Map<String, DeployAppInfo> app = new LinkedHashMap<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Returns the ver field set by setVer; no separate full version is kept.
     */
    public String getFullVer() {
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

    public String getProductNumber() {
        return productNumber;
    }

    public void setProductNumber(String productNumber) {
        this.productNumber = productNumber;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public char getResult() {
        return result;
    }

    public void setResult(char result) {
        this.result = result;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getExecTime() {
        return execTime;
    }

    public Map<String, DeployAppInfo> getApp() {
        return app;
    }

    public void addApp(DeployAppInfo appInfo) {
        // Keys are lower-cased, so "Bos" and "bos" share one slot and the later app replaces the
        // earlier one, while the map keeps the position of the first insertion.
        app.put(appInfo.getId().toLowerCase(), appInfo);
    }

    /**
     * 部署包记录表不存在时创建；缺少 FRELEASETIME 字段（旧表）时补上
     *
     * @return 是否创建或修改了表
     */
    public static synchronized boolean checkCreateTable() {
        // Runs outside any caller transaction. Returns true after either creating the table or
        // adding the column, and false when both already exist.
        try (TXHandle h = TX.notSupported()) {
            if (!DB.exitsTable(DBRoute.meta, TABLE)) {
                DB.execute(DBRoute.meta, CREATE_SQL, null);
                return true;
            }
            // An older table without FRELEASETIME gets it added; no other column is checked.
            if (!DB.getColumnNames(DBRoute.meta, TABLE).contains("FRELEASETIME")) {
                DB.execute(DBRoute.meta, "alter table T_BAS_DEPLOYINFO add FRELEASETIME datetime;", null);
                return true;
            }
            return false;
        }
    }

    /**
     * 升级旧的部署记录：没有发布时间的记录取其执行时间
     */
    public static void upgradeData10() {
        // Ensures FRELEASETIME exists before the update below refers to it.
        checkCreateTable();
        try (TXHandle h = TX.required()) {
            // Only rows with a null release time change, so a second run leaves earlier values as
            // they are.
            DB.execute(DBRoute.meta, "update T_BAS_DEPLOYINFO set FRELEASETIME = FEXECTIME where FRELEASETIME is null;", null);
        }
    }
}
