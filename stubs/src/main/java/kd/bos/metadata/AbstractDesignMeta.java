/* Stand-in for the platform's design row: one row of a design table (fdata holds the document). */
package kd.bos.metadata;

public abstract class AbstractDesignMeta {

    private String id;
    private String number;
    private String dataXml;
    private String modelType;
    private String bizappId;

    /**
     * The design table the row lives in.
     */
    public abstract String getTableName();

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

    public String getDataXml() {
        return dataXml;
    }

    public void setDataXml(String dataXml) {
        this.dataXml = dataXml;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public String getBizappId() {
        return bizappId;
    }

    public void setBizappId(String bizappId) {
        this.bizappId = bizappId;
    }
}
