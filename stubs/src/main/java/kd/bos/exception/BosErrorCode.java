/*
 * Stand-in for the platform's error codes that this module uses.
 */
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode bOS = new ErrorCode("bos", "%s");
    public static final ErrorCode methodInvocation = new ErrorCode("methodInvocation", "%s");

    private BosErrorCode() {
    }
}
