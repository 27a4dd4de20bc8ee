// Stand-in of the kd.bos platform: the in-memory database behind the service helpers, with undo-logged
// transaction scopes. One store per JVM; it holds the stand-in administrator and root org from the start.
package standin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final Map<String, LinkedHashMap<Long, Map<String, Object>>> TABLES = new HashMap<>();
    /** Ids start above the int range, as the platform's do. */
    private static final AtomicLong IDS = new AtomicLong(3_000_000_000_000L);
    private static final Deque<Scope> SCOPES = new ArrayDeque<>();

    public static final long ADMIN_USER_ID = 1_000_000_000_001L;
    public static final long ROOT_ORG_ID = 1_000_000_000_100L;

    static {
        seed();
    }

    private Store() {
    }

    /** Empties the store and puts back the administrator and the root org. */
    public static synchronized void reset() {
        TABLES.clear();
        SCOPES.clear();
        seed();
    }

    private static void seed() {
        DynamicObject org = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_org"));
        org.set("id", ROOT_ORG_ID);
        org.set("number", "100000");
        org.set("name", "Root organization");
        save(org);
        DynamicObject user = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_user"));
        user.set("id", ADMIN_USER_ID);
        user.set("number", "administrator");
        user.set("name", "Administrator");
        user.set("phone", "13800000000");
        user.set("email", "admin@localhost");
        user.set("dept", ROOT_ORG_ID);
        save(user);
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    // ---------------------------------------------------------------- reading

    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, Object> row : new ArrayList<>(table(type.getName()).values())) {
            DynamicObject object = toObject(type, row);
            if (QFilter.testAll(filters, object)) {
                result.add(object);
            }
        }
        return result;
    }

    /** The object with this pk (a Long, or a numeric String), or null. */
    public static synchronized DynamicObject loadSingle(String entity, Object pk) {
        if (pk == null || String.valueOf(pk).trim().isEmpty()) {
            return null;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Map<String, Object> row;
        try {
            row = table(type.getName()).get(DynamicProperty.toBigDecimal(pk).longValue());
        } catch (RuntimeException notANumber) {
            return null;
        }
        return row == null ? null : toObject(type, row);
    }

    /** A referenced object; a pk that is not stored reads as an object holding only its id. */
    public static DynamicObject loadRef(String entity, Object pk) {
        DynamicObject ref = loadSingle(entity, pk);
        if (ref == null) {
            ref = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
            ref.set("id", pk);
        }
        return ref;
    }

    private static LinkedHashMap<Long, Map<String, Object>> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    private static DynamicObject toObject(DynamicObjectType type, Map<String, Object> row) {
        DynamicObject object = new DynamicObject(type);
        for (IDataEntityProperty property : type.getProperties()) {
            String name = property.getName();
            Object value = row.get(name);
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(name);
                DynamicObjectType rowType = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
                if (value != null) {
                    for (Object child : (List<?>) value) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> childRow = (Map<String, Object>) child;
                        rows.add(toObject(rowType, childRow));
                    }
                }
            } else if (row.containsKey(name)) {
                object.set(name, value);
            }
        }
        return object;
    }

    // ---------------------------------------------------------------- writing

    /** Inserts or updates the object and its entry rows; new objects and rows get their pk. */
    public static synchronized void save(DynamicObject object) {
        DynamicObjectType type = object.getDataEntityType();
        Map<String, Object> row = toRow(object);
        long id = (Long) row.get("id");
        write(type.getName(), id, row);
    }

    private static Map<String, Object> toRow(DynamicObject object) {
        if (DynamicProperty.toBigDecimal(object.getPkValue()).longValue() == 0L) {
            object.set("id", newId());
        }
        Map<String, Object> row = new LinkedHashMap<>();
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (property instanceof DynamicCollectionProperty) {
                List<Map<String, Object>> rows = new ArrayList<>();
                int seq = 0;
                for (DynamicObject child : object.getDynamicObjectCollection(name)) {
                    seq++;
                    if (child.getInt("seq") == 0) {
                        child.set("seq", seq);
                    }
                    rows.add(toRow(child));
                }
                row.put(name, rows);
                continue;
            }
            Object value = object.getRaw(name);
            if (value == null && !((DynamicProperty) property).isRef()) {
                value = ((DynamicProperty) property).defaultValue();
            }
            if (value instanceof DynamicObject) {
                Object pk = ((DynamicObject) value).getPkValue();
                value = pk == null || DynamicProperty.toBigDecimal(pk).longValue() == 0L ? null : DynamicProperty.toBigDecimal(pk).longValue();
            } else if (value instanceof LocaleString) {
                value = ((LocaleString) value).getLocaleValue();
            } else if (value instanceof java.util.Date) {
                value = new java.util.Date(((java.util.Date) value).getTime());
            }
            row.put(name, value);
        }
        return row;
    }

    public static synchronized void delete(String entity, Object pk) {
        String name = EntityMetadataCache.getDataEntityType(entity).getName();
        long id = DynamicProperty.toBigDecimal(pk).longValue();
        if (table(name).containsKey(id)) {
            write(name, id, null);
        }
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<DynamicObject> matches = load(entity, filters);
        for (DynamicObject match : matches) {
            delete(entity, match.getPkValue());
        }
        return matches.size();
    }

    private static void write(String entity, long id, Map<String, Object> row) {
        Map<String, Object> before = table(entity).get(id);
        Scope scope = SCOPES.peek();
        if (scope != null) {
            scope.undo.add(new Object[]{entity, id, before});
        }
        if (row == null) {
            table(entity).remove(id);
        } else {
            table(entity).put(id, row);
        }
    }

    /** Count of stored records of an entity (for the host's reports). */
    public static synchronized int count(String entity) {
        return TABLES.getOrDefault(entity, new LinkedHashMap<>()).size();
    }

    // ---------------------------------------------------------------- transactions

    /** A transaction scope: the writes made while it is the innermost, undone on rollback. */
    public static final class Scope {
        private final List<Object[]> undo = new ArrayList<>();
        private boolean rollback;

        public void markRollback() {
            rollback = true;
        }
    }

    public static synchronized Scope currentScope() {
        return SCOPES.peek();
    }

    public static synchronized Scope beginScope() {
        Scope scope = new Scope();
        SCOPES.push(scope);
        return scope;
    }

    public static synchronized void endScope(Scope scope) {
        SCOPES.remove(scope);
        if (scope.rollback) {
            List<Object[]> undo = new ArrayList<>(scope.undo);
            Collections.reverse(undo);
            for (Object[] step : undo) {
                @SuppressWarnings("unchecked")
                Map<String, Object> before = (Map<String, Object>) step[2];
                if (before == null) {
                    table((String) step[0]).remove((Long) step[1]);
                } else {
                    table((String) step[0]).put((Long) step[1], before);
                }
            }
        }
    }
}
