// Stand-in of the kd.bos platform: the platform's version, a setting (system property kd.bos.version).
package kd.bos.servicehelper.dbversion;

import kd.bos.dbversion.IndustryVersionInfo;

public class IndustryVersionServiceHelper {
    public static IndustryVersionInfo getVersion(String productNumber, String industry) {
        return new IndustryVersionInfo(System.getProperty("kd.bos.version", "6.0.0"));
    }
}
