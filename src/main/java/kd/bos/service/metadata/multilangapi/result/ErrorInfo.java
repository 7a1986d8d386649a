/*
 * Immutable pair of a metadata number and the message saying why its processing failed, both fixed
 * at construction.
 */
package kd.bos.service.metadata.multilangapi.result;

/**
 * 处理失败的元数据编码及原因
 */
public class ErrorInfo {

    private final String number;
    private final String message;

    public ErrorInfo(String number, String message) {
        this.number = number;
        this.message = message;
    }

    public String getNumber() {
        return number;
    }

    public String getMessage() {
        return message;
    }
}
