// Stand-in of the kd.bos platform: string helpers of the ORM.
package kd.bos.orm.util;

public class StringUtils {
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
