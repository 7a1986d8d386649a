/*
 * Reuses the base deploy flow to write each script's statements into a file under tempDir instead
 * of running them. Metadata files are skipped, yet they still count toward progress; only scripts
 * produce output.
 */
package kd.bos.service.upgrade.deploy;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import kd.bos.service.upgrade.entity.DeployAppInfo;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.DeployResult;
import kd.bos.service.upgrade.entity.DeployScriptInfo;

/**
 * 仅转换SQL：把脚本按目标库的SQL写到 tempDir/<应用>/<脚本在 datamodel.xml 中的路径>，不执行，也不保存部署记录
 */
public class TransKSQLModel extends DeplayDataModelBase {

    private final String tempDir;

    public TransKSQLModel(String tempDir) {
        this.tempDir = tempDir;
    }

    @Override
    protected void deployScript(DeployAppInfo appInfo, DeployScriptInfo script, DeployResult result) throws IOException {
        // 当前库直接执行平台方言，转换后的语句即原语句
        List<String> statements = readStatements(script.getFilePath());
        // E.g. tempDir /tmp/out, app bos and script a.sql give /tmp/out/bos/a.sql; missing folders
        // are created first.
        Path target = Paths.get(tempDir, appInfo.getId(), script.getFileName());
        Files.createDirectories(target.getParent());
        // Statements are joined by newlines with one trailing newline, and an existing file at the
        // target is overwritten.
        Files.write(target, (String.join("\n", statements) + "\n").getBytes(StandardCharsets.UTF_8));
        DeployLog.info(appInfo.getPkgId(), appInfo.getVer(), DeployCategory.Package, String.format("app %s script %s translated to %s", appInfo.getId(), script.getFileName(), target));
    }

    @Override
    protected void deployMeta(DeployAppInfo appInfo, String metaFile, DeployResult result) {
        // 仅转换SQL，元数据不部署
    }
}
