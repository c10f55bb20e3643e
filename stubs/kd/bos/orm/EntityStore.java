/*
 * Stand-in for the host platform's entity persistence, on the embedded database: load (whole
 * objects: entries as collections in seq order, references as the referenced objects' headers),
 * save (insert or update the header and every entry row; entry rows no longer in a collection are
 * deleted; seq follows the collection order; a missing id is generated), delete (header and
 * entries) and exists.
 */
package kd.bos.orm;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.Database;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.orm.query.EntityQuery;

public final class EntityStore {

    private EntityStore() {
    }

    /**
     * The objects of these ids that exist, in the order of the ids.
     */
    public static List<DynamicObject> load(MainEntityType type, Collection<?> pks) {
        try (Connection c = Database.connect()) {
            Map<Object, DynamicObject> loaded = loadRows(c, type, type.getPkColumn(), keys(pks, type), true, new IdentityHashMap<>());
            List<DynamicObject> result = new ArrayList<>();
            for (Object pk : pks) {
                DynamicObject obj = loaded.get(toColumn(pk, keyClass(type)));
                if (obj != null) {
                    result.add(obj);
                }
            }
            return result;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static void save(Collection<DynamicObject> objects) {
        try (Connection c = Database.connect()) {
            c.setAutoCommit(false);
            for (DynamicObject obj : objects) {
                saveRow(c, (EntityType) obj.getDataEntityType(), obj, null);
            }
            c.commit();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Deletes the objects of these ids with their entries; gives the number of headers deleted.
     */
    public static int delete(MainEntityType type, Collection<?> pks) {
        try (Connection c = Database.connect()) {
            c.setAutoCommit(false);
            int count = deleteRows(c, type, keys(pks, type));
            c.commit();
            return count;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static boolean exists(MainEntityType type, Object pk) {
        try (Connection c = Database.connect();
                PreparedStatement ps = c.prepareStatement("SELECT 1 FROM " + type.getAlias() + " WHERE " + type.getPkColumn() + " = ?")) {
            ps.setObject(1, toColumn(pk, keyClass(type)));
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    // rows of the table whose keyColumn is one of keys, by id, each with its keyColumn value in
    // keyOfRow; with entries and references when full
    private static Map<Object, DynamicObject> loadRows(Connection c, EntityType type, String keyColumn, List<Object> keys, boolean full,
            Map<DynamicObject, Object> keyOfRow) throws SQLException {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        if (keys.isEmpty()) {
            return rows;
        }
        List<DynamicProperty> props = columnProperties(type);
        StringBuilder sql = new StringBuilder("SELECT ").append(keyColumn);
        for (DynamicProperty prop : props) {
            sql.append(", ").append(prop.getAlias());
        }
        sql.append(" FROM ").append(type.getAlias()).append(" WHERE ").append(keyColumn).append(" IN (");
        for (int i = 0; i < keys.size(); i++) {
            sql.append(i == 0 ? "?" : ", ?");
        }
        sql.append(')');
        if (type.getDynamicProperty("seq") != null) {
            sql.append(" ORDER BY ").append(type.getDynamicProperty("seq").getAlias());
        }
        try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
            Database.bind(ps, keys.toArray());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    DynamicObject obj = new DynamicObject(type);
                    for (int i = 0; i < props.size(); i++) {
                        DynamicProperty prop = props.get(i);
                        Object value = EntityQuery.read(rs.getObject(i + 2), prop.getPropertyType());
                        obj.set(prop.getName(), value == null ? prop.getDefaultValue() : value);
                    }
                    rows.put(obj.getPkValue(), obj);
                    keyOfRow.put(obj, EntityQuery.read(rs.getObject(1), keyClass(type.getParent() == null ? type : type.getParent())));
                }
            }
        }
        if (full) {
            for (EntityType entry : type.getEntries()) {
                Map<DynamicObject, Object> parentOf = new IdentityHashMap<>();
                Map<Object, DynamicObject> children = loadRows(c, entry, entry.getParentKeyColumn(), new ArrayList<>(rows.keySet()), true, parentOf);
                for (DynamicObject child : children.values()) {
                    rows.get(parentOf.get(child)).getDynamicObjectCollection(entry.getName()).add(child);
                }
            }
            for (DynamicProperty prop : props) {
                if (prop.getRefEntity() != null) {
                    resolveReferences(c, prop, rows.values());
                }
            }
        }
        return rows;
    }

    // replaces each key held by a reference property with the referenced object's header; a key
    // of an entity that is not defined, or not stored, gives an object holding only that id
    private static void resolveReferences(Connection c, DynamicProperty prop, Collection<DynamicObject> objects) throws SQLException {
        Set<Object> keys = new HashSet<>();
        for (DynamicObject obj : objects) {
            Object key = obj.get(prop.getName());
            if (!isEmptyKey(key)) {
                keys.add(key);
            }
        }
        Map<Object, DynamicObject> targets = new HashMap<>();
        if (EntityMetadataCache.exists(prop.getRefEntity())) {
            MainEntityType target = EntityMetadataCache.getDataEntityType(prop.getRefEntity());
            targets = loadRows(c, target, target.getPkColumn(), new ArrayList<>(keys), false, new IdentityHashMap<>());
        }
        DynamicObjectType bare = new DynamicObjectType(prop.getRefEntity(), null);
        bare.addProperty(new DynamicProperty("id", null, prop.getPropertyType(), null));
        for (Object key : keys) {
            if (!targets.containsKey(key)) {
                DynamicObject ref = new DynamicObject(bare);
                ref.set("id", key);
                targets.put(key, ref);
            }
        }
        for (DynamicObject obj : objects) {
            obj.set(prop.getName(), targets.get(obj.get(prop.getName())));
        }
    }

    private static void saveRow(Connection c, EntityType type, DynamicObject obj, Object parentKey) throws SQLException {
        if (isEmptyKey(obj.getPkValue())) {
            obj.set("id", keyClass(type) == String.class ? ID.genStringId() : (Object) ID.genLongId());
        }
        Object pk = toColumn(obj.getPkValue(), keyClass(type));
        List<DynamicProperty> props = columnProperties(type);
        StringBuilder cols = new StringBuilder();
        List<Object> values = new ArrayList<>();
        for (DynamicProperty prop : props) {
            cols.append(cols.length() == 0 ? "" : ", ").append(prop.getAlias());
            values.add(toColumn(obj.get(prop.getName()), prop.getPropertyType()));
        }
        if (parentKey != null) {
            cols.append(", ").append(type.getParentKeyColumn());
            values.add(parentKey);
        }
        StringBuilder sql = new StringBuilder("MERGE INTO ").append(type.getAlias()).append(" (").append(cols)
                .append(") KEY (").append(type.getPkColumn()).append(") VALUES (");
        for (int i = 0; i < values.size(); i++) {
            sql.append(i == 0 ? "?" : ", ?");
        }
        try (PreparedStatement ps = c.prepareStatement(sql.append(')').toString())) {
            Database.bind(ps, values.toArray());
            ps.executeUpdate();
        }
        for (EntityType entry : type.getEntries()) {
            List<DynamicObject> rows = obj.getDynamicObjectCollection(entry.getName());
            for (int i = 0; i < rows.size(); i++) {
                if (entry.getDynamicProperty("seq") != null) {
                    rows.get(i).set("seq", i + 1);
                }
                saveRow(c, entry, rows.get(i), pk);
            }
            List<Object> stale = childKeys(c, entry, pk);
            for (DynamicObject row : rows) {
                stale.remove(toColumn(row.getPkValue(), keyClass(entry)));
            }
            deleteRows(c, entry, stale);
        }
    }

    private static int deleteRows(Connection c, EntityType type, List<Object> pks) throws SQLException {
        int count = 0;
        for (Object pk : pks) {
            for (EntityType entry : type.getEntries()) {
                deleteRows(c, entry, childKeys(c, entry, pk));
            }
            try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + type.getAlias() + " WHERE " + type.getPkColumn() + " = ?")) {
                ps.setObject(1, pk);
                count += ps.executeUpdate();
            }
        }
        return count;
    }

    private static List<Object> childKeys(Connection c, EntityType entry, Object parentKey) throws SQLException {
        List<Object> keys = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement("SELECT " + entry.getPkColumn() + " FROM " + entry.getAlias()
                + " WHERE " + entry.getParentKeyColumn() + " = ?")) {
            ps.setObject(1, parentKey);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    keys.add(EntityQuery.read(rs.getObject(1), keyClass(entry)));
                }
            }
        }
        return keys;
    }

