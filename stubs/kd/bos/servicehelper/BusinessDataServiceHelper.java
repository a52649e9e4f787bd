package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform: the business data of the bills the host has saved (the example saves them with save),
 * held in memory by entity and primary key. Loads return whole objects, whatever fields are named.
 */
public class BusinessDataServiceHelper {
    private static final Map<String, Map<Object, DynamicObject>> STORE = new ConcurrentHashMap<>();

    public static void save(DynamicObject... bills) {
        for (DynamicObject bill : bills) {
            STORE.computeIfAbsent(bill.getDataEntityType().getName(), k -> new LinkedHashMap<>()).put(bill.getPkValue(), bill);
        }
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /**
     * The fields argument is ignored and whole stored objects are returned, unlike the platform's
     * load, which fills only the named properties.
     */
    public static DynamicObject[] load(String entityName, String fields, QFilter[] filters) {
        return STORE.getOrDefault(entityName, new LinkedHashMap<>()).values().stream()
                .filter(o -> Arrays.stream(filters).allMatch(f -> f.test(o))).toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(String entityName, String fields, QFilter[] filters) {
        DynamicObject[] found = load(entityName, fields, filters);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingleFromCache(String entityName, String fields, QFilter[] filters) {
        // No cache here: this reads the same in-memory store as loadSingle.
        return loadSingle(entityName, fields, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> found = new LinkedHashMap<>();
        for (DynamicObject o : load(entityName, "id", new QFilter[]{new QFilter("id", "in", pks)})) {
            found.put(o.getPkValue(), o);
        }
        return found;
    }
}
