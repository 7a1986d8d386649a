/*
 * Collects error and warning messages of one deployment; the getters return the live lists, so
 * callers that add to them change this result.
 */
package kd.bos.service.upgrade.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 一次部署的结果：错误信息与警告信息
 */
public class DeployResult {
    private List<String> error = new ArrayList<>();
    private List<String> warn = new ArrayList<>();

    public void addError(String msg) {
        error.add(msg);
    }

    public List<String> getError() {
        return error;
    }

    public List<String> getWarn() {
        return warn;
    }
}
