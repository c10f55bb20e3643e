/*
 * Stand-in for the host platform's sharding hint. The one database is not sharded, so a hint
 * routes nothing; its table and columns must still exist (an unknown or empty one throws).
 */
package kd.bos.xdb.hint;

import java.util.Locale;
import java.util.Set;

import kd.bos.db.Database;

public class ShardingHintContext implements AutoCloseable {

    private ShardingHintContext() {
    }

    public static ShardingHintContext createAndSet(String table, HintCondition... conditions) {
        Set<String> columns = Database.columns(table);
        if (columns.isEmpty()) {
            throw new IllegalArgumentException("unknown table '" + table + "'");
        }
        for (HintCondition condition : conditions) {
            String field = condition.getField();
            if (field == null || !columns.contains(field.toLowerCase(Locale.ENGLISH))) {
                throw new IllegalArgumentException("unknown column '" + field + "' of " + table);
            }
        }
        return new ShardingHintContext();
    }

    @Override
    public void close() {
    }
}
