/*
 * Stand-in for the host platform's metadata cache: the entities of the schema file (see
 * kd.bos.db.Database.SCHEMA), read once. A table becomes an entity's header or entry when the line
 * before its CREATE TABLE says
 *     -- @entity <number>                      (header)
 *     -- @entry <number>.<entry>[.<subentry>]   (entry, or entry of an entry; after its parent)
 * and each of its column lines that ends with "-- <property>" or "-- <property> -> <entity>"
 * (a reference to that entity's key) maps a property. The property "id" is the table's key. The
 * column type gives the value class: BIGINT Long, INT Integer, DECIMAL BigDecimal, TIMESTAMP Date,
 * CHAR(1) Boolean (a '1'/'0' flag), other text String. "-- @entity <number> like <other>" (or
 * "-- @entry ... like <other>.<entry>") before "CREATE TABLE <t> AS SELECT * FROM <other's table>
 * WHERE 1 = 0;" gives a table of the same columns the same properties.
 */
package kd.bos.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.Database;

public final class EntityMetadataCache {

    private static final Map<String, MainEntityType> ENTITIES = load();

    private EntityMetadataCache() {
    }

    /**
     * The entity of that number; an unknown number throws.
     */
    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = ENTITIES.get(number);
        if (type == null) {
            throw new IllegalArgumentException("unknown entity '" + number + "'");
        }
        return type;
    }

    /**
     * Whether an entity of that number is defined.
     */
    public static boolean exists(String number) {
        return ENTITIES.containsKey(number);
    }

    private static Map<String, MainEntityType> load() {
        Map<String, MainEntityType> entities = new HashMap<>();
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/" + Database.SCHEMA)) {
            if (in == null) {
                throw new IllegalStateException("schema file missing: " + Database.SCHEMA);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String annotation = null;
            EntityType current = null;
            String line;
            while ((line = reader.readLine()) != null) {
                String t = line.trim();
                if (t.startsWith("-- @entity ") || t.startsWith("-- @entry ")) {
                    annotation = t.substring(3).trim();
                } else if (t.toUpperCase(Locale.ENGLISH).startsWith("CREATE TABLE ")) {
                    if (annotation != null) {
                        String table = t.substring("CREATE TABLE ".length()).replace("(", " ").trim().split("\\s+")[0];
                        current = newType(entities, annotation, table);
                        String[] words = annotation.split("\\s+");
                        if (words.length > 3 && "like".equals(words[2])) {
                            for (DynamicProperty prop : columnProperties(type(entities, words[3]))) {
                                current.addProperty(prop);
                            }
                            t = ")";
                        }
                    }
                    annotation = null;
                }
                if (current != null && t.startsWith(")")) {
                    if (current.getPkColumn() == null) {
                        throw new IllegalStateException("no id column in " + current.getAlias());
                    }
                    if (current.getParent() != null) {
                        current.getParent().addEntry(current);
                    }
                    current = null;
                } else if (current != null && t.indexOf("--") > 0) {
                    current.addProperty(property(t));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return entities;
    }

    private static EntityType newType(Map<String, MainEntityType> entities, String annotation, String table) {
        String[] words = annotation.split("\\s+");
        if ("@entity".equals(words[0])) {
            MainEntityType type = new MainEntityType(words[1], table);
            entities.put(words[1], type);
            return type;
        }
        int dot = words[1].lastIndexOf('.');
        EntityType parent = type(entities, words[1].substring(0, dot));
        String name = words[1].substring(dot + 1);
        return parent.getParent() != null ? new SubEntryType(name, table, parent) : new EntityType(name, table, parent);
    }

    // "<number>[.<entry>[.<subentry>]]", defined earlier in the file
    private static EntityType type(Map<String, MainEntityType> entities, String key) {
        String[] path = key.split("\\.");
        EntityType type = entities.get(path[0]);
        for (int i = 1; i < path.length && type != null; i++) {
            type = type.getEntry(path[i]);
        }
        if (type == null) {
            throw new IllegalStateException("not defined before its use: " + key);
        }
        return type;
    }

    private static List<DynamicProperty> columnProperties(EntityType type) {
        List<DynamicProperty> props = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (!((DynamicProperty) p).isCollection()) {
                props.add((DynamicProperty) p);
            }
        }
        return props;
    }

    // "fmaterialid BIGINT, -- material -> bd_material"
    private static DynamicProperty property(String line) {
        int comment = line.indexOf("--");
        String[] column = line.substring(0, comment).trim().split("\\s+");
        String[] mapping = line.substring(comment + 2).trim().split("\\s*->\\s*");
        String sqlType = column[1].toUpperCase(Locale.ENGLISH);
        return new DynamicProperty(mapping[0], column[0].toLowerCase(Locale.ENGLISH), valueClass(sqlType),
                mapping.length > 1 ? mapping[1] : null);
    }

    private static Class<?> valueClass(String sqlType) {
        if (sqlType.startsWith("CHAR(1)") || sqlType.startsWith("BOOLEAN")) {
            return Boolean.class;
        }
        if (sqlType.startsWith("BIGINT")) {
            return Long.class;
        }
        if (sqlType.startsWith("INT") || sqlType.startsWith("SMALLINT")) {
            return Integer.class;
        }
        if (sqlType.startsWith("DECIMAL") || sqlType.startsWith("NUMERIC")) {
            return BigDecimal.class;
        }
        if (sqlType.startsWith("TIMESTAMP") || sqlType.startsWith("DATE")) {
            return Date.class;
        }
        return String.class;
    }
}
