// Stand-in of the host platform: cache of base data control results, by type and key.
package kd.bos.basedata.cache;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BaseDataCtrlCacheMrg {

    private static final Map<String, Set<Long>> CACHE = new ConcurrentHashMap<>();

    public static String getType4BaseDataFilter() {
        return "basedatafilter";
    }

    public static void clearCache(String type, String key) {
        CACHE.remove(type + "/" + key);
    }

    /** Stand-in only: drops every entry (the store calls it when it is cleared). */
    public static void clear() {
        CACHE.clear();
    }

    /** Stand-in only. */
    public static Set<Long> get(String type, String key) {
        return CACHE.get(type + "/" + key);
    }

    /** Stand-in only. */
    public static void put(String type, String key, Set<Long> value) {
        CACHE.put(type + "/" + key, value);
    }
}
