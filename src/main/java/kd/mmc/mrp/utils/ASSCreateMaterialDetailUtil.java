/*
 * Builds the layered shortage (kitting) detail of an ASS run from the rows of its calculation
 * detail. Each row (a JSON object keyed by the query aliases: cmaterial, crequiredate,
 * csupplydate, csupplyqty, ...) is prepared (independent flag, supply and its date, shortage
 * marker, aux property relevance), then the top requirement and material group are filled in.
 * The kitting itself is computed per top requirement by ASSSortByLLCObject; saveDetail writes its
 * entry and sub-entries under the detail head (mrp_materialdetail_before).
 */
package kd.mmc.mrp.utils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.common.enums.MaterialAttrEnum;
import kd.mmc.mrp.common.util.Tuple;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.integrate.entity.ASSSortByLLCObject;
import kd.mmc.mrp.mservice.algorithm.IASSCreateMaterialDetailExt;

public final class ASSCreateMaterialDetailUtil {

    private static final String DETAIL_ENTITY = "mrp_materialdetail_before";

    /** Store map of the CPS quantities of each requirement an order serves. */
    private static final String ORDER_CPS_QTY = "order_cps_qty";

    private static final long DAY = 86400000L;

    /** Query aliases of the rows -> the entry columns they fill (the entry is its top row). */
    private static final Map<String, String> ENTRY_COLUMNS = new HashMap<>(4);
    /**
     * Query aliases of the rows -> the sub-entry columns they fill, under the names the resolvers
     * that read the detail back use (ASSRecaculateCPSResolver and ASSRecaculateCPS4OrderResolver
     * read cbillid as billid, csupplybillid as supplybillid, ...).
     */
    private static final Map<String, String> SUB_ENTRY_COLUMNS = new HashMap<>(16);

    static {
        ENTRY_COLUMNS.put("crequirebillno", "requirebillno");
        ENTRY_COLUMNS.put("crequireseq", "requireseq");
        SUB_ENTRY_COLUMNS.put("requireorg", "crequireorg");
        SUB_ENTRY_COLUMNS.put("billid", "cbillid");
        SUB_ENTRY_COLUMNS.put("billentryid", "cbillentryid");
        SUB_ENTRY_COLUMNS.put("supplybillid", "csupplybillid");
        SUB_ENTRY_COLUMNS.put("supplybillentryid", "csupplybillentryid");
        SUB_ENTRY_COLUMNS.put("demandbillf7", "crequirebilltypef7");
        SUB_ENTRY_COLUMNS.put("adjustsourcebillno", "cadjustsourcebillno");
        SUB_ENTRY_COLUMNS.put("supplyadjustsourcebillno", "csupadjustsourcebillno");
    }

    private ASSCreateMaterialDetailUtil() {
    }

    /**
     * A row is an independent requirement when the MRP detail says so (mrpindependrequire) or the
     * requirement was turned into an independent one (istoindependrequire).
     */
    public static void reCalcIndependRequire(JSONObject json) {
        boolean independ = MRPUtil.convert(json.get("mrpindependrequire"), Boolean.FALSE)
            || MRPUtil.convert(json.get("istoindependrequire"), Boolean.FALSE);
        json.put("independrequire", independ);
    }

    /**
     * The row's material takes its lead time at the requiring org (cleadtime, the time to build or
     * buy it). A row without a supply bill supplies nothing; a supply dated before the plan date is
     * available on the plan date.
     */
    public static void adjustSupply(IMRPEnvProvider ctx, JSONObject json) {
        if (json.get("cleadtime") == null) {
            json.put("cleadtime", MRPUtil.getLeadTime(ctx, text(json.get("cmaterial")), text(json.get("requireorg"))));
        }
        if (StringUtils.isBlank(json.get("csupplytypef7")) && StringUtils.isBlank(json.get("csupplysourceentity"))
                && StringUtils.isBlank(json.get("csupplytype"))) {
            json.put("csupplyqty", BigDecimal.ZERO);
            json.put("csupplydate", null);
            return;
        }
        Date supplyDate = toDate(json.get("csupplydate"));
        Date planDate = ctx.getPlanDate();
        if (supplyDate != null && planDate != null && supplyDate.before(MRPUtil.normalize(planDate))) {
            json.put("csupplydate", MRPUtil.normalize(planDate));
        }
    }

