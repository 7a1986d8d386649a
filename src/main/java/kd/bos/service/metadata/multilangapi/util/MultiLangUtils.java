/*
 * Static helper with no instances that builds the text of an empty XML document whose one
 * self-closing element takes the caller's name.
 */
package kd.bos.service.metadata.multilangapi.util;

/**
 * 在线多语工具
 */
public class MultiLangUtils {

    private MultiLangUtils() {
    }

    /**
     * 空元数据文档，如 getBlankMetaXml("FormMetadata") 得到 &lt;FormMetadata/&gt;
     */
    public static String getBlankMetaXml(String root) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "\n" +
                "<" + root + "/>";
    }
}
