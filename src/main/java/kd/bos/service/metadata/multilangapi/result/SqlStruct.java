/*
 * Mutable holder for a delete and an insert SQL template for language rows, plus the two column
 * lists, delColumns and columns, that name the parameters the templates take.
 */
package kd.bos.service.metadata.multilangapi.result;

import java.util.List;

/**
 * 多语言行的删除、插入语句模板及其参数列
 */
public class SqlStruct {

    private String deleteSql;
    private String insertSql;
    private List<String> columns;
    /**
     * All four fields are null until set, and the lists are stored as passed, not copied.
     */
    private List<String> delColumns;

    public String getDeleteSql() {
        return deleteSql;
    }

    public void setDeleteSql(String deleteSql) {
        this.deleteSql = deleteSql;
    }

    public String getInsertSql() {
        return insertSql;
    }

    public void setInsertSql(String insertSql) {
        this.insertSql = insertSql;
    }

    public List<String> getColumns() {
        return columns;
    }

    public void setColumns(List<String> columns) {
        this.columns = columns;
    }

    public List<String> getDelColumns() {
        return delColumns;
    }

    public void setDelColumns(List<String> delColumns) {
        this.delColumns = delColumns;
    }
}
