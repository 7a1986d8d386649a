/*
 * Stand-in for the platform's implicit-transaction hint: it only marks the scope.
 */
package kd.bos.db.tx;

public class TXImplicitHint implements AutoCloseable {
    private TXImplicitHint() {
    }

    public static TXImplicitHint newHint(boolean implicit) {
        return new TXImplicitHint();
    }

    @Override
    public void close() {
    }
}
