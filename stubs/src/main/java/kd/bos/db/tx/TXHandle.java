// Stand-in of the kd.bos platform: a transaction scope over the stand-in store; rollback is real.
package kd.bos.db.tx;

import standin.Store;

public class TXHandle implements AutoCloseable {
    private final Store.Scope scope;
    private final boolean owner;
    private boolean closed;

    TXHandle(Store.Scope scope, boolean owner) {
        this.scope = scope;
        this.owner = owner;
    }

    public void markRollback() {
        scope.markRollback();
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (owner) {
            Store.endScope(scope);
        }
    }
}
