// Stand-in of the kd.bos platform: filter comparison operators.
package kd.bos.orm.query;

/**
 * Only the equals and in operators are named here; the platform's QCP also declares constants for
 * its other comparison operators, which the QFilter here still accepts as plain strings such as
 * ">" or "like".
 */
public class QCP {
    public static final String equals = "=";
    public static final String in = "in";
}
