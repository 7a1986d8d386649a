/* Stand-in for the platform's metadata tree node: one element with an Id, its localizable properties and child nodes. */
package kd.bos.metadata.dao.multilang;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class MetaNode {

    private final String id;
    private final String tag;
    private final String modelType;
    private String number;
    final Map<String, LocaleString> props = new LinkedHashMap<>();
    final List<MetaNode> children = new ArrayList<>();

    MetaNode(String id, String tag, String modelType, String number) {
        this.id = id;
        this.tag = tag;
        this.modelType = modelType;
        this.number = number;
    }

    public String getId() {
        return id;
    }

    String getTag() {
        return tag;
    }

    public String getModelType() {
        return modelType;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * The node's Name by locale (empty when it has none).
     */
    public Map<String, String> getName() {
        LocaleString name = props.get("Name");
        return name == null ? new LocaleString() : name;
    }
}
