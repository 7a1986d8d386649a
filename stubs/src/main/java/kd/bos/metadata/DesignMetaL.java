/*
 * Stand-in for the platform's per-locale design row: a plain row (locale id "en_US", fdata a
 * per-locale document) that carries its JSON row (locale id "en_US_J", fdata a JSON map of
 * resource key to text) as refJsonRes.
 */
package kd.bos.metadata;

public abstract class DesignMetaL extends AbstractDesignMeta {

    private String pkId;
    private String localeId;
    private String name;
    private DesignMetaL refJsonRes;

    public String getPkId() {
        return pkId;
    }

    public void setPkId(String pkId) {
        this.pkId = pkId;
    }

    public String getLocaleId() {
        return localeId;
    }

    public void setLocaleId(String localeId) {
        this.localeId = localeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DesignMetaL getRefJsonRes() {
        return refJsonRes;
    }

    public void setRefJsonRes(DesignMetaL refJsonRes) {
        this.refJsonRes = refJsonRes;
    }
}
