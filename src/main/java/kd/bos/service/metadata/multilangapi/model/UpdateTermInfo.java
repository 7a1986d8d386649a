/*
 * Carries one term update: the metadata number and version, plus form and entity terms, each
 * mapped by term key, then language, to the text value.
 */
package kd.bos.service.metadata.multilangapi.model;

import java.util.Map;

/**
 * 词条更新信息：元数据编码、版本，表单及实体词条（词条 key -> 语种 -> 值）
 */
public class UpdateTermInfo {

    private String number;
    private String ver;
    private Map<String, Map<String, String>> form;
    /**
     * Both maps stay null until their setters run, and the setters keep the caller's map without
     * copying it.
     */
    private Map<String, Map<String, String>> entity;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public Map<String, Map<String, String>> getForm() {
        return form;
    }

    public void setForm(Map<String, Map<String, String>> form) {
        this.form = form;
    }

    public Map<String, Map<String, String>> getEntity() {
        return entity;
    }

    public void setEntity(Map<String, Map<String, String>> entity) {
        this.entity = entity;
    }
}
