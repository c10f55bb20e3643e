/*
 * Stands in for the host platform's part of a run: it seeds the database and the run's cache from
 * an input file, delivers each event of the input to MRPCalcNodeConsumer.onMessage the way the
 * platform's queue does (a message id, the resend flag, an acker), then prints each event's reply
 * parameters and the rows of the queries the input lists.
 *
 * Input (JSON):
 *   "tables":  { "<table>": [ { "<column>": value, ... }, ... ] }      rows inserted as they are
 *   "cache":   [ { "context": "<run id>",
 *                  "data":  { "<key>": value },                        MRPCacheManager.putData
 *                  "sub":   { "<bucket>": { "<field>": value } },      MRPCacheManager.putSubData
 *                  "store": { "<key>": value },                        MRPRedisStore.set
 *                  "storeMap": { "<map key>": { "<field>": value } } } ]   MRPRedisStore.mapMSet
 *              (cache values that are not text are stored as their JSON text; store values keep
 *              their JSON form, a list of whole numbers becoming a set of Longs, a list of texts a
 *              String[], a whole number a Long, a text "yyyy-MM-dd" a java.util.Date, at any depth)
 *   "events":  [ { "class": "<event class>", "context": "<run id>", "id": "<event id>",
 *                  "node": "<node id>", "params": { "<MultiThreadCacheKey>": value } } ]
 *              (a list value becomes an Object[], whole numbers Longs)
 *   "queries": [ "<select statement>" ]
 */
package host;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.Database;
import kd.bos.mq.MessagePublisher;
import kd.mmc.mrp.calcnode.framework.mq.consumer.MRPCalcNodeConsumer;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.integrate.MRPMQManager;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

public final class CalcNodeHost {
    private static final MRPCalcNodeConsumer CONSUMER = new MRPCalcNodeConsumer();

    static {
        // The host runs in UTC, as the tests do: the inputs' cache dates are UTC epoch millis, and the
        // output is the same in any zone of the machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Events that the node publishes itself go back to the node's queue.
        MessagePublisher.register(MRPMQManager.CALC_QUEUE, CONSUMER);
    }

    private CalcNodeHost() {
    }

    /** One delivered event: the event with its reply parameters, and whether the node acked it. */
    public static final class Delivery {
        public final MRPEvent event;
        public final boolean acked;

        Delivery(MRPEvent event, boolean acked) {
            this.event = event;
            this.acked = acked;
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: CalcNodeHost <input.json>");
            System.exit(2);
        }
        JSONObject input = read(args[0]);
        print(run(input), System.out);
        printQueries(input, System.out);
    }

    /** Prints one line per delivered event: whether the node acked it, and its reply parameters. */
    public static void print(List<Delivery> deliveries, PrintStream out) {
        for (Delivery d : deliveries) {
            Map<MultiThreadCacheKey, Object> params = new LinkedHashMap<>();
            for (MultiThreadCacheKey key : MultiThreadCacheKey.values()) {
                if (d.event.getParam(key) != null) {
                    params.put(key, d.event.getParam(key));
                }
            }
            out.println("event " + d.event.getClass().getSimpleName() + " " + d.event.getEventId()
                    + (d.acked ? " acked" : " NOT acked") + ": " + JSON.toJSONString(params,
                    SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteMapNullValue));
        }
    }

    /** Prints the rows of each query the input lists. */
    public static void printQueries(JSONObject input, PrintStream out) {
        JSONArray queries = input.getJSONArray("queries");
        for (int i = 0; queries != null && i < queries.size(); i++) {
            out.println("query " + queries.getString(i));
            printRows(query(queries.getString(i)), out);
        }
    }

    public static void printRows(List<Map<String, Object>> rows, PrintStream out) {
        for (Map<String, Object> row : rows) {
            out.println("  " + JSON.toJSONString(row, SerializerFeature.WriteMapNullValue,
                    SerializerFeature.WriteDateUseDateFormat));
        }
    }

    public static JSONObject read(String file) throws IOException {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
    }

    /** Seeds the input's tables and caches, then delivers its events in order. */
    public static List<Delivery> run(JSONObject input) throws Exception {
        seed(input);
        return deliverEvents(input);
    }

    /** Delivers the input's events in order. */
    public static List<Delivery> deliverEvents(JSONObject input) throws Exception {
        List<Delivery> result = new ArrayList<>();
        JSONArray events = input.getJSONArray("events");
        for (int i = 0; events != null && i < events.size(); i++) {
            result.add(deliver(events.getJSONObject(i)));
        }
        return result;
    }

