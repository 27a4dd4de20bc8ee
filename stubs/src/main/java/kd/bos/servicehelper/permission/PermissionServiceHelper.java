// Stand-in of the kd.bos platform: permission service; appended permission items are recorded in
// standin.Records.permItems; the user holds every permission item on every org unless a run narrows
// it to some orgs with standin.Records.narrowPermOrgs.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.api.HasPermOrgResult;

import standin.Records;

public class PermissionServiceHelper {
    public static void appendPermItemAuthUpgrade(List<Object[]> items, Object second) {
        Records.PERM_ITEMS.addAll(items);
    }

    /** The orgs on which the user holds the permission item of the entity in the app. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        List<Long> narrowed = Records.PERM_ORGS.get();
        return narrowed == null ? new HasPermOrgResult(true, null) : new HasPermOrgResult(false, new ArrayList<>(narrowed));
    }
}
