/*
 * Immutable pair of the version and the language list used when saving language rows; the list is
 * kept as passed.
 */
package kd.bos.service.metadata.util;

import java.util.List;

/**
 * 多语言保存参数：版本号及要保存的语种
 */
public class MultiParam {

    private final Long version;
    private final List<String> langs;

    public MultiParam(Long version, List<String> langs) {
        this.version = version;
        this.langs = langs;
    }

    public Long getVersion() {
        return version;
    }

    public List<String> getLangs() {
        return langs;
    }
}
