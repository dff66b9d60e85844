// Stand-in for the host platform's query filter: a condition on a property path, joined with "and"/"or",
// evaluated over the in-memory store.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {

    private static final Pattern CONDITION =
            Pattern.compile("\\s*([\\w.]+)\\s*(>=|<=|!=|<>|=|>|<|not in|in|like|is not null|is null)\\s*(.*?)\\s*", Pattern.CASE_INSENSITIVE);

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    /** Conditions such as "number = ? and enable = true" joined by "and"; each "?" takes the next parameter. */
    public static QFilter of(String expression, Object... params) {
        QFilter result = null;
        int next = 0;
        for (String part : expression.split("(?i)\\s+and\\s+")) {
            Matcher m = CONDITION.matcher(part);
            if (!m.matches()) {
                throw new IllegalArgumentException("unsupported filter: " + part);
            }
            String text = m.group(3);
            Object value;
            if ("?".equals(text)) {
                value = params[next++];
            } else if (text.startsWith("'")) {
                value = text.substring(1, text.length() - 1);
            } else {
                value = text.isEmpty() ? null : text;
            }
            QFilter filter = new QFilter(m.group(1), m.group(2), value);
            result = result == null ? filter : result.and(filter);
        }
        return result;
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[]{"and", other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[]{"or", other});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        for (Object[] nest : nests) {
            copy.nests.add(new Object[]{nest[0], ((QFilter) nest[1]).copy()});
        }
        return copy;
    }

    public List<QFilterNest> getNests(boolean deep) {
        List<QFilterNest> list = new ArrayList<>();
        for (Object[] nest : nests) {
            list.add(new QFilterNest((String) nest[0], (QFilter) nest[1]));
        }
        return list;
    }

    /** A condition joined to this one, with its joining word. */
    public static class QFilterNest {

        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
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

    /** Joins are taken from left to right, as written. */
    public boolean test(DynamicObject record) {
        boolean result = testOwn(record);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(record);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean testOwn(DynamicObject record) {
        List<Object> found = new ArrayList<>();
        collect(record, property.split("\\."), 0, found);
        if (found.isEmpty()) {
            found.add(null);
        }
        for (Object v : found) {
            if (matches(v)) {
                return true;
            }
        }
        return false;
    }

    /** The values at a path; through an entry, one a row. A reference counts as its id. */
    public static void collect(Object current, String[] path, int index, List<Object> out) {
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) current) {
                collect(row, path, index, out);
            }
            return;
        }
        if (index == path.length) {
            out.add(DynamicObject.refId(current));
            return;
        }
        if (current instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) current;
            String rest = String.join(".", java.util.Arrays.copyOfRange(path, index, path.length));
            if (obj.containsProperty(rest)) {
                out.add(DynamicObject.refId(obj.get(rest)));
                return;
            }
            collect(obj.get(path[index]), path, index + 1, out);
        } else if (current != null && index == path.length - 1 && "id".equals(path[index])) {
            out.add(current);
        } else {
            out.add(null);
        }
    }

    private boolean matches(Object v) {
        switch (cp) {
            case "=":
                return same(v, value);
            case "!=":
            case "<>":
                return !same(v, value);
            case "in":
                return values().stream().anyMatch(x -> same(v, x));
            case "not in":
                return values().stream().noneMatch(x -> same(v, x));
            case ">":
                return v != null && compare(v, value) > 0;
            case ">=":
                return v != null && compare(v, value) >= 0;
            case "<":
                return v != null && compare(v, value) < 0;
            case "<=":
                return v != null && compare(v, value) <= 0;
            case "like":
                // Only % and _ become regex wildcards and the rest of the pattern is not quoted,
                // so characters such as . or ( act as regex symbols here, while SQL LIKE matches
                // them literally.
                return v != null && String.valueOf(v).matches(String.valueOf(value).replace("%", ".*").replace("_", "."));
            case "is null":
                return v == null || "".equals(v);
            case "is not null":
                return v != null && !"".equals(v);
            default:
                throw new IllegalArgumentException("unsupported compare: " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return java.util.Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long l : (long[]) value) {
                list.add(l);
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    /** Null equals what the database keeps for an empty value: an empty text, one space, or zero. */
    public static boolean same(Object a, Object b) {
        a = DynamicObject.refId(a);
        b = DynamicObject.refId(b);
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            return other == null || "".equals(other) || " ".equals(other) || other instanceof Number && ((Number) other).doubleValue() == 0;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return truth(a) == truth(b);
        }
        return compare(a, b) == 0;
    }

    private static boolean truth(Object v) {
        String s = String.valueOf(v);
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        a = DynamicObject.refId(a);
        b = DynamicObject.refId(b);
        a = toDate(a);
        b = toDate(b);
        // Two numeric texts, such as "10" and "9", compare as numbers here, so "10" is the
        // greater; a database comparing text columns orders them as text and puts "10" first.
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) v);
        }
        return null;
    }

    /** Java time values compare as dates. */
    private static Object toDate(Object v) {
        if (v instanceof LocalDate) {
            v = ((LocalDate) v).atStartOfDay();
        }
        return v instanceof LocalDateTime ? Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant()) : v;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " more");
    }
}
