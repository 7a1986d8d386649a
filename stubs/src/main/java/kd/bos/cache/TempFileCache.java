/*
 * Stand-in for the platform's temporary file cache: stores a copy of the stream under a temp
 * folder, kept for the given seconds, and answers the file: URL of that copy.
 */
package kd.bos.cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Timer;
import java.util.TimerTask;

public class TempFileCache {
    private static final Timer CLEANER = new Timer("TempFileCache-cleaner", true);

    public String saveAsFullUrl(String name, InputStream in, int timeoutSeconds) throws IOException {
        Path dir = Files.createTempDirectory("tempfilecache-");
        Path file = dir.resolve(new File(name).getName());
        Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        CLEANER.schedule(new TimerTask() {
            @Override
            public void run() {
                file.toFile().delete();
                dir.toFile().delete();
            }
        }, timeoutSeconds * 1000L);
        return file.toUri().toString();
    }
}
