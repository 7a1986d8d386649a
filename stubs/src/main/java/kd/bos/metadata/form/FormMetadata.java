/* Stand-in for the platform's form metadata: a FormMetadata document, with its bound entity. */
package kd.bos.metadata.form;

import org.w3c.dom.Document;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;

public class FormMetadata extends AbstractMetadata {

    private EntityMetadata entityMetadata;

    public FormMetadata(Document doc) {
        super(doc);
    }

    public String getEntityId() {
        return attr("EntityId");
    }

    public String getInheritPath() {
        return attr("InheritPath");
    }

    public void bindEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    public EntityMetadata getEntityMetadata() {
        return entityMetadata;
    }
}
