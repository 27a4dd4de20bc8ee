// Stand-in of the kd.bos platform: users' details read from the stand-in store (bos_user).
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class UserServiceHelper {

    /** The user's id, number, name, phone and e-mail; an empty map for an unknown user. */
    public static Map<String, Object> getUserInfoByID(long userId) {
        Map<String, Object> info = new HashMap<>();
        DynamicObject user = Store.loadSingle("bos_user", userId);
        if (user != null) {
            info.put("id", user.getPkValue());
            info.put("number", user.getString("number"));
            info.put("name", user.getString("name"));
            info.put("phone", user.getString("phone"));
            info.put("email", user.getString("email"));
        }
        return info;
    }

    /** The ids of the orgs (departments) the user belongs to. */
    public static List<Long> getOrgsUserJoin(long userId) {
        List<Long> orgIds = new ArrayList<>();
        DynamicObject user = Store.loadSingle("bos_user", userId);
        if (user != null && user.getLong("dept") != 0L) {
            orgIds.add(user.getLong("dept"));
        }
        return orgIds;
    }
}
