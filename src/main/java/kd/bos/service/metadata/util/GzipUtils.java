package kd.bos.service.metadata.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

/**
 * gzip 压缩文本的解压
 */
public class GzipUtils {

    private GzipUtils() {
    }

    /**
     * Inflates base64 text of gzip-compressed bytes and decodes them with the charset.
     */
    public static String uncompress(String text, String charset) throws IOException {
        byte[] compressed = Base64.getMimeDecoder().decode(text);
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
            return new String(in.readAllBytes(), charset);
        }
    }
}