    /** A supply with an adjust suggestion arrives on the suggested date (cadjustdate). */
    public static void adjustSupplyDate(JSONObject json) {
        Date adjustDate = toDate(json.get("cadjustdate"));
        if (adjustDate != null) {
            json.put("csupplydate", adjustDate);
        }
    }

    /**
     * Shortage marker: a row served by a new plan order or collaborative plan, or by nothing, is a
     * shortage (isshortage "A"); a purchased part short that way is a purchase shortage
     * (cpurshortage).
     */
    public static void calcPurShortage(JSONObject json) {
        String supplyType = json.getString("csupplytype");
        boolean shortage = StringUtils.isBlank(supplyType)
            || ResManager.loadKDString("新建计划订单", "ASSRecaculateCPSResolver_0", "mmc-mrp-mservice-calcnode", new Object[0]).equals(supplyType)
            || ResManager.loadKDString("新建协同计划单", "ASSRecaculateCPSResolver_1", "mmc-mrp-mservice-calcnode", new Object[0]).equals(supplyType);
        json.put("isshortage", shortage ? "A" : null);
        json.put("cpurshortage", shortage && MaterialAttrEnum.PURCHASEDPART.getValue().equals(json.getString("cmaterialattr")));
    }

    /** Whether the row's aux property counts for planning (the material is in the set). */
    public static void calcAuxPropertyAffectPlan(JSONObject json, Set<Long> affectPlanMaterials) {
        Long material = MRPUtil.convert(json.get("cmaterial"), 0L);
        json.put("cdemandauxptyplan", affectPlanMaterials != null && affectPlanMaterials.contains(material));
    }

    /**
     * Fills every row with the material and organization of its top requirement: the row of the
     * lowest level code in its source bill group (reqsourcebillno), an independent one first. The
     * extension may then add its own.
     */
    public static void fillTopInfo(List<JSONObject> rows, IMRPEnvProvider ctx, IASSCreateMaterialDetailExt ext) {
        Map<String, JSONObject> tops = new HashMap<>(16);
        for (JSONObject row : rows) {
            String key = String.valueOf(row.get("reqsourcebillno"));
            JSONObject top = tops.get(key);
            if (top == null || TOP_ORDER.compare(row, top) < 0) {
                tops.put(key, row);
            }
        }
        for (JSONObject row : rows) {
            JSONObject top = tops.get(String.valueOf(row.get("reqsourcebillno")));
            row.put("topmaterial", top.get("cmaterial"));
            row.put("toprequireorg", top.get("requireorg"));
        }
        if (ext != null) {
            ext.fillTopInfo(ctx, rows);
        }
    }

    /** Lowest level code first, then independent rows, then the earliest requirement date. */
    private static final Comparator<JSONObject> TOP_ORDER = (a, b) -> {
        int c = Integer.compare(llc(a), llc(b));
        if (c != 0) {
            return c;
        }
        c = Boolean.compare(!isIndependent(a), !isIndependent(b));
        if (c != 0) {
            return c;
        }
        Date d1 = toDate(a.get("crequiredate"));
        Date d2 = toDate(b.get("crequiredate"));
        return Long.compare(d1 == null ? Long.MAX_VALUE : d1.getTime(), d2 == null ? Long.MAX_VALUE : d2.getTime());
    };

