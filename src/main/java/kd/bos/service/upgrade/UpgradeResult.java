/*
 * Mutable result a plugin returns from its before- and after-SQL hooks, holding a success flag,
 * log text, error text and error level. A new result is successful with an empty log, and
 * errorInfo and el start null.
 */
package kd.bos.service.upgrade;

/**
 * 升级插件的执行结果
 */
public class UpgradeResult {
    // 是否成功，默认成功
    private boolean success = true;
    // 插件执行日志
    private String log = "";
    // 失败信息
    private String errorInfo;
    // 出错级别，error 表示中断
    private String el;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public String getEl() {
        return el;
    }

    public void setEl(String el) {
        this.el = el;
    }
}
