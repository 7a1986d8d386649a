/*
 * Stand-in for the platform's upload check: reads the whole stream, refuses a zip holding another
 * zip or one whose entries expand past MAX_EXPANDED_BYTES, and hands back a stream of the same bytes.
 */
package kd.bos.servicehelper.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class FileCheckUtil {

    static final long MAX_EXPANDED_BYTES = 1L << 30;

    private FileCheckUtil() {
    }

    public static DetectionResult detectNestedZipBomb(InputStream in) {
        byte[] bytes;
        try {
            bytes = in.readAllBytes();
        } catch (IOException e) {
            return new DetectionResult(false, "read file failed: " + e.getMessage(), null);
        }
        long expanded = 0;
        byte[] buf = new byte[8192];
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                // a local file header (PK\3\4) at the start of an entry means a zip inside the zip
                byte[] head = zin.readNBytes(4);
                if (head.length == 4 && head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4) {
                    return new DetectionResult(false, "nested zip file is not allowed: " + entry.getName(), null);
                }
                expanded += head.length;
                int n;
                while (expanded <= MAX_EXPANDED_BYTES && (n = zin.read(buf)) > 0) {
                    expanded += n;
                }
                if (expanded > MAX_EXPANDED_BYTES) {
                    return new DetectionResult(false, "zip file expands past " + MAX_EXPANDED_BYTES + " bytes", null);
                }
            }
        } catch (IOException e) {
            return new DetectionResult(false, "invalid zip file: " + e.getMessage(), null);
        }
        return new DetectionResult(true, null, new ByteArrayInputStream(bytes));
    }

    public static class DetectionResult {
        private final boolean success;
        private final String message;
        private final InputStream stream;

        DetectionResult(boolean success, String message, InputStream stream) {
            this.success = success;
            this.message = message;
            this.stream = stream;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }

        public InputStream getStream() {
            return stream;
        }
    }
}
