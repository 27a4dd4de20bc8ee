// Stand-in of the kd.bos platform: permission constants.
package kd.bos.permission.constant;

public class PermApiConst {
    public static final Long THREE_STRATEGY_3_SECURITY_ENTRYID = 1L;
}
