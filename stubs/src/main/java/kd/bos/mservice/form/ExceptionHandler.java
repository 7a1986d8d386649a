/* Stand-in for the platform's service exception handler: the message followed by the exception's text. */
package kd.bos.mservice.form;

public final class ExceptionHandler {

    private ExceptionHandler() {
    }

    public static String HandlerErr(Throwable e, String msg) {
        return msg + " " + e;
    }
}
