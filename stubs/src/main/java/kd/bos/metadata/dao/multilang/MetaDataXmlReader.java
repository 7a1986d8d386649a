/*
 * Stand-in for the platform's design-row reader: reads the main row of one id (the design table is
 * that of the data entity type's class) and its per-locale rows of the given locales, and builds
 * the tree of its elements with their localized values.
 */
package kd.bos.metadata.dao.multilang;

import java.util.List;

import org.w3c.dom.Element;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetadataDao;

public class MetaDataXmlReader {

    private final String id;
    private final DataEntityType dataEntityType;
    private final List<String> locales;
    private MetaTree metaTree;

    public MetaDataXmlReader(String id, DataEntityType dataEntityType, List<String> locales) {
        this.id = id;
        this.dataEntityType = dataEntityType;
        this.locales = locales;
    }

    public void readData() {
        String table = ((AbstractDesignMeta) dataEntityType.createInstance()).getTableName();
        AbstractMetadata meta = MetadataDao.readDesign(table, id, locales, true);
        if (meta == null) {
            throw new KDBizException("metadata " + id + " not exists in " + table);
        }
        Element root = meta.getRoot();
        MetaNode node = new MetaNode(meta.getId(), root.getTagName(), meta.getModelType(), meta.getNumber());
        fill(root, node);
        metaTree = new MetaTree(node);
    }

    private static void fill(Element element, MetaNode node) {
        for (Element child : AbstractMetadata.children(element)) {
            if (child.hasAttribute("Id")) {
                MetaNode childNode = new MetaNode(child.getAttribute("Id"), child.getTagName(), null, null);
                node.children.add(childNode);
                fill(child, childNode);
            } else if (AbstractMetadata.isProperty(child)) {
                LocaleString value = new LocaleString();
                for (Element loc : AbstractMetadata.children(child)) {
                    value.put(loc.getTagName(), loc.getTextContent());
                }
                node.props.put(child.getTagName(), value);
            } else {
                fill(child, node);
            }
        }
    }

    public MetaTree getMetaTree() {
        return metaTree;
    }
}
