// Stand-in of the kd.bos platform: the licence service. This stand-in holds no licence, so every check is refused.
package kd.bos.servicehelper.license;

public class LicenseServiceHelper {

    static final String REFUSED = "当前环境没有有效的产品许可，无法使用该功能，请联系管理员。";

    private LicenseServiceHelper() {
    }

    /** Checks the licence of an application's feature; the stand-in refuses it, whatever is asked. */
    public static LicenseCheckResult checkLicense(String appId, String featureId) {
        return new LicenseCheckResult(false, REFUSED);
    }
}
