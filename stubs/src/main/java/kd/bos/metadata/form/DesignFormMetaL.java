/* Stand-in for the platform's per-locale form design row (t_meta_formdesign_l, with fversion). */
package kd.bos.metadata.form;

import kd.bos.metadata.DesignMetaL;

public class DesignFormMetaL extends DesignMetaL {

    private Long version;

    @Override
    public String getTableName() {
        return "t_meta_formdesign_l";
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }
}
