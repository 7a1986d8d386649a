/* Stand-in for the platform's translatable entry: entry id, property name, resource id and texts by locale. */
package kd.bos.metadata.dao.multilang;

import kd.bos.dataentity.entity.LocaleString;

public class LocalDetailItem {

    private String id;
    private String propname;
    private String resid;
    private LocaleString value;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPropname() {
        return propname;
    }

    public void setPropname(String propname) {
        this.propname = propname;
    }

    public String getResid() {
        return resid;
    }

    public void setResid(String resid) {
        this.resid = resid;
    }

    public LocaleString getValue() {
        return value;
    }

    public void setValue(LocaleString value) {
        this.value = value;
    }
}
