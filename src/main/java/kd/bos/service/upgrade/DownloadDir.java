/*
 * Copies an unpacked deploy package directory into a new temporary directory, from which the
 * deploy then runs. The source comes from the param's dmUrl, either a plain path or a file: URI,
 * and a missing or non-directory source raises KDException.
 */
package kd.bos.service.upgrade;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.DeployParam;

/**
 * 已解压的部署包目录：复制到新的临时目录后部署
 */
public class DownloadDir {

    private DownloadDir() {
    }

    /**
     * @param param dmUrl 为部署包目录（含 datamodel/）的路径或 file: URL
     * @return 复制后的临时目录
     */
    public static File cloneFile(DeployParam param) throws IOException {
        String dmUrl = param.getDmUrl().trim();
        // Only text starting with file: is parsed as a URI; anything else is a local path, and a
        // relative one is resolved against the working directory.
        Path source = dmUrl.startsWith("file:") ? Paths.get(URI.create(dmUrl)) : Paths.get(dmUrl);
        if (!Files.isDirectory(source)) {
            throw new KDException(BosErrorCode.bOS, new Object[]{"deploy package dir not found: " + dmUrl});
        }
        File tempDir = MQDeployServiceImpl.createTempDir();
        DeployLog.info(param.getTaskId(), param.getFullVer(), DeployCategory.Package, String.format("copy package dir %s to %s", source, tempDir));
        Path target = tempDir.toPath();
        try (Stream<Path> paths = Files.walk(source)) {
            // Files.walk gives the source first and each directory before its contents, so
            // directories exist before files are copied in; existing target files are overwritten.
            for (Path path : (Iterable<Path>) paths::iterator) {
                // Relativize then resolve keeps each entry's place under the source the same under
                // the temp directory.
                Path dest = target.resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(dest);
                } else {
                    Files.copy(path, dest, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return tempDir;
    }
}
