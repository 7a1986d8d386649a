/* Stand-in for the platform's form design row (t_meta_formdesign; forms and print templates). */
package kd.bos.metadata.form;

import kd.bos.metadata.AbstractDesignMeta;

public class DesignFormMeta extends AbstractDesignMeta {

    private String entityId;
    private String inheritPath;

    @Override
    public String getTableName() {
        return "t_meta_formdesign";
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getInheritPath() {
        return inheritPath;
    }

    public void setInheritPath(String inheritPath) {
        this.inheritPath = inheritPath;
    }
}
