// Stand-in of the kd.bos platform: what the platform's services were asked to do (permission items
// appended), kept for a run to read.
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Records {
    public static final List<Object[]> PERM_ITEMS = new CopyOnWriteArrayList<>();

    private Records() {
    }

    public static void clear() {
        PERM_ITEMS.clear();
    }
}
