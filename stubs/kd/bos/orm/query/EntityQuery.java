/*
 * Stand-in for the host platform's entity query: turns the selected property paths and the
 * filters of a query on an entity into SQL over the entity's tables and runs it on the embedded
 * database.
 * Select: "path", "path alias" or "path as alias", comma separated; a column is named by its
 * alias, else by its path. Paths: a header property ("id", "runlog"), an entry or sub-entry
 * property ("entryentity.material", "entryentity.subentryentity.id"), and a step through a
 * reference into the referenced entity ("baseunit.precision", "entryentity.material.group").
 * Entries are inner-joined, so there is one row per row of the deepest entry touched by the
 * select or the filters, and filters on entry properties filter entry rows; references are
 * left-joined. Filters of the array are ANDed, null ones skipped. Flags are compared as '1'/'0'.
 */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MemoryDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.Database;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

public final class EntityQuery {

    private final MainEntityType entity;
    private final StringBuilder from = new StringBuilder();
    private final Map<String, String> joined = new HashMap<>();
    private final List<Object> params = new ArrayList<>();

    private EntityQuery(MainEntityType entity) {
        this.entity = entity;
        from.append(entity.getAlias()).append(" t0");
    }

    public static DataSet query(String entityNumber, String selectFields, QFilter[] filters, String orderBy) {
        EntityQuery q = new EntityQuery(EntityMetadataCache.getDataEntityType(entityNumber));
        List<Field> fields = new ArrayList<>();
        List<Column> columns = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String[] words = item.trim().split("\\s+");
            String label;
            if (words.length == 1) {
                label = words[0];
            } else if (words.length == 2) {
                label = words[1];
            } else if (words.length == 3 && "as".equalsIgnoreCase(words[1])) {
                label = words[2];
            } else {
                throw new IllegalArgumentException("bad select item '" + item + "' on " + entityNumber);
            }
            Column column = q.resolve(words[0]);
            columns.add(column);
            fields.add(new Field(label, dataType(column.prop.getPropertyType())));
        }
        StringBuilder select = new StringBuilder("SELECT ");
        for (int i = 0; i < columns.size(); i++) {
            select.append(i == 0 ? "" : ", ").append(columns.get(i).expr);
        }
        String where = q.where(filters);
        String order = q.orderBy(orderBy);
        String sql = select.append(" FROM ").append(q.from).append(where).append(order).toString();
        List<Object[]> rows = new ArrayList<>();
        // In this stub, every row is read and the connection is closed before the data set is
        // returned, so the whole result sits in memory. The platform's query data set instead
        // reads from the database as it is iterated.
        try (Connection c = Database.connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            Database.bind(ps, q.params.toArray());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Object[] row = new Object[columns.size()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = read(rs.getObject(i + 1), columns.get(i).prop.getPropertyType());
                    }
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
        return new MemoryDataSet(new RowMeta(fields.toArray(new Field[0])), rows);
    }

    /**
     * A column value as the property's class: Long, Integer, BigDecimal, java.util.Date, Boolean
     * (from the '1'/'0' flag) or String.
     */
    public static Object read(Object raw, Class<?> type) {
        if (raw == null) {
            return null;
        }
        if (type == Long.class) {
            return raw instanceof Number ? ((Number) raw).longValue() : raw;
        }
        if (type == Integer.class) {
            return raw instanceof Number ? ((Number) raw).intValue() : raw;
        }
        if (type == Date.class) {
            return raw instanceof Date ? new Date(((Date) raw).getTime()) : raw;
        }
        if (type == Boolean.class) {
            return raw instanceof Boolean ? raw : "1".equals(raw.toString().trim());
        }
        return raw;
    }

    private static DataType dataType(Class<?> type) {
        if (type == Long.class) {
            return DataType.LongType;
        }
        if (type == String.class) {
            return DataType.StringType;
        }
        if (type == BigDecimal.class) {
            return DataType.BigDecimalType;
        }
        if (type == Integer.class) {
            return DataType.IntegerType;
        }
        if (type == Boolean.class) {
            return DataType.BooleanType;
        }
        if (type == Date.class) {
            return DataType.DateType;
        }
        return DataType.ObjectType;
    }

