/* Stand-in for the platform's entity metadata: an EntityMetadata document. */
package kd.bos.metadata.entity;

import org.w3c.dom.Document;

import kd.bos.metadata.AbstractMetadata;

public class EntityMetadata extends AbstractMetadata {

    public EntityMetadata(Document doc) {
        super(doc);
    }
}
