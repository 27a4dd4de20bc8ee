// Stand-in of the kd.bos platform: a filter condition, really evaluated against the stand-in's data.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDBizException;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    /** Conditions chained with and/or, evaluated left to right: each item is {"and"|"or", QFilter}. */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Whether all the filters hold for the object (null or empty: true). */
    public static boolean testAll(QFilter[] filters, DynamicObject object) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(object)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean test(DynamicObject object) {
        boolean result = testOwn(object);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(object);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean testOwn(DynamicObject object) {
        for (Object fieldValue : values(object, property)) {
            if (compare(fieldValue)) {
                return true;
            }
        }
        return false;
    }

    /** The values a path reaches: through references, and through every row of an entry. */
    static List<Object> values(DynamicObject object, String path) {
        if (object == null) {
            return Collections.singletonList(null);
        }
        DynamicObjectType type = object.getDataEntityType();
        if (type == null || type.findProperty(path) != null) {
            return Collections.singletonList(unwrap(object.get(path)));
        }
        int dot = path.indexOf('.');
        DynamicProperty head = dot > 0 ? type.findProperty(path.substring(0, dot)) : null;
        if (head == null) {
            throw new KDBizException("Entity " + type.getName() + " has no field " + path);
        }
        String rest = path.substring(dot + 1);
        if (head instanceof DynamicCollectionProperty) {
            List<Object> result = new ArrayList<>();
            for (DynamicObject row : object.getDynamicObjectCollection(head.getName())) {
                result.addAll(values(row, rest));
            }
            return result;
        }
        return values(object.getDynamicObject(head.getName()), rest);
    }

    private static Object unwrap(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        return value;
    }

    private boolean compare(Object field) {
        switch (cp) {
            case "=":
                return eq(field, value);
            case "!=":
            case "<>":
                // With a null field this gives true unless the value is blank, whereas a SQL <>
                // against a NULL column, which is what a platform filter runs as, never matches.
                return !eq(field, value);
            case "in":
                return in(field);
            case "not in":
                return !in(field);
            case "is null":
                // Zero and whitespace-only text also count as null here, unlike SQL IS NULL, which
                // matches only NULL.
                return blank(field);
            case "is not null":
                return !blank(field);
            case "like":
                return field != null && like(String.valueOf(field), String.valueOf(value));
            case "not like":
                // A null field counts as not like here, whereas a SQL NOT LIKE never matches a
                // NULL column.
                return field == null || !like(String.valueOf(field), String.valueOf(value));
            case ">":
                return field != null && order(field, value) > 0;
            case ">=":
                return field != null && order(field, value) >= 0;
            case "<":
                return field != null && order(field, value) < 0;
            case "<=":
                return field != null && order(field, value) <= 0;
            default:
                throw new KDBizException("Unsupported filter operator " + cp);
        }
    }

    private boolean in(Object field) {
        Collection<?> candidates;
        if (value instanceof Collection) {
            candidates = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            candidates = Arrays.asList((Object[]) value);
        } else {
            candidates = Collections.singletonList(value);
        }
        for (Object candidate : candidates) {
            if (eq(field, candidate)) {
                return true;
            }
        }
        return false;
    }

    private static boolean blank(Object v) {
        if (v == null) {
            return true;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue() == 0L;
        }
        return v instanceof String && ((String) v).trim().isEmpty();
    }

    static boolean eq(Object a, Object b) {
        a = unwrap(a);
        b = unwrap(b);
        a = asDate(a, b);
        b = asDate(b, a);
        if (a == null || b == null) {
            // Here null equals 0, blank text and null, while in SQL any comparison with NULL is
            // never true.
            return blank(a) && blank(b);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            return x != null && y != null && x.compareTo(y) == 0;
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }

    /** A value compared with a Date is read as a date, as a database reads a date given as text or milliseconds. */
    private static Object asDate(Object v, Object other) {
        if (!(other instanceof Date) || v == null || v instanceof Date) {
            return v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        try {
            Date date = DynamicProperty.parseDate(String.valueOf(v));
            return date == null ? v : date;
        } catch (KDBizException e) {
            return v;
        }
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(String.valueOf(v)) || "true".equalsIgnoreCase(String.valueOf(v));
    }

    private static BigDecimal number(Object v) {
        try {
            return v instanceof Number ? new BigDecimal(v.toString()) : new BigDecimal(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int order(Object a, Object b) {
        a = asDate(a, b);
        b = asDate(b, a);
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("(" + property + " " + cp + " " + value + ")");
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return text.toString();
    }
}