    /** Inserts the input's table rows, then fills the runs' caches. */
    public static void seed(JSONObject input) {
        JSONObject tables = input.getJSONObject("tables");
        if (tables != null) {
            for (String table : tables.keySet()) {
                for (Object o : tables.getJSONArray(table)) {
                    JSONObject row = (JSONObject) o;
                    List<String> cols = new ArrayList<>(row.keySet());
                    Object[] values = new Object[cols.size()];
                    StringBuilder marks = new StringBuilder();
                    for (int i = 0; i < values.length; i++) {
                        values[i] = row.get(cols.get(i));
                        marks.append(i == 0 ? "?" : ",?");
                    }
                    Database.execute("INSERT INTO " + table + " (" + String.join(",", cols) + ") VALUES (" + marks + ")", values);
                }
            }
        }
        JSONArray caches = input.getJSONArray("cache");
        for (int i = 0; caches != null && i < caches.size(); i++) {
            seedCache(caches.getJSONObject(i));
        }
    }

    private static void seedCache(JSONObject cache) {
        String contextId = cache.getString("context");
        IMRPEnvProvider ctx = KDCloudCPSEnv.create(contextId);
        MRPCacheManager manager = MRPCacheManager.getInst();
        JSONObject data = cache.getJSONObject("data");
        if (data != null) {
            for (String key : data.keySet()) {
                manager.putData(ctx, key, text(data.get(key)));
            }
        }
        JSONObject sub = cache.getJSONObject("sub");
        if (sub != null) {
            for (String bucket : sub.keySet()) {
                JSONObject fields = sub.getJSONObject(bucket);
                for (String field : fields.keySet()) {
                    manager.putSubData(ctx, bucket, field, text(fields.get(field)));
                }
            }
        }
        MRPRedisStore store = MRPCacheManager.getDStore(contextId);
        JSONObject values = cache.getJSONObject("store");
        if (values != null) {
            for (String key : values.keySet()) {
                store.set(key, storeValue(values.get(key)));
            }
        }
        JSONObject maps = cache.getJSONObject("storeMap");
        if (maps != null) {
            for (String mapKey : maps.keySet()) {
                JSONObject fields = maps.getJSONObject(mapKey);
                Map<String, Object> converted = new LinkedHashMap<>();
                for (String field : fields.keySet()) {
                    converted.put(field, storeValue(fields.get(field)));
                }
                store.mapMSet(mapKey, converted);
            }
        }
    }

    private static String text(Object value) {
        return value instanceof String ? (String) value : JSON.toJSONString(value);
    }

    private static Object storeValue(Object value) {
        if (value instanceof JSONArray) {
            JSONArray list = (JSONArray) value;
            Set<Long> ids = new HashSet<>();
            String[] texts = new String[list.size()];
            List<Object> items = new ArrayList<>(list.size());
            for (int i = 0; i < list.size(); i++) {
                Object o = list.get(i);
                if (ids != null && (o instanceof Integer || o instanceof Long)) {
                    ids.add(((Number) o).longValue());
                } else {
                    ids = null;
                }
                if (texts != null && o instanceof String) {
                    texts[i] = (String) o;
                } else {
                    texts = null;
                }
                items.add(storeValue(o));
            }
            return ids != null ? ids : texts != null ? texts : items;
        }
        if (value instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((JSONObject) value).entrySet()) {
                map.put(e.getKey(), storeValue(e.getValue()));
            }
            return map;
        }
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}")) {
            return Date.from(LocalDate.parse((String) value).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        return value;
    }

    /** Builds the event the spec describes and hands it to the node as the queue does. */
    public static Delivery deliver(JSONObject spec) throws Exception {
        MRPEvent event = (MRPEvent) Class.forName(spec.getString("class")).newInstance();
        event.setMrpContextId(spec.getString("context"));
        if (spec.containsKey("id")) {
            event.setEventId(spec.getString("id"));
        }
        event.setNodeId(spec.getString("node"));
        JSONObject params = spec.getJSONObject("params");
        if (params != null) {
            for (String key : params.keySet()) {
                event.setParam(MultiThreadCacheKey.valueOf(key), paramValue(params.get(key)));
            }
        }
        final boolean[] acked = new boolean[1];
        CONSUMER.onMessage(event, UUID.randomUUID().toString(), false, messageId -> acked[0] = true);
        return new Delivery(event, acked[0]);
    }

    private static Object paramValue(Object value) {
        if (value instanceof JSONArray) {
            JSONArray list = (JSONArray) value;
            Object[] out = new Object[list.size()];
            for (int i = 0; i < out.length; i++) {
                out[i] = paramValue(list.get(i));
            }
            return out;
        }
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        return value;
    }

    /** The rows of a select statement, column names in lower case. */
    public static List<Map<String, Object>> query(String sql) {
        try (DataSet ds = Database.query(sql, new Object[0])) {
            return rows(ds);
        }
    }

    /** The rows of a data set, decimals as plain text. */
    public static List<Map<String, Object>> rows(DataSet ds) {
        List<Map<String, Object>> rows = new ArrayList<>();
        String[] names = ds.getRowMeta().getFieldNames();
        for (Row row : ds) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (int i = 0; i < names.length; i++) {
                Object v = row.get(i);
                map.put(names[i], v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v);
            }
            rows.add(map);
        }
        return rows;
    }
}
