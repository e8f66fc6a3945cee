// Stand-in of the host platform: form and entity metadata, read from the classpath's metadata/<id>.json.
package kd.bos.stub;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;

public final class Meta {
    private static final Map<String, Meta> CACHE = new ConcurrentHashMap<>();
    private static final ObjectMapper JSON = new ObjectMapper();

    public final String id;
    public final Map<String, Object> json;
    private MainEntityType type;

    private Meta(String id, Map<String, Object> json) {
        this.id = id;
        this.json = json;
    }

    /** The metadata of a form or entity id, or null when there is none. */
    @SuppressWarnings("unchecked")
    public static Meta of(String id) {
        if (id == null) {
            return null;
        }
        Meta cached = CACHE.get(id);
        if (cached != null) {
            return cached;
        }
        try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + id + ".json")) {
            if (in == null) {
                return null;
            }
            Meta meta = new Meta(id, JSON.readValue(in, Map.class));
            CACHE.putIfAbsent(id, meta);
            return CACHE.get(id);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("bad metadata " + id, e);
        }
    }

    /** Every metadata file on the classpath. */
    public static List<Meta> all() {
        List<Meta> metas = new ArrayList<>();
        try {
            Enumeration<URL> dirs = Meta.class.getClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                String[] names = new File(dirs.nextElement().toURI()).list();
                for (String name : names == null ? new String[0] : names) {
                    if (name.endsWith(".json")) {
                        metas.add(of(name.substring(0, name.length() - 5)));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return metas;
    }

    public String name() {
        Object name = json.get("name");
        return name == null ? id : name.toString();
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> fields() {
        Map<String, String> fields = (Map<String, String>) json.get("fields");
        return fields == null ? Collections.emptyMap() : fields;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, String>> entries() {
        Map<String, Map<String, String>> entries = (Map<String, Map<String, String>>) json.get("entries");
        return entries == null ? Collections.emptyMap() : entries;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> section(String key) {
        return (Map<String, Object>) json.get(key);
    }

    /** The entity type; base data (with number and name) gets a BasedataEntityType. */
    public synchronized MainEntityType type() {
        if (type == null) {
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put("id", "long");
            fields.putAll(fields());
            type = fields.containsKey("number") && fields.containsKey("name")
                ? new BasedataEntityType(id, fields, entries()) : new MainEntityType(id, fields, entries());
            type.setAppId((String) json.get("app"));
        }
        return type;
    }

    /** The entity and entry that an entry table id (metadata "tables") stands for, or null. */
    @SuppressWarnings("unchecked")
    static String[] table(String tableId) {
        for (Meta meta : all()) {
            Map<String, String> tables = (Map<String, String>) meta.json.get("tables");
            if (tables != null && tables.containsKey(tableId)) {
                return new String[] {meta.id, tables.get(tableId)};
            }
        }
        return null;
    }
}
