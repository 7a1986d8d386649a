/* Stand-in for the platform's per-locale entity design row (t_meta_entitydesign_l). */
package kd.bos.metadata.entity;

import kd.bos.metadata.DesignMetaL;

public class DesignEntityMetaL extends DesignMetaL {

    @Override
    public String getTableName() {
        return "t_meta_entitydesign_l";
    }
}
