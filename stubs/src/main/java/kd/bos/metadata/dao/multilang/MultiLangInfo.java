/* Stand-in for the platform's analysis result of one form: its entries, entity entries, names and SQL params. */
package kd.bos.metadata.dao.multilang;

import java.util.List;
import java.util.Map;

public class MultiLangInfo {

    private final String number;
    private String id;
    private Map<String, String> name;
    private Map<String, String> inheritPath;
    private List<LocalDetailItem> form;
    private List<LocalDetailItem> entity;
    private Map<String, SqlParam> sqlParam;

    public MultiLangInfo(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Map<String, String> getName() {
        return name;
    }

    public void setName(Map<String, String> name) {
        this.name = name;
    }

    public Map<String, String> getInheritPath() {
        return inheritPath;
    }

    public void setInheritPath(Map<String, String> inheritPath) {
        this.inheritPath = inheritPath;
    }

    public List<LocalDetailItem> getForm() {
        return form;
    }

    public void setForm(List<LocalDetailItem> form) {
        this.form = form;
    }

    public List<LocalDetailItem> getEntity() {
        return entity;
    }

    public void setEntity(List<LocalDetailItem> entity) {
        this.entity = entity;
    }

    public Map<String, SqlParam> getSqlParam() {
        return sqlParam;
    }

    public void setSqlParam(Map<String, SqlParam> sqlParam) {
        this.sqlParam = sqlParam;
    }
}
