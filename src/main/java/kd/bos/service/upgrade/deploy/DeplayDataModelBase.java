/*
 * Defines the template for deploying one app. deployByAppId fetches the scripts and metadata
 * files, lets beforeDeploy prepare, then passes each item to the subclass's deployScript and then
 * deployMeta, updating DeployState progress after each. Settings arrive through setters and are
 * read by subclasses; for example, appGroup switches on gray handling. readStatements is the
 * shared SQL file splitter.
 */
package kd.bos.service.upgrade.deploy;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import kd.bos.service.upgrade.AbsractVersion;
import kd.bos.service.upgrade.entity.DeployAppInfo;
import kd.bos.service.upgrade.entity.DeployResult;
import kd.bos.service.upgrade.entity.DeployScriptInfo;
import kd.bos.service.upgrade.entity.DeployState;

/**
 * 数据模型部署基类：依次执行应用的脚本与元数据文件，并把进度写入部署状态。
 */
public abstract class DeplayDataModelBase {

    protected boolean bigTablePack;
    // 灰度发布的应用分组，为空表示正式部署
    protected String appGroup;
    protected DeployState deployState;
    protected String localeId;

    public void setBigTablePack(boolean bigTablePack) {
        this.bigTablePack = bigTablePack;
    }

    public void setAppGroup(String appGroup) {
        this.appGroup = appGroup;
    }

    public void setDeployState(DeployState deployState) {
        this.deployState = deployState;
    }

    public void setLocaleId(String localeId) {
        this.localeId = localeId;
    }

    /**
     * 版本检查及依赖版本检查
     */
    public boolean checkVer(AbsractVersion verInfo) {
        return verInfo.checkVer();
    }

    /**
     * 部署一个应用：先执行脚本，再部署元数据文件
     */
    public void deployByAppId(DeployAppInfo appInfo, DeployResult result, int category) throws IOException {
        List<DeployScriptInfo> scripts = getScripts(appInfo);
        List<String> metaFiles = appInfo.getMetaFileList();
        int total = scripts.size() + metaFiles.size();
        int done = 0;
        // The app is marked successful before any work and subclasses set 0 on failure. The loops
        // below do not check the result, so later items still run after one fails; only a thrown
        // IOException ends them.
        appInfo.setResult(1);
        beforeDeploy(appInfo);
        for (DeployScriptInfo script : scripts) {
            deployScript(appInfo, script, result);
            setProgress(++done, total);
        }
        for (String metaFile : metaFiles) {
            deployMeta(appInfo, metaFile, result);
            setProgress(++done, total);
        }
    }

    /**
     * Overridable hook; UndoDataModel returns the undo list here.
     */
    protected List<DeployScriptInfo> getScripts(DeployAppInfo appInfo) {
        return appInfo.getScriptList();
    }

    protected void beforeDeploy(DeployAppInfo appInfo) {
    }

    protected abstract void deployScript(DeployAppInfo appInfo, DeployScriptInfo script, DeployResult result) throws IOException;

    protected abstract void deployMeta(DeployAppInfo appInfo, String metaFile, DeployResult result) throws IOException;

    /**
     * 读取脚本中的语句：以行尾的分号结束一条语句
     */
    protected static List<String> readStatements(String filePath) throws IOException {
        List<String> statements = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        // A statement ends at a line whose trimmed text ends with ';', and the semicolon stays in
        // it. For example, the lines "-- add col" and "alter table t add c int;" give one
        // statement holding both lines.
        for (String line : Files.readAllLines(Paths.get(filePath), StandardCharsets.UTF_8)) {
            sb.append(line).append('\n');
            if (line.trim().endsWith(";")) {
                addStatement(statements, sb);
            }
        }
        // Flushes text after the last ';', so a final statement without a semicolon is still
        // returned.
        addStatement(statements, sb);
        return statements;
    }

    private static void addStatement(List<String> statements, StringBuilder sb) {
        // Lines starting with "--" and all semicolons are stripped only for the emptiness test;
        // the kept statement is the trimmed original text.
        String sql = sb.toString().trim();
        // 只有注释的片段不算语句
        if (sql.replaceAll("(?m)^\\s*--.*$", "").replace(";", "").trim().length() > 0) {
            statements.add(sql);
        }
        sb.setLength(0);
    }

    private void setProgress(int done, int total) {
        // With 3 scripts and 1 file, total is 4 and progress goes 25, 50, 75, then 100 capped to
        // 99. When total is 0 neither loop runs, so this never divides by zero.
        if (deployState != null) {
            // 100 留给整个部署完成（DeployState.finish）
            deployState.setProgress(Math.min(99, done * 100 / total));
        }
    }
}
