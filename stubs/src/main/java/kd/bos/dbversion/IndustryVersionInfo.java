// Stand-in of the kd.bos platform: the version of an installed product.
package kd.bos.dbversion;

public class IndustryVersionInfo {
    private final String version;

    public IndustryVersionInfo(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
