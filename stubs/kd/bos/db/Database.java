/*
 * Stand-in for the host platform's database: one embedded H2 database in memory, kept for the
 * life of the JVM, that every route reaches. The schema file (the DDL of every table; its comments
 * also map the entities, see kd.bos.entity.EntityMetadataCache) runs the first time the database is
 * used. Values are bound as given, except that a Boolean goes in as the flag '1'
 * or '0' and a java.util.Date as a Timestamp.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MemoryDataSet;
import kd.bos.algo.RowMeta;

public final class Database {

    /** The classpath resource that holds the schema. */
    public static final String SCHEMA = "schema.sql";

    private static final String URL = "jdbc:h2:mem:mrp;DB_CLOSE_DELAY=-1";

    static {
        try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement()) {
            st.execute("RUNSCRIPT FROM 'classpath:/" + SCHEMA + "' CHARSET 'UTF-8'");
        } catch (SQLException e) {
            throw new IllegalStateException("cannot load the schema " + SCHEMA, e);
        }
    }

    private Database() {
    }

    public static Connection connect() throws SQLException {
        return DriverManager.getConnection(URL);
    }

    /**
     * Runs the statement once per parameter row, in one transaction.
     */
    public static int[] executeBatch(String sql, List<Object[]> rows) {
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            c.setAutoCommit(false);
            for (Object[] row : rows) {
                bind(ps, row == null ? new Object[0] : row);
                ps.addBatch();
            }
            int[] counts = ps.executeBatch();
            c.commit();
            return counts;
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    public static int execute(String sql, Object[] params) {
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    /**
     * The result, read into memory, with its column labels in lower case.
     */
    public static DataSet query(String sql, Object[] params) {
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                Field[] fields = new Field[md.getColumnCount()];
                for (int i = 0; i < fields.length; i++) {
                    fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase(Locale.ENGLISH), dataType(md.getColumnType(i + 1)));
                }
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] row = new Object[fields.length];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
                return new MemoryDataSet(new RowMeta(fields), rows);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    /**
     * The column names of a table, in lower case; empty for an unknown table.
     */
    public static Set<String> columns(String table) {
        Set<String> columns = new HashSet<>();
        try (Connection c = connect(); ResultSet rs = c.getMetaData().getColumns(null, null, table.toUpperCase(Locale.ENGLISH), null)) {
            while (rs.next()) {
                columns.add(rs.getString("COLUMN_NAME").toLowerCase(Locale.ENGLISH));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return columns;
    }

    public static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, toSqlValue(params[i]));
        }
    }

    public static Object toSqlValue(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Date && !(v instanceof Timestamp) && !(v instanceof java.sql.Date) && !(v instanceof java.sql.Time)) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    private static DataType dataType(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return DataType.BigDecimalType;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.CLOB:
                return DataType.StringType;
            case Types.BOOLEAN:
                return DataType.BooleanType;
            case Types.TIMESTAMP:
            case Types.DATE:
                return DataType.DateType;
            default:
                return DataType.ObjectType;
        }
    }
}
