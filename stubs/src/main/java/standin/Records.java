// Stand-in of the kd.bos platform: what the platform's services were asked to do (permission items
// appended), kept for a run to read, and the rights a run takes from the user.
package standin;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public final class Records {
    public static final List<Object[]> PERM_ITEMS = new CopyOnWriteArrayList<>();
    /** The orgs the user holds permissions on; null: every org. */
    public static final AtomicReference<List<Long>> PERM_ORGS = new AtomicReference<>();
    /** Operations the user holds no right to, as "entity.opKey"; the operation engine refuses them. */
    public static final Set<String> DENIED_OPS = new CopyOnWriteArraySet<>();

    private Records() {
    }

    public static void clear() {
        PERM_ITEMS.clear();
        PERM_ORGS.set(null);
        DENIED_OPS.clear();
    }

    /** Narrows the user's permissions to these orgs (null: every org again). */
    public static void narrowPermOrgs(List<Long> orgIds) {
        PERM_ORGS.set(orgIds);
    }
}
