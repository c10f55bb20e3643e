/*
 * Stand-in for the host platform's database route. Every route reaches the one database; an empty
 * route names no database and throws.
 */
package kd.bos.db;

public class DBRoute {

    public DBRoute(String routeKey) {
        if (routeKey == null || routeKey.isEmpty()) {
            throw new IllegalArgumentException("unknown database route '" + routeKey + "'");
        }
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
