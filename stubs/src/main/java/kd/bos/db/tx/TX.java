// Stand-in of the kd.bos platform: opens transaction scopes on the stand-in store.
package kd.bos.db.tx;

import standin.Store;

public class TX {
    /** Joins the current scope, or opens one when there is none. */
    public static TXHandle required() {
        Store.Scope current = Store.currentScope();
        return current != null ? new TXHandle(current, false) : new TXHandle(Store.beginScope(), true);
    }

    /** Opens a scope independent of the current one. */
    public static TXHandle requiresNew() {
        return new TXHandle(Store.beginScope(), true);
    }
}
