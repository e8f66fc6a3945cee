// Stand-in of the host platform: a query condition, evaluated by the in-memory store on normalized values.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** The property's value is among the values of another entity's column ("entity.field"). */
    public static QFilter join(String property, String joinEntityProperty) {
        return new QFilter(property, "join", joinEntityProperty);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public Object getValue() {
        return value;
    }

    /** Every property path this filter and its nested filters read. */
    public List<String> properties() {
        List<String> paths = new ArrayList<>(List.of(property));
        nests.forEach(nest -> paths.addAll(((QFilter) nest[1]).properties()));
        return paths;
    }

    /** Evaluates the filter, reading property paths through the given function; and/or apply left to right. */
    public boolean test(Function<String, Object> paths) {
        boolean result = compare(paths.apply(property));
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(paths);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean compare(Object actual) {
        switch (cp) {
            case "=":
                return compare(actual, value) == 0;
            case "!=":
            case "<>":
                return compare(actual, value) != 0;
            case ">":
                return compare(actual, value) > 0;
            case ">=":
                return compare(actual, value) >= 0;
            case "<":
                return compare(actual, value) < 0;
            case "<=":
                return compare(actual, value) <= 0;
            case "in":
                return values(value).stream().anyMatch(v -> compare(actual, v) == 0);
            case "not in":
                return values(value).stream().noneMatch(v -> compare(actual, v) == 0);
            // Only % is a wildcard here, matching any run of characters, and the whole text must
            // match; _ matches itself, unlike SQL LIKE, where it stands for any single character.
            case "like":
                return Pattern.compile(Arrays.stream(String.valueOf(value).split("%", -1)).map(Pattern::quote)
                    .reduce((a, b) -> a + ".*" + b).orElse(""), Pattern.DOTALL).matcher(text(actual)).matches();
            case "join":
                String[] target = value.toString().split("\\.", 2);
                return Store.query(target[0], target[1], null, null, -1).stream()
                    .anyMatch(row -> compare(actual, row.get(target[1])) == 0);
            default:
                throw new IllegalArgumentException("unknown operator " + cp);
        }
    }

    private static Collection<?> values(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().toList();
        }
        return value == null ? List.of() : List.of(value);
    }

    private static String text(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? "" : value.toString();
    }

    /** Normalized form: numbers and numeric texts as numbers, Boolean as "1"/"0", null as "". */
    private static Object normalize(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Date) {
            return BigDecimal.valueOf(((Date) value).getTime());
        }
        String text = text(value);
        return text.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(text) : text;
    }

    /** Compares two values in their normalized form. */
    public static int compare(Object a, Object b) {
        Object x = normalize(a);
        Object y = normalize(b);
        if (x instanceof BigDecimal && y instanceof BigDecimal) {
            return ((BigDecimal) x).compareTo((BigDecimal) y);
        }
        return x.toString().compareTo(y.toString());
    }
}