    private static List<DynamicProperty> columnProperties(DynamicObjectType type) {
        List<DynamicProperty> props = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (!((DynamicProperty) p).isCollection()) {
                props.add((DynamicProperty) p);
            }
        }
        return props;
    }

    private static Class<?> keyClass(DynamicObjectType type) {
        return type.getDynamicProperty("id").getPropertyType();
    }

    private static List<Object> keys(Collection<?> pks, EntityType type) {
        List<Object> keys = new ArrayList<>();
        for (Object pk : pks) {
            keys.add(toColumn(pk, keyClass(type)));
        }
        return keys;
    }

    private static boolean isEmptyKey(Object key) {
        return key == null || "".equals(key) || (key instanceof Number && ((Number) key).longValue() == 0L);
    }

    // a property value as its column stores it
    private static Object toColumn(Object v, Class<?> type) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return null;
        }
        if (type == Long.class) {
            return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
        }
        if (type == Integer.class) {
            return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
        }
        if (type == BigDecimal.class) {
            return v instanceof BigDecimal ? v : new BigDecimal(v.toString().trim());
        }
        if (type == Date.class) {
            return v instanceof Number ? new Timestamp(((Number) v).longValue()) : Database.toSqlValue(v);
        }
        if (type == Boolean.class) {
            String s = v.toString().trim();
            boolean flag = v instanceof Number ? ((Number) v).intValue() != 0 : "1".equals(s) || "true".equalsIgnoreCase(s);
            return flag ? "1" : "0";
        }
        return v.toString();
    }
}
