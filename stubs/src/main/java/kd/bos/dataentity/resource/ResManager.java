// Stand-in of the kd.bos platform: resource lookup; returns the given text unchanged.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        // resourceId, systemType and args are all ignored here, so no localised text is looked up
        // and args are never applied to the description.
        return description;
    }
}
