/* Stand-in for the platform's entity design row (t_meta_entitydesign). */
package kd.bos.metadata.entity;

import kd.bos.metadata.AbstractDesignMeta;

public class DesignEntityMeta extends AbstractDesignMeta {

    @Override
    public String getTableName() {
        return "t_meta_entitydesign";
    }
}
