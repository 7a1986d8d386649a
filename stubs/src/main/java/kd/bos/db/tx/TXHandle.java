/*
 * Stand-in for the platform's transaction handle: closing the scope that opened the transaction
 * commits it, unless markRollback was called on any handle of it.
 */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private final TX.Scope scope;
    private final boolean owner;

    TXHandle(TX.Scope scope, boolean owner) {
        this.scope = scope;
        this.owner = owner;
    }

    public void markRollback() {
        scope.rollback = true;
    }

    @Override
    public void close() {
        if (owner) {
            TX.end(scope);
        }
    }
}
