/*
 * Stand-in for the platform's entry extraction: lists the localizable properties of a metadata
 * tree (the root's first, then each element's in document order, Name first) and turns those that have a text
 * in the filter locale into entries: id "<element type>.<property>", resource id
 * "<element id>.<property>", value the property's texts by locale.
 */
package kd.bos.metadata.dao.multilang;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.AbstractMetadata;

public class DifferenceExtractionEntryBuilder {

    private final MetaNode metaNode;
    private final List<PropertyDesc> propertyDescList = new ArrayList<>();

    public DifferenceExtractionEntryBuilder(MetaNode metaNode, String id, String modelType) {
        this.metaNode = metaNode;
    }

    public void build() {
        propertyDescList.clear();
        collect(metaNode);
    }

    private void collect(MetaNode node) {
        // the name of an element comes before its other properties
        if (node.props.containsKey("Name")) {
            propertyDescList.add(new PropertyDesc(node.getId(), node.getTag(), "Name", node.props.get("Name")));
        }
        for (Map.Entry<String, LocaleString> prop : node.props.entrySet()) {
            if (!"Name".equals(prop.getKey())) {
                propertyDescList.add(new PropertyDesc(node.getId(), node.getTag(), prop.getKey(), prop.getValue()));
            }
        }
        for (MetaNode child : node.children) {
            collect(child);
        }
    }

    public List<PropertyDesc> getPropertyDescList() {
        return propertyDescList;
    }

    public List<LocalDetailItem> getRes(List<PropertyDesc> propertyDescs, String filterLang) {
        List<LocalDetailItem> items = new ArrayList<>(propertyDescs.size());
        for (PropertyDesc desc : propertyDescs) {
            if (StringUtils.isBlank(desc.value.get(filterLang))) {
                continue;
            }
            LocalDetailItem item = new LocalDetailItem();
            item.setId(desc.elementType + "." + desc.name);
            item.setPropname(desc.name);
            item.setResid(AbstractMetadata.replaceId(desc.nodeId) + "." + desc.name);
            LocaleString value = new LocaleString();
            value.putAll(desc.value);
            item.setValue(value);
            items.add(item);
        }
        return items;
    }
}
