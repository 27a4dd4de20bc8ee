// Stand-in of the kd.bos platform: the request context of the stand-in administrator in the root org.
package kd.bos.context;

import kd.bos.lang.Lang;
import standin.Store;

public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();

    /**
     * One context is shared by every thread and request, whereas the platform returns the context
     * of the current request.
     */
    public static RequestContext get() {
        return CONTEXT;
    }

    public long getUserId() {
        return Store.ADMIN_USER_ID;
    }

    public long getOrgId() {
        return Store.ROOT_ORG_ID;
    }

    public Lang getLang() {
        return Lang.zh_CN;
    }
}
