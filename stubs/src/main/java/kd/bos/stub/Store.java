// Stand-in of the host platform: the in-memory data store that loads, saves and queries entities.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final Map<String, Map<Long, DynamicObject>> DATA = new ConcurrentHashMap<>();
    private static final AtomicLong SEQUENCE = new AtomicLong(1);

    private Store() {
    }

    public static void clear() {
        DATA.clear();
        SEQUENCE.set(1);
        BaseDataCtrlCacheMrg.clear();
    }

    public static long nextId() {
        return SEQUENCE.getAndIncrement();
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return DATA.computeIfAbsent(entity, k -> new ConcurrentSkipListMap<>());
    }

    /** A new record: booleans false, enabled, and the current org as creating org, as the host does for base data. */
    public static DynamicObject create(String entity) {
        Meta meta = Meta.of(entity);
        DynamicObject obj = new DynamicObject(meta.type());
        meta.fields().forEach((field, type) -> {
            if ("boolean".equals(type)) {
                obj.set(field, false);
            }
        });
        if (meta.fields().containsKey("enable")) {
            obj.set("enable", "1");
        }
        if (meta.fields().containsKey("createorg") && RequestContext.get() != null) {
            obj.set("createorg", RequestContext.get().getOrgId());
        }
        return obj;
    }

    /**
     * Saves a new record of the entity with the given field/value pairs (as a user enters them); a pair of an entry
     * and a map of field values adds a row to that entry. Returns the record's id.
     */
    public static long save(String entity, Object... fieldValues) {
        DynamicObject obj = create(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            String field = (String) fieldValues[i];
            if (fieldValues[i + 1] instanceof Map) {
                DynamicObject row = new DynamicObject(obj.getDynamicObjectType().entryType(field));
                ((Map<?, ?>) fieldValues[i + 1]).forEach((key, value) -> row.set((String) key, value));
                obj.getDynamicObjectCollection(field).add(row);
            } else {
                obj.set(field, fieldValues[i + 1]);
            }
        }
        save(obj);
        return obj.getLong("id");
    }

    /** Saves a copy of the record: ids from one sequence, entry rows numbered, tree fields kept right. */
    public static synchronized void save(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        long id = obj.getLong("id");
        if (id == 0L) {
            id = nextId();
            obj.set("id", id);
        } else {
            SEQUENCE.accumulateAndGet(id + 1, Math::max);
        }
        for (String entry : Meta.of(entity).entries().keySet()) {
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(entry);
            for (int i = 0; i < rows.size(); i++) {
                rows.get(i).set("seq", i + 1);
                if (rows.get(i).getLong("id") == 0L) {
                    rows.get(i).set("id", nextId());
                }
            }
        }
        DynamicObject old = table(entity).put(id, obj.copy());
        if (isTree(entity)) {
            keepTree(entity, table(entity).get(id));
            if (old != null && old.getLong("parent_id") != obj.getLong("parent_id")) {
                keepLeaf(entity, old.getLong("parent_id"));
            }
            for (String field : List.of("longnumber", "level", "isleaf")) {
                obj.set(field, table(entity).get(id).get(field));
            }
        }
    }

    public static synchronized void delete(String entity, Object id) {
        DynamicObject old = table(entity).remove(Long.valueOf(id.toString()));
        if (old != null && isTree(entity)) {
            keepLeaf(entity, old.getLong("parent_id"));
        }
    }

    private static boolean isTree(String entity) {
        return entity.equals(Meta.of(entity).fields().get("parent")) && Meta.of(entity).fields().containsKey("longnumber");
    }

    private static List<DynamicObject> children(String entity, long parentId) {
        return table(entity).values().stream().filter(o -> o.getLong("parent_id") == parentId).toList();
    }

    private static void keepTree(String entity, DynamicObject node) {
        DynamicObject parent = node.getDynamicObject("parent");
        node.set("longnumber", parent == null ? node.getString("number")
            : parent.getString("longnumber") + "!" + node.getString("number"));
        node.set("level", parent == null ? 1L : parent.getLong("level") + 1);
        keepLeaf(entity, node.getLong("id"));
        if (parent != null) {
            parent.set("isleaf", false);
        }
        children(entity, node.getLong("id")).forEach(child -> keepTree(entity, child));
    }

    private static void keepLeaf(String entity, long id) {
        DynamicObject node = table(entity).get(id);
        if (node != null) {
            node.set("isleaf", children(entity, id).isEmpty());
        }
    }

    /** The stored record itself (shared: the same id gives the same instance), or null. */
    public static DynamicObject get(String entity, Object id) {
        try {
            return id == null ? null : table(entity).get(Long.valueOf(id.toString()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Copies of the stored records that match every filter, by id. */
    public static List<DynamicObject> find(String entity, QFilter... filters) {
        return table(entity).values().stream().filter(o -> matches(o, filters)).map(DynamicObject::copy)
            .collect(Collectors.toList());
    }

    /** Whether a record matches every filter; a filter on an entry's field matches when one row does. */
    public static boolean matches(DynamicObject obj, QFilter... filters) {
        List<QFilter> all = nonNull(filters);
        String entry = entryOf(obj.getDataEntityType(), all.stream().flatMap(f -> f.properties().stream()));
        if (entry == null) {
            return all.stream().allMatch(f -> f.test(path -> eval(obj, null, path)));
        }
        return obj.getDynamicObjectCollection(entry).stream()
            .anyMatch(row -> all.stream().allMatch(f -> f.test(path -> eval(obj, row, path))));
    }

    /**
     * Rows of the selected paths (keys as written). A path through an entry gives one row per entry row; an
     * entry's table id (metadata "tables") gives its rows with the owner's id. A plain reference gives its id.
     */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy,
        int top) {
        Function<String, String> rewrite = Function.identity();
        String entry = null;
        if (Meta.of(entity) == null) {
            String[] table = Meta.table(entity);
            entity = table[0];
            entry = table[1];
            String prefix = entry + ".";
            rewrite = path -> "id".equals(path) ? path : prefix + path;
        }
        Function<String, String> paths = rewrite;
        List<String> select = Arrays.stream(fields.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
        List<String[]> order = orderBy == null || orderBy.isBlank() ? List.of()
            : Arrays.stream(orderBy.split(",")).map(s -> s.trim().split("\\s+")).toList();
        List<QFilter> all = nonNull(filters);
        if (entry == null) {
            entry = entryOf(Meta.of(entity).type(), Stream.of(select.stream(), order.stream().map(o -> o[0]),
                all.stream().flatMap(f -> f.properties().stream())).flatMap(s -> s));
        }
        String through = entry;
        List<DynamicObject[]> found = new ArrayList<>();
        for (DynamicObject obj : table(entity).values()) {
            List<DynamicObject> rows = through == null ? Arrays.asList((DynamicObject) null)
                : obj.getDynamicObjectCollection(through);
            for (DynamicObject row : rows) {
                if (all.stream().allMatch(f -> f.test(path -> eval(obj, row, paths.apply(path))))) {
                    found.add(new DynamicObject[] {obj, row});
                }
            }
        }
        Comparator<DynamicObject[]> sort = (a, b) -> 0;
        for (String[] key : order) {
            Comparator<DynamicObject[]> by = (a, b) -> QFilter.compare(eval(a[0], a[1], paths.apply(key[0])),
                eval(b[0], b[1], paths.apply(key[0])));
            sort = sort.thenComparing(key.length > 1 && "desc".equalsIgnoreCase(key[1]) ? by.reversed() : by);
        }
        DynamicObjectCollection result = new DynamicObjectCollection();
        found.stream().sorted(sort).limit(top < 0 ? Long.MAX_VALUE : top).forEach(ctx -> {
            DynamicObject row = new DynamicObject(null);
            select.forEach(path -> row.set(path, eval(ctx[0], ctx[1], paths.apply(path))));
            result.add(row);
        });
        return result;
    }

    private static List<QFilter> nonNull(QFilter[] filters) {
        return filters == null ? List.of() : Arrays.stream(filters).filter(Objects::nonNull).toList();
    }

    private static String entryOf(DynamicObjectType type, Stream<String> paths) {
        return paths.map(path -> path.split("\\.")[0]).filter(first -> type.entryType(first) != null).findFirst()
            .orElse(null);
    }

    /** The value of a dotted path, read through references (from the store) and the given entry row. */
    private static Object eval(DynamicObject obj, DynamicObject row, String path) {
        String[] segments = path.split("\\.");
        DynamicObject current = obj;
        int i = 0;
        if (row != null && obj.getDataEntityType().entryType(segments[0]) != null) {
            current = row;
            i = 1;
        }
        for (; current != null; i++) {
            String segment = segments[i];
            DynamicObjectType type = current.getDataEntityType();
            boolean reference = type != null && type.fieldType(segment) != null
                && Meta.of(type.fieldType(segment)) != null;
            if (i == segments.length - 1) {
                return reference ? current.get(segment + "_id") : current.get(segment);
            }
            current = current.getDynamicObject(segment);
        }
        return null;
    }
}
