/*
 * Stand-in for the host platform's SQL access: statements run on the one embedded database
 * (kd.bos.db.Database) with their parameters bound; query results come back as in-memory data
 * sets whose column names read in lower case.
 */
package kd.bos.db;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.xdb.QueryTimeout;

public final class DB {

    private DB() {
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return Database.executeBatch(sql, params);
    }

    public static int execute(DBRoute route, String sql, Object[] params) {
        return Database.execute(sql, params);
    }

    public static int execute(DBRoute route, SqlBuilder sql) {
        return Database.execute(sql.getSql(), sql.getParams());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return Database.query(sql.getSql(), sql.getParams());
    }

    /**
     * Statements of this stand-in are not timed out; the handle only marks the scope.
     */
    public static QueryTimeout timeout(int seconds) {
        return new QueryTimeout();
    }
}
