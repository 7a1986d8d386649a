/*
 * Stand-in for the platform's language writer: writes localized values into a metadata object.
 * Each item maps a key ("<bundle>.<id>.<Prop>", or "<id>.<Prop>" without bundle) to its values
 * by locale; keys of no element of the metadata are skipped.
 */
package kd.bos.metadata.lang;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;

public class LangWriter {

    private static final Log log = LogFactory.getLog(LangWriter.class);

    private final AbstractMetadata metadata;
    private final List<Map<String, Map<String, Object>>> items;

    public LangWriter(Object binder, AbstractMetadata metadata, List<Map<String, Map<String, Object>>> items) {
        this.metadata = metadata;
        this.items = items;
    }

    public void setLoaceValue(List<String> langs) {
        for (Map<String, Map<String, Object>> item : items) {
            for (Map.Entry<String, Map<String, Object>> entry : item.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                String resId = metadata.toResId(entry.getKey());
                for (String lang : langs) {
                    Object value = entry.getValue().get(lang);
                    if (value != null && !metadata.setLocaleValue(resId, lang, value.toString())) {
                        log.warn("no element for resource " + entry.getKey() + " in metadata " + metadata.getNumber());
                    }
                }
            }
        }
    }
}
