/*
 * Plain holder for one design-metadata row: its id, number, entity id, inherit path, model type
 * and business app id, plus a per-language set of JSON term rows.
 */
package kd.bos.service.metadata.multilangapi.model;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 元数据设计表信息，jsonData 为按语种（xx_J）存放的 json 词条行
 */
public class MetaInfo {

    private String id;
    private String number;
    private String entityId;
    private String inheritPath;
    private String modelType;
    private String bizAppId;
    /**
     * Created with the object and never reassigned, so it is never null and callers fill it
     * through getJsonData, not a setter.
     */
    private final LocaleString jsonData = new LocaleString();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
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

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    /**
     * Returns the field itself, the same instance on every call, not a copy.
     */
    public LocaleString getJsonData() {
        return jsonData;
    }
}
