/*
 * Stand-in for the platform's request context: the account and user of the request, per thread.
 */
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private final String accountId;
    private final long currUserId;

    public RequestContext(String accountId, long currUserId) {
        this.accountId = accountId;
        this.currUserId = currUserId;
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    /**
     * Sets a copy of the given context on this thread, as a worker thread does.
     */
    public static RequestContext copyAndSet(RequestContext ctx) {
        RequestContext copy = ctx == null ? null : new RequestContext(ctx.accountId, ctx.currUserId);
        CURRENT.set(copy);
        return copy;
    }

    public String getAccountId() {
        return accountId;
    }

    public long getCurrUserId() {
        return currUserId;
    }
}
