/* Stand-in for the platform's form configuration: reads a script resource as UTF-8 text. */
package kd.bos.form;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class FormConfig {

    private FormConfig() {
    }

    public static String getContent(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
