/* Stand-in for the platform's localizable property description: a property of one element with its values. */
package kd.bos.metadata.dao.multilang;

import kd.bos.dataentity.entity.LocaleString;

public class PropertyDesc {

    final String nodeId;
    final String elementType;
    final String name;
    final LocaleString value;

    PropertyDesc(String nodeId, String elementType, String name, LocaleString value) {
        this.nodeId = nodeId;
        this.elementType = elementType;
        this.name = name;
        this.value = value;
    }
}
