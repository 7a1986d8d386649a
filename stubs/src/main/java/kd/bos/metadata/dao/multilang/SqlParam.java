/* Stand-in for the platform's SQL parameters of one language-row replace: the delete key and the insert values by column. */
package kd.bos.metadata.dao.multilang;

import java.util.Map;

public class SqlParam {

    private Map<String, Object> delParams;
    private Map<String, Object> insParams;

    public Map<String, Object> getDelParams() {
        return delParams;
    }

    public void setDelParams(Map<String, Object> delParams) {
        this.delParams = delParams;
    }

    public Map<String, Object> getInsParams() {
        return insParams;
    }

    public void setInsParams(Map<String, Object> insParams) {
        this.insParams = insParams;
    }
}
