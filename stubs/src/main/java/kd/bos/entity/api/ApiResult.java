/* Stand-in for the platform's web-API result: success flag, error code, message and data, serialized as JSON. */
package kd.bos.entity.api;

public class ApiResult {

    private final boolean success;
    private final String errorCode;
    private final String message;
    private final Object data;

    private ApiResult(boolean success, String errorCode, String message, Object data) {
        this.success = success;
        this.errorCode = errorCode;
        this.message = message;
        this.data = data;
    }

    public static ApiResult success(Object data) {
        return new ApiResult(true, "0", null, data);
    }

    public static ApiResult fail(String message) {
        return new ApiResult(false, null, message, null);
    }

    public static ApiResult fail(String errorCode, String message) {
        return new ApiResult(false, errorCode, message, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
