/*
 * Stand-in for the platform's exception: the message is the error code's pattern filled with the args.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }

    public KDException(ErrorCode code, Object... args) {
        super(format(code, args));
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(format(code, args), cause);
    }

    private static String format(ErrorCode code, Object[] args) {
        if (args == null || args.length == 0) {
            return code.getMessage();
        }
        return String.format(code.getMessage(), args[0]);
    }
}
