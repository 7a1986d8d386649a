/*
 * Holds one script from a deployment package and records its outcome as a row in a
 * metadata-database table. save first makes sure the table exists through checkCreateTable. It
 * then inserts one row with a generated global id and the current time inside a required
 * transaction. checkTableCount reports true when that table is absent or has no rows.
 */
package kd.bos.service.upgrade.entity;

import java.sql.Timestamp;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * 部署包中的一个脚本，执行记录存于表 T_BAS_DEPLOYINFODETAIL
 */
public class DeployScriptInfo {
    public static final String TABLE = "T_BAS_DEPLOYINFODETAIL";
    /**
     * The column order here must match INSERT_SQL's column list and the params array built in
     * save.
     */
    private static final String CREATE_SQL = "create table T_BAS_DEPLOYINFODETAIL (FID bigint not null primary key, FPKGID bigint, FAPPID varchar(100), FFILENAME varchar(500), FDBKEY varchar(100), FVER varchar(50), FRESULT char(1), FEXECTIME datetime);";
    private static final String INSERT_SQL = "insert into T_BAS_DEPLOYINFODETAIL (FID, FPKGID, FAPPID, FFILENAME, FDBKEY, FVER, FRESULT, FEXECTIME) values (?, ?, ?, ?, ?, ?, ?, ?)";

    private long pkgId;
    private String appId;
    // datamodel.xml 中写的相对路径
    private String fileName;
    // 磁盘上的绝对路径
    private String filePath;
    private String dbKey;
    private String ver;
    // 1 成功，0 失败
    private int result = 1;

    public DeployScriptInfo(long pkgId, String appId, String fileName, String filePath, String dbKey, String ver) {
        this.pkgId = pkgId;
        this.appId = appId;
        this.fileName = fileName;
        this.filePath = filePath;
        this.dbKey = dbKey;
        this.ver = ver;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getDbKey() {
        return dbKey;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    /**
     * 记录脚本的执行结果
     */
    public void save() {
        checkCreateTable();
        // FRESULT is char(1), so the int result is stored as its string form, e.g. 1 becomes "1";
        // the row id comes from DB.genGlobalLongId rather than pkgId, so every save adds a new
        // row.
        Object[] params = new Object[]{DB.genGlobalLongId(), pkgId, appId, fileName, dbKey, ver, String.valueOf(result), new Timestamp(System.currentTimeMillis())};
        try (TXHandle h = TX.required()) {
            DB.execute(DBRoute.meta, INSERT_SQL, params);
        }
    }

    /**
     * 脚本执行记录表不存在时创建
     *
     * @return 是否创建了表
     */
    public static synchronized boolean checkCreateTable() {
        // Runs under notSupported propagation, so the DDL runs apart from any caller transaction;
        // synchronized stops two threads of this JVM from both seeing the table missing and both
        // creating it.
        try (TXHandle h = TX.notSupported()) {
            if (DB.exitsTable(DBRoute.meta, TABLE)) {
                return false;
            }
            DB.execute(DBRoute.meta, CREATE_SQL, null);
            return true;
        }
    }

    /**
     * @return T_BAS_DEPLOYINFODETAIL 中是否没有记录
     */
    public static boolean checkTableCount() {
        if (!DB.exitsTable(DBRoute.meta, TABLE)) {
            return true;
        }
        // count(1) returns one row, so the 0L branch only guards an empty result set; a missing
        // table was already answered as empty above.
        Long count = DB.query(DBRoute.meta, "select count(1) from T_BAS_DEPLOYINFODETAIL", null, rs -> rs.next() ? rs.getLong(1) : 0L);
        return count == 0;
    }
}
