/* Stand-in for the platform's metadata tree: the root node of one metadata. */
package kd.bos.metadata.dao.multilang;

public class MetaTree {

    private final MetaNode metaNode;

    MetaTree(MetaNode metaNode) {
        this.metaNode = metaNode;
    }

    public MetaNode getMetaNode() {
        return metaNode;
    }
}