    /** The material group of each row's material in the group standard (cmaterialgroup). */
    public static void fillMaterialGroup(List<JSONObject> rows, long groupStandard) {
        Set<Long> materials = new HashSet<>(rows.size());
        for (JSONObject row : rows) {
            Long material = MRPUtil.convert(row.get("cmaterial"), 0L);
            if (material > 0L) {
                materials.add(material);
            }
        }
        Map<Long, Long> groups = new HashMap<>(materials.size());
        if (!materials.isEmpty()) {
            QFilter[] filters = {new QFilter("material", "in", new ArrayList<>(materials)),
                new QFilter("standard", "=", groupStandard)};
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(ASSCreateMaterialDetailUtil.class.getSimpleName(),
                    "bd_materialgroupdetail", "material,group", filters, null)) {
                for (Row row : dataSet) {
                    groups.putIfAbsent(row.getLong("material"), row.getLong("group"));
                }
            }
        }
        for (JSONObject row : rows) {
            row.put("cmaterialgroup", groups.getOrDefault(MRPUtil.convert(row.get("cmaterial"), 0L), 0L));
        }
    }

    /**
     * The representative top row (an independent one first, then the earliest date) and its BOM
     * id, the parent BOM of the children; null for an empty top list.
     */
    public static Tuple<JSONObject, String> findTopJson(JSONArray topList) {
        JSONObject top = null;
        if (topList != null) {
            for (int i = 0; i < topList.size(); i++) {
                JSONObject row = topList.getJSONObject(i);
                if (row != null && (top == null || TOP_ORDER.compare(row, top) < 0)) {
                    top = row;
                }
            }
        }
        if (top == null) {
            return null;
        }
        return new Tuple<>(top, MRPUtil.convert(top.get("cbomid"), ""));
    }

    /**
     * Spreads the kitted quantities of a distribution order's entry over the requirements it
     * serves (requireArray: billid, billentryid, demanddate, demandqty, reqpriority), higher
     * priority and earlier date first, inventory before quantities on the way. What reaches a
     * requirement by its date goes into invcpsqty1 / onwaycpsqty1 / totalcpsqty1; each
     * requirement's share ([demand qty, kitting date, kitted qty]) goes into the store.
     */
    public static void allocationQty(MRPRedisStore dStore, JSONArray requireArray, JSONObject entry) {
        BigDecimal inv = MRPUtil.convert(entry.get("invcpsqty"), BigDecimal.ZERO);
        BigDecimal onway = MRPUtil.convert(entry.get("onwaycpsqty"), BigDecimal.ZERO);
        Date cpsDate = toDate(entry.get("cpsdate"));
        BigDecimal inv1 = BigDecimal.ZERO;
        BigDecimal onway1 = BigDecimal.ZERO;
        List<JSONObject> requires = new ArrayList<>(requireArray == null ? 0 : requireArray.size());
        if (requireArray != null) {
            for (int i = 0; i < requireArray.size(); i++) {
                requires.add(requireArray.getJSONObject(i));
            }
        }
        requires.sort((a, b) -> {
            int c = Integer.compare(MRPUtil.convert(b.get("reqpriority"), 0), MRPUtil.convert(a.get("reqpriority"), 0));
            if (c != 0) {
                return c;
            }
            Date d1 = toDate(a.get("demanddate"));
            Date d2 = toDate(b.get("demanddate"));
            return Long.compare(d1 == null ? Long.MAX_VALUE : d1.getTime(), d2 == null ? Long.MAX_VALUE : d2.getTime());
        });
        String material = text(entry.get("cmaterial") != null ? entry.get("cmaterial") : entry.get("requirematerial"));
        Map<String, Object[]> shares = new LinkedHashMap<>(requires.size());
        for (JSONObject require : requires) {
            BigDecimal need = MRPUtil.convert(require.get("demandqty"), BigDecimal.ZERO);
            BigDecimal fromInv = inv.min(need).max(BigDecimal.ZERO);
            inv = inv.subtract(fromInv);
            BigDecimal fromOnway = onway.min(need.subtract(fromInv)).max(BigDecimal.ZERO);
            onway = onway.subtract(fromOnway);
            Date demandDate = toDate(require.get("demanddate"));
            boolean inTime = cpsDate != null && (demandDate == null || !cpsDate.after(demandDate));
            if (inTime) {
                inv1 = inv1.add(fromInv);
                onway1 = onway1.add(fromOnway);
            }
            String key = String.join("\u0001", material, text(entry.get("billid")), text(entry.get("billentryid")),
                text(require.get("billid")), text(require.get("billentryid")));
            shares.put(key, new Object[] {need, cpsDate, inTime ? fromInv.add(fromOnway) : BigDecimal.ZERO});
        }
        entry.put("invcpsqty1", inv1);
        entry.put("onwaycpsqty1", onway1);
        entry.put("totalcpsqty1", inv1.add(onway1));
        entry.put("requireArray", requireArray);
        if (dStore != null && !shares.isEmpty()) {
            dStore.mapMSet(ORDER_CPS_QTY, shares);
        }
    }

    /**
     * Writes the entry and sub-entries of each kitting result under the detail head headId, with
     * the extension's fields; the requirements an order serves go into supplydetail_tag.
     */
    public static void saveDetail(IMRPEnvProvider ctx, List<ASSSortByLLCObject> datas, Long headId,
            IASSCreateMaterialDetailExt ext) {
        if (datas == null || datas.isEmpty()) {
            return;
        }
        MainEntityType headType = EntityMetadataCache.getDataEntityType(DETAIL_ENTITY);
        EntityType entryType = headType.getAllEntities().get("entryentity");
        EntityType subType = headType.getAllEntities().get("subentryentity");
        List<Object[]> extFields = ext == null ? new ArrayList<>(0) : ext.getExtDetailInsertFields(ctx);
        Map<String, List<Object[]>> batches = new LinkedHashMap<>(4);
        int entrySeq = 0;
        long[] entryIds = ID.genLongIds(datas.size());
        for (int i = 0; i < datas.size(); i++) {
            ASSSortByLLCObject data = datas.get(i);
            JSONObject entry = data.getEntry();
            Map<String, Object> entryValues = new TreeMap<>(entry);
            Object requireArray = entry.get("requireArray");
            if (requireArray != null && !entryValues.containsKey("supplydetail_tag")) {
                entryValues.put("supplydetail_tag", JSON.toJSONString(requireArray));
            }
            toColumns(entryValues, ENTRY_COLUMNS);
            addExtValues(entryValues, entry, extFields);
            long entryId = entryIds[i];
            addRow(batches, entryType, pkColumn(headType), headId, entryId, ++entrySeq, entryValues);
            List<JSONObject> subEntries = data.getSubEntrys();
            if (subEntries == null || subEntries.isEmpty() || subType == null) {
                continue;
            }
            ASSSubEntrySortUtil.sort(subEntries);
            long[] subIds = ID.genLongIds(subEntries.size());
            for (int j = 0; j < subEntries.size(); j++) {
                JSONObject sub = subEntries.get(j);
                Map<String, Object> subValues = new TreeMap<>(sub);
                toColumns(subValues, SUB_ENTRY_COLUMNS);
                addExtValues(subValues, sub, extFields);
                addRow(batches, subType, pkColumn(entryType), entryId, subIds[j], j + 1, subValues);
            }
        }
        DBRoute route = new DBRoute(headType.getDBRouteKey());
        for (Map.Entry<String, List<Object[]>> batch : batches.entrySet()) {
            DB.executeBatch(route, batch.getKey(), batch.getValue());
        }
    }

    private static void toColumns(Map<String, Object> values, Map<String, String> columns) {
        for (Map.Entry<String, String> column : columns.entrySet()) {
            if (values.get(column.getKey()) != null) {
                values.putIfAbsent(column.getValue(), values.get(column.getKey()));
            }
        }
    }

    /** Extension fields: Object[]{property or column, json key, default value}. */
    private static void addExtValues(Map<String, Object> values, JSONObject json, List<Object[]> extFields) {
        for (Object[] field : extFields) {
            if (field != null && field.length >= 3 && field[0] != null) {
                values.put(String.valueOf(field[0]), MRPUtil.convert(json.get(String.valueOf(field[1])), field[2]));
            }
        }
    }

    /**
     * Adds one insert row: the row's own key, its parent key and sequence, then every value whose
     * key is a column property of the table. Rows with the same columns share one statement.
     */
    private static void addRow(Map<String, List<Object[]>> batches, EntityType type, String parentColumn, Long parentId,
            long id, int seq, Map<String, Object> values) {
        StringBuilder columns = new StringBuilder(256);
        List<Object> params = new ArrayList<>(values.size() + 3);
        columns.append(pkColumn(type)).append(", ").append(parentColumn);
        params.add(id);
        params.add(parentId);
        IDataEntityProperty seqProp = type.getProperty("seq");
        if (seqProp != null && seqProp.getAlias() != null) {
            columns.append(", ").append(seqProp.getAlias());
            params.add(seq);
        }
        Set<String> written = new HashSet<>(values.size());
        for (Map.Entry<String, Object> value : values.entrySet()) {
            String key = value.getKey();
            IDataEntityProperty prop = property(type, key);
            if (prop == null || prop.getAlias() == null || "id".equals(prop.getName()) || "seq".equals(prop.getName())
                    || !written.add(prop.getAlias().toLowerCase())) {
                continue;
            }
            columns.append(", ").append(prop.getAlias());
            params.add(columnValue(value.getValue(), prop));
        }
        StringBuilder sql = new StringBuilder(columns.length() + 64);
        sql.append("insert into ").append(type.getAlias()).append(" (").append(columns).append(") values (");
        for (int i = 0; i < params.size(); i++) {
            sql.append(i == 0 ? "?" : ", ?");
        }
        sql.append(')');
        batches.computeIfAbsent(sql.toString(), k -> new ArrayList<>(16)).add(params.toArray());
    }

    /** The property of that name, or (for an extension's field) of that column; null for neither. */
    private static IDataEntityProperty property(EntityType type, String key) {
        IDataEntityProperty prop = type.getProperty(key);
        if (prop == null) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (key.equalsIgnoreCase(p.getAlias())) {
                    return p;
                }
            }
        }
        return prop;
    }

    private static Object columnValue(Object value, IDataEntityProperty prop) {
        if (value instanceof JSONArray || value instanceof JSONObject) {
            return JSON.toJSONString(value);
        }
        Object v = MRPUtil.convert(value, prop);
        return v instanceof Date ? new Timestamp(((Date) v).getTime()) : v;
    }

    private static String pkColumn(EntityType type) {
        return type.getProperty("id").getAlias();
    }

    /** Extra "path alias" fields of the extension to query; never null. */
    public static Set<String> extQueryMrpDetailFields(IMRPEnvProvider ctx, IASSCreateMaterialDetailExt ext) {
        Set<String> fields = new HashSet<>(4);
        if (ext != null) {
            Set<String> extFields = ext.getExtQueryMrpDetailFields(ctx);
            if (extFields != null) {
                fields.addAll(extFields);
            }
        }
        return fields;
    }

    /**
     * A distribution order must be kitted its lead time (cleadtime days) before it is to supply
     * (crequiredate).
     */
    public static void adjustOrderRequireDate(JSONObject json) {
        Date requireDate = toDate(json.get("crequiredate"));
        int leadTime = MRPUtil.convert(json.get("cleadtime"), 0);
        if (requireDate != null && leadTime > 0) {
            json.put("crequiredate", new Date(requireDate.getTime() - leadTime * DAY));
        }
    }

    private static int llc(JSONObject row) {
        return MRPUtil.convert(row.get("cllc"), 9999);
    }

    private static boolean isIndependent(JSONObject row) {
        return MRPUtil.convert(row.get("independrequire"), Boolean.FALSE);
    }

    private static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        Long millis = MRPUtil.convert(v, 0L);
        return millis > 0L ? new Date(millis) : null;
    }

    private static String text(Object v) {
        return v == null ? "" : String.valueOf(v);
    }
}
