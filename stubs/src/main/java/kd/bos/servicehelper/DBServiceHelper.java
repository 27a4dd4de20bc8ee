// Stand-in of the kd.bos platform: global id generation (ids above the int range).
package kd.bos.servicehelper;

import standin.Store;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return Store.newId();
    }
}
