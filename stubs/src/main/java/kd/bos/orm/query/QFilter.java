/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nest = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter other) {
        nest.add(new Object[]{"and", other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nest.add(new Object[]{"or", other});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public static QFilter and(QFilter a, QFilter b) {
        return a.and(b);
    }

    public static boolean matches(DynamicObject row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean test(DynamicObject row) {
        boolean result = testSelf(row);
        for (Object[] n : nest) {
            boolean other = ((QFilter) n[1]).test(row);
            result = "and".equals(n[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean testSelf(DynamicObject row) {
        List<Object> actual = new ArrayList<>();
        collect(row, property, actual);
        boolean negative = cp.startsWith("not") || "!=".equals(cp) || "<>".equals(cp);
        if (negative) {
            for (Object a : actual) {
                if (!testOne(a)) {
                    return false;
                }
            }
            return true;
        }
        for (Object a : actual) {
            if (testOne(a)) {
                return true;
            }
        }
        return false;
    }

    private static void collect(Object obj, String path, List<Object> out) {
        if (obj instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) obj) {
                collect(row, path, out);
            }
            if (((DynamicObjectCollection) obj).isEmpty()) {
                out.add(null);
            }
            return;
        }
        if (!(obj instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject row = (DynamicObject) obj;
        if (row.containsProperty(path) || path.endsWith("_id")) {
            Object v = row.get(path);
            // an empty basedata is stored as id 0
            boolean basedata = row.containsProperty(path) && row.getDynamicObjectType().getProperty(path).isBasedata();
            out.add(v == null && basedata ? Long.valueOf(0L) : v);
            return;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            out.add(row.get(path));
            return;
        }
        Object head = row.get(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        if (head instanceof DynamicObjectCollection && !((DynamicObjectCollection) head).isEmpty()
                && ((DynamicObjectCollection) head).get(0).containsProperty("fbasedataid")
                && !rest.startsWith("fbasedataid")) {
            rest = "fbasedataid." + rest;
        }
        collect(head, rest, out);
    }

    private boolean testOne(Object actual) {
        switch (cp) {
            case "=":
                return compare(actual, value) == 0 && (actual != null || value == null);
            case "!=":
            case "<>":
                return compare(actual, value) != 0;
            case ">":
                return actual != null && compare(actual, value) > 0;
            case ">=":
                return actual != null && compare(actual, value) >= 0;
            case "<":
                return actual != null && compare(actual, value) < 0;
            case "<=":
                return actual != null && compare(actual, value) <= 0;
            case "in":
                return in(actual);
            case "not in":
                return !in(actual);
            case "like":
                return like(actual);
            case "not like":
                return !like(actual);
            case "is null":
                return actual == null || "".equals(actual);
            case "is not null":
                return actual != null && !"".equals(actual);
            default:
                throw new IllegalArgumentException("unsupported cp " + cp);
        }
    }

    private boolean in(Object actual) {
        Collection<?> values;
        if (value instanceof Collection) {
            values = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            values = Arrays.asList((Object[]) value);
        } else if (value instanceof long[]) {
            values = Arrays.stream((long[]) value).boxed().collect(java.util.stream.Collectors.toList());
        } else {
            values = java.util.Collections.singletonList(value);
        }
        for (Object v : values) {
            if (compare(actual, v) == 0) {
                return true;
            }
        }
        return false;
    }

    private boolean like(Object actual) {
        if (actual == null) {
            return false;
        }
        String regex = java.util.regex.Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
        return normalize(actual).toString().matches(regex);
    }

    private static Object normalize(Object v) {
        if (v instanceof DynamicObject) {
            return normalize(((DynamicObject) v).getPkValue());
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return v;
    }

    /** Compares values of mixed kinds: numbers by value, objects by id, booleans as "1"/"0". */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        Object x = normalize(a);
        Object y = normalize(b);
        if (x == null || y == null) {
            if ((x == null || "".equals(x)) && (y == null || "".equals(y))) {
                return 0;
            }
            return x == null ? -1 : 1;
        }
        if (x instanceof BigDecimal && !(y instanceof BigDecimal)) {
            try {
                y = new BigDecimal(y.toString());
            } catch (NumberFormatException e) {
                x = x.toString();
            }
        } else if (y instanceof BigDecimal && !(x instanceof BigDecimal)) {
            try {
                x = new BigDecimal(x.toString());
            } catch (NumberFormatException e) {
                y = y.toString();
            }
        }
        if (x instanceof Comparable && x.getClass() == y.getClass()) {
            return ((Comparable) x).compareTo(y);
        }
        return x.toString().compareTo(y.toString());
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nest.isEmpty() ? "" : " " + nest.size() + " more");
    }
}
