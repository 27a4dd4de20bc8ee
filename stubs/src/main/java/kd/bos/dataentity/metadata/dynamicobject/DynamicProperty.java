// Stand-in of the kd.bos platform: a typed field of an entity, with the conversion of values set to it.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.exception.KDBizException;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    /** text, mltext, long, int, decimal, date, boolean, ref, combo */
    private final String kind;
    private final String refEntity;

    public DynamicProperty(String name, String kind, String refEntity) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
    }

    /** Builds a property from its metadata type ("text", "ref:bos_user", "combo:1=a,2=b", ...). */
    public static DynamicProperty of(String name, String type) {
        if (type.startsWith("ref:")) {
            return new DynamicProperty(name, "ref", type.substring(4));
        }
        if (type.startsWith("combo")) {
            return new kd.bos.entity.property.ComboProp(name, type.length() > 6 ? type.substring(6) : "");
        }
        return new DynamicProperty(name, type, null);
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public boolean isRef() {
        return "ref".equals(kind);
    }

    public Object defaultValue() {
        switch (kind) {
            case "long": return 0L;
            case "int": return 0;
            case "decimal": return BigDecimal.ZERO;
            case "boolean": return Boolean.FALSE;
            case "text": case "combo": return "";
            case "mltext": return new OrmLocaleValue("");
            default: return null;
        }
    }

    /** Converts a value to this field's type, as the platform does on set. */
    public Object convert(Object value) {
        if (value == null) {
            return "ref".equals(kind) || "date".equals(kind) || "mltext".equals(kind) ? null : defaultValue();
        }
        switch (kind) {
            case "text":
            case "combo":
                if (value instanceof LocaleString) {
                    return ((LocaleString) value).getLocaleValue();
                }
                if (value instanceof BigDecimal) {
                    return ((BigDecimal) value).toPlainString();
                }
                return String.valueOf(value);
            case "mltext":
                if (value instanceof OrmLocaleValue) {
                    return value;
                }
                return new OrmLocaleValue(value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : String.valueOf(value));
            case "long":
                return toBigDecimal(value).longValue();
            case "int":
                return toBigDecimal(value).intValue();
            case "decimal":
                return toBigDecimal(value);
            case "boolean":
                if (value instanceof Boolean) {
                    return value;
                }
                String s = String.valueOf(value).trim();
                return "1".equals(s) || "true".equalsIgnoreCase(s);
            case "date":
                if (value instanceof Date) {
                    return value;
                }
                return parseDate(String.valueOf(value));
            case "ref":
                if (value instanceof DynamicObject) {
                    return value;
                }
                if (value instanceof String && ((String) value).trim().isEmpty()) {
                    return null;
                }
                long pk = toBigDecimal(value).longValue();
                return pk == 0L ? null : pk;
            default:
                return value;
        }
    }

    public static Date parseDate(String s) {
        if (s.trim().isEmpty()) {
            return null;
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyyMMdd"};
        for (String p : patterns) {
            try {
                return new SimpleDateFormat(p).parse(s);
            } catch (ParseException ignored) {
                // try the next pattern
            }
        }
        throw new KDBizException("Not a date: " + s);
    }

    public static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof DynamicObject) {
            return toBigDecimal(((DynamicObject) value).getPkValue());
        }
        String s = String.valueOf(value).trim();
        if (s.isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            throw new KDBizException("Not a number: " + s);
        }
    }
}
