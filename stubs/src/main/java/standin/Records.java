// Stand-in of the kd.bos platform: what the platform's services were asked to do (permission items
// appended), kept for a run to read.
package standin;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Records {
    public static final List<Object[]> PERM_ITEMS = new CopyOnWriteArrayList<>();
    /** The orgs the user holds permissions on; null: every org. */
    public static final AtomicReference<List<Long>> PERM_ORGS = new AtomicReference<>();

    private Records() {
    }

    public static void clear() {
        PERM_ITEMS.clear();
        PERM_ORGS.set(null);
    }

    /** Narrows the user's permissions to these orgs (null: every org again). */
    public static void narrowPermOrgs(List<Long> orgIds) {
        PERM_ORGS.set(orgIds);
    }
}
