// Stand-in of the kd.bos platform: permission service; appended permission items are recorded in
// standin.Records.permItems.
package kd.bos.servicehelper.permission;

import java.util.List;

import standin.Records;

public class PermissionServiceHelper {
    public static void appendPermItemAuthUpgrade(List<Object[]> items, Object second) {
        Records.PERM_ITEMS.addAll(items);
    }
}
