/*
 * Stand-in for the platform's plug-in script environment, run before a plug-in script.
 * A plug-in script sets the global "plugin":
 *   var plugin = upgradePlugin({
 *       beforeExecuteSql: function (version, iteration, dbKey, ksqlName) { return success("log text"); },
 *       afterExecuteSql: function (version, iteration, dbKey, ksqlName) { return fail("error text", "error"); }
 *   });
 * A missing function counts as success; the plug-in's name is the script's name.
 */
function success(log) {
    var result = new UpgradeResult();
    result.setLog(log == null ? "" : String(log));
    return result;
}

function fail(errorInfo, el) {
    var result = new UpgradeResult();
    result.setSuccess(false);
    result.setErrorInfo(String(errorInfo));
    if (el != null) {
        result.setEl(String(el));
    }
    return result;
}

function upgradePlugin(impl) {
    var name = scriptName;
    return new IUpgradePlugin({
        beforeExecuteSql: function (version, iteration, dbKey, ksqlName) {
            return impl.beforeExecuteSql ? impl.beforeExecuteSql(version, iteration, dbKey, ksqlName) : success();
        },
        afterExecuteSql: function (version, iteration, dbKey, ksqlName) {
            return impl.afterExecuteSql ? impl.afterExecuteSql(version, iteration, dbKey, ksqlName) : success();
        },
        getClassQualifiedName: function () {
            return name;
        }
    });
}