    private Column resolve(String path) {
        String[] steps = path.split("\\.", -1);
        EntityType type = entity;
        String key = "";
        String alias = "t0";
        for (int i = 0; i < steps.length; i++) {
            String step = steps[i];
            boolean last = i == steps.length - 1;
            EntityType entry = type.getEntry(step);
            if (entry != null && !last) {
                key = key + '.' + step;
                alias = join(key, "INNER JOIN", entry.getAlias(), entry.getParentKeyColumn(), alias + '.' + type.getPkColumn());
                type = entry;
                continue;
            }
            DynamicProperty prop = step.isEmpty() || entry != null ? null : type.getDynamicProperty(step);
            if (prop == null) {
                throw new IllegalArgumentException("unknown field '" + path + "' of " + entity.getName());
            }
            if (last) {
                return new Column(alias + '.' + prop.getAlias(), prop);
            }
            if (prop.getRefEntity() == null) {
                throw new IllegalArgumentException("unknown field '" + path + "' of " + entity.getName() + ": " + step + " is no reference");
            }
            MainEntityType target = EntityMetadataCache.getDataEntityType(prop.getRefEntity());
            key = key + '.' + step;
            alias = join(key, "LEFT JOIN", target.getAlias(), target.getPkColumn(), alias + '.' + prop.getAlias());
            type = target;
        }
        throw new IllegalArgumentException("unknown field '" + path + "'");
    }

    private String join(String key, String kind, String table, String column, String on) {
        String alias = joined.get(key);
        if (alias == null) {
            alias = "t" + (joined.size() + 1);
            joined.put(key, alias);
            from.append(' ').append(kind).append(' ').append(table).append(' ').append(alias)
                    .append(" ON ").append(alias).append('.').append(column).append(" = ").append(on);
        }
        return alias;
    }

    private String where(QFilter[] filters) {
        StringBuilder sql = new StringBuilder();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    sql.append(sql.length() == 0 ? " WHERE " : " AND ").append(filter(filter));
                }
            }
        }
        return sql.toString();
    }

    private String filter(QFilter filter) {
        String sql = condition(filter);
        for (QFilter.Nest nest : filter.getNests()) {
            sql = "(" + sql + " " + nest.op + " " + filter(nest.filter) + ")";
        }
        return sql;
    }

    private String condition(QFilter filter) {
        String cp = filter.getCP() == null ? "" : filter.getCP().trim().toLowerCase(Locale.ENGLISH).replaceAll("\\s+", " ");
        Column column = resolve(filter.getProperty() == null ? "" : filter.getProperty());
        Object value = filter.getValue();
        switch (cp) {
            case "=":
                return value == null ? column.expr + " IS NULL" : compare(column, "=", value);
            case "!=":
            case "<>":
                return value == null ? column.expr + " IS NOT NULL" : compare(column, "<>", value);
            case ">":
            case ">=":
            case "<":
            case "<=":
                return compare(column, cp, value);
            case "is null":
                return column.expr + " IS NULL";
            case "is not null":
                return column.expr + " IS NOT NULL";
            case "in":
            case "not in":
                List<Object> values = values(value);
                if (values.isEmpty()) {
                    return "in".equals(cp) ? "1 = 0" : "1 = 1";
                }
                StringBuilder sql = new StringBuilder(column.expr).append("in".equals(cp) ? " IN (" : " NOT IN (");
                for (int i = 0; i < values.size(); i++) {
                    sql.append(i == 0 ? "?" : ", ?");
                    params.add(param(column, values.get(i)));
                }
                return sql.append(')').toString();
            default:
                throw new IllegalArgumentException("unknown operator '" + filter.getCP() + "' on " + filter.getProperty());
        }
    }

    private String compare(Column column, String op, Object value) {
        params.add(param(column, value));
        return column.expr + " " + op + " ?";
    }

    private static Object param(Column column, Object value) {
        Class<?> type = column.prop.getPropertyType();
        if (type == Boolean.class && value != null && !(value instanceof Boolean)) {
            String s = value.toString().trim();
            return "1".equals(s) || "true".equalsIgnoreCase(s) ? "1" : "0";
        }
        if (type == Date.class && value instanceof Number) {
            return new Timestamp(((Number) value).longValue());
        }
        return Database.toSqlValue(value);
    }

    private static List<Object> values(Object value) {
        if (value == null) {
            return Collections.emptyList();
        }
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    // "path [asc|desc], ..."
    private String orderBy(String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return "";
        }
        StringBuilder sql = new StringBuilder(" ORDER BY ");
        String sep = "";
        for (String item : orderBy.split(",")) {
            String[] words = item.trim().split("\\s+");
            sql.append(sep).append(resolve(words[0]).expr);
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                sql.append(" DESC");
            }
            sep = ", ";
        }
        return sql.toString();
    }

    private static final class Column {
        final String expr;
        final DynamicProperty prop;

        Column(String expr, DynamicProperty prop) {
            this.expr = expr;
            this.prop = prop;
        }
    }
}
