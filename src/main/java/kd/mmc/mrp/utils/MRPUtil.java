/*
 * Shared rules of the MRP calculation: value conversion (the rows hold Long ids and dates,
 * BigDecimal quantities, Boolean flags and String texts), unit precision and rounding, yield and
 * scrap, dates on an organization's working days, exception codes and messages, supply split
 * strategy, lead times, inter-organization transfer requirements, cycle merging and lot splitting
 * of balance mappings, and plan order numbers.
 */
package kd.mmc.mrp.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.calcnode.framework.mq.resolver.balance.MRPDataBalanceResolver;
import kd.mmc.mrp.calcnode.framework.step.MRPMDependentReqStep;
import kd.mmc.mrp.common.enums.ExceptionInfo;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.strategy.BillSplitStrategy;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.mservice.batchpolicy.BatchCalcService;
import kd.mmc.mrp.mservice.batchpolicy.DirectLotBatchService;
import kd.mmc.mrp.mservice.batchpolicy.FixedBatchService;
import kd.mmc.mrp.vo.MergeCycleVo;

public final class MRPUtil {

    /** Scale used when a unit's precision is unknown. */
    private static final int DEFAULT_SCALE = 10;

    /** The detail quantity columns hold 13 integer digits. */
    private static final BigDecimal MAX_QTY = new BigDecimal("10000000000000");

    /** Length of the detail exception message column. */
    private static final int EXCEPTION_MSG_LENGTH = 255;

    private static final String CODE_SEPARATOR = ",";
    private static final String STRATEGY_CACHE = "kd.mmc.mrp.utils.MRPUtil.getStrategy";
    private static final String MSG_SEPARATOR = ";";

    /**
     * Exception codes that only inform: a requirement carrying them is still balanced and planned
     * (98 inventory water level, 100 merged work order, 113 adjusted by supply suggestion,
     * 116-119 replacement notes).
     */
    private static final Set<String> INFO_REQUIRE_CODES = new HashSet<>(
        Arrays.asList("98", "100", ExceptionInfo.CODE_113.getCode(), "116", "117", "118", "119"));

    /** Supply codes that only inform (98: occupied at inventory water level). */
    private static final Set<String> INFO_SUPPLY_CODES = new HashSet<>(Arrays.asList("98"));

    /** The child left the BOM's validity window (87): it must not stay in the plan order's entries. */
    private static final Set<String> REMOVE_ORDER_ENTRY_CODES = new HashSet<>(Arrays.asList(ExceptionInfo.CODE_87.getCode()));

    /** Codes under which a requirement gets no plan order: virtual part (112), cancelled (114), MPS (130). */
    private static final Set<String> NO_PLAN_ORDER_CODES = new HashSet<>(
        Arrays.asList(ExceptionInfo.CODE_112.getCode(), ExceptionInfo.CODE_114.getCode(), "130"));

    private MRPUtil() {
    }

    // ------------------------------------------------------------------ conversion

    /**
     * v converted to the class of def; def when v is null or cannot be converted. Numbers and
     * numeric texts convert among Long, Integer and BigDecimal, "1"/"true" and "0"/"false" to
     * Boolean (and a Boolean to 1/0), anything to String, Long millis to Date. With a null def, v
     * is returned as it is.
     */
    @SuppressWarnings("unchecked")
    public static <T> T convert(Object v, T def) {
        if (def == null) {
            return (T) v;
        }
        if (v == null) {
            return def;
        }
        Class<?> cls = def.getClass();
        if (cls.isInstance(v)) {
            return (T) v;
        }
        Object ret = convertTo(v, cls);
        return ret == null ? def : (T) ret;
    }

    /**
     * v converted to the value type of the property (for an ORM set or a column insert); v itself
     * when it already fits or cannot be converted.
     */
    public static Object convert(Object v, IDataEntityProperty prop) {
        if (v == null || prop == null) {
            return v;
        }
        Class<?> type = prop.getPropertyType();
        if (type == null || type.isInstance(v)) {
            return v;
        }
        Object ret = convertTo(v, type);
        return ret == null ? v : ret;
    }

    private static Object convertTo(Object v, Class<?> cls) {
        if (cls == String.class) {
            return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
        }
        if (cls == Boolean.class) {
            return toBoolean(v);
        }
        if (Date.class.isAssignableFrom(cls)) {
            return toDate(v);
        }
        BigDecimal num = toDecimal(v);
        if (num == null) {
            return null;
        }
        if (cls == BigDecimal.class) {
            return num;
        }
        if (cls == Long.class) {
            return num.longValue();
        }
        if (cls == Integer.class) {
            return num.intValue();
        }
        return null;
    }

    private static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        String s = String.valueOf(v).trim();
        if (s.isEmpty() || "null".equalsIgnoreCase(s)) {
            return null;
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return toDecimal(v).signum() != 0;
        }
        String s = String.valueOf(v).trim();
        if ("1".equals(s) || "true".equalsIgnoreCase(s)) {
            return Boolean.TRUE;
        }
        if ("0".equals(s) || "false".equalsIgnoreCase(s)) {
            return Boolean.FALSE;
        }
        return null;
    }

    private static Date toDate(Object v) {
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        BigDecimal millis = v instanceof Boolean ? null : toDecimal(v);
        return millis == null ? null : new Date(millis.longValue());
    }

    /**
     * A number or numeric text as BigDecimal, null for null or a non-number. BigDecimals are
     * normalised to at most 10 decimals (the scale of the quantity columns).
     */
    public static BigDecimal toBigDecimal(Object v) {
        BigDecimal d = v instanceof Boolean ? null : toDecimal(v);
        if (d != null && d.scale() > DEFAULT_SCALE) {
            d = d.setScale(DEFAULT_SCALE, RoundingMode.HALF_UP);
        }
        return d;
    }

    /** The ids as Longs; texts that are not numbers are left out. */
    public static Set<Long> setStringParseLong(Collection<String> ids) {
        Set<Long> ret = new LinkedHashSet<>(ids == null ? 1 : ids.size());
        if (ids != null) {
            for (String id : ids) {
                BigDecimal d = toDecimal(id);
                if (d != null) {
                    ret.add(d.longValue());
                }
            }
        }
        return ret;
    }

    /** The value of key as text; null when absent. */
    public static String getString(Map<String, Object> info, String key) {
        Object v = info == null ? null : info.get(key);
        return v == null ? null : (String) convertTo(v, String.class);
    }

    /** The value of key as Long; null when absent or not a number. */
    public static Long getLong(Map<String, Object> info, String key) {
        Object v = info == null ? null : info.get(key);
        return v == null ? null : (Long) convertTo(v, Long.class);
    }

    /** The value of key as Integer; null when absent or not a number. */
    public static Integer getInt(Map<String, Object> info, String key) {
        Object v = info == null ? null : info.get(key);
        return v == null ? null : (Integer) convertTo(v, Integer.class);
    }

    /** The value of key as BigDecimal; null when absent or not a number. */
    public static BigDecimal getBigDecimal(Map<String, Object> info, String key) {
        Object v = info == null ? null : info.get(key);
        return v == null ? null : toDecimal(v);
    }

    // ------------------------------------------------------------------ units, quantities

    /**
     * Precision of a unit: the scale quantities of the unit are rounded to and how.
     */
    public static class UnitPrecisionParam {
        public int scale = DEFAULT_SCALE;
        public RoundingMode roundingMode = RoundingMode.HALF_UP;
    }

    /**
     * The precision of the unit from the environment's unit data (1 = precision, 2 = rounding:
     * "1" half up, "2" truncate, "3" round up); 10 decimals half up for an unknown unit.
     */
    public static UnitPrecisionParam getUnitPrecisionParam(Object unitId, IMRPEnvProvider ctx) {
        UnitPrecisionParam param = new UnitPrecisionParam();
        if (unitId instanceof DynamicObject) {
            unitId = ((DynamicObject) unitId).getPkValue();
        }
        if (unitId == null || ctx == null) {
            return param;
        }
        HashMap<Integer, String> unit = ctx.getUnit(unitId);
        if (unit == null) {
            return param;
        }
        BigDecimal precision = toDecimal(unit.get(1));
        if (precision != null && precision.intValue() >= 0) {
            param.scale = precision.intValue();
        }
        String mode = unit.get(2) == null ? "" : unit.get(2).trim();
        if ("2".equals(mode)) {
            param.roundingMode = RoundingMode.DOWN;
        } else if ("3".equals(mode)) {
            param.roundingMode = RoundingMode.UP;
        }
        return param;
    }

    /** a × b; a null factor counts as 0. */
    public static BigDecimal multiply(BigDecimal a, BigDecimal b) {
        if (a == null || b == null) {
            return BigDecimal.ZERO;
        }
        return a.multiply(b);
    }

    /** a × b rounded to the unit's precision. */
    public static BigDecimal multiply2(IMRPEnvProvider ctx, Object unitId, BigDecimal a, BigDecimal b) {
        UnitPrecisionParam unit = getUnitPrecisionParam(unitId, ctx);
        return multiply(a, b).setScale(unit.scale, unit.roundingMode);
    }

    /** a ÷ b at the unit's scale with the given rounding; 0 when a or b is null or b is 0. */
    public static BigDecimal divide(IMRPEnvProvider ctx, Object unitId, BigDecimal a, BigDecimal b,
            RoundingMode roundingMode) {
        if (a == null || b == null || b.signum() == 0) {
            return BigDecimal.ZERO;
        }
        return a.divide(b, getUnitPrecisionParam(unitId, ctx).scale, roundingMode);
    }

    /**
     * Applies a yield rate and rounds to the unit: isSupply true gives the good output of qty
     * (qty × yield), false the quantity to plan for a need of qty (qty ÷ yield). A null, zero or
     * negative yield only rounds.
     */
    public static BigDecimal calcYield(BigDecimal yield, Object unitId, BigDecimal qty, IMRPEnvProvider ctx,
            boolean isSupply) {
        if (qty == null) {
            return BigDecimal.ZERO;
        }
        UnitPrecisionParam unit = getUnitPrecisionParam(unitId, ctx);
        if (yield == null || yield.signum() <= 0 || yield.compareTo(BigDecimal.ONE) == 0) {
            return qty.setScale(unit.scale, unit.roundingMode);
        }
        if (isSupply) {
            return qty.multiply(yield).setScale(unit.scale, unit.roundingMode);
        }
        return qty.divide(yield, unit.scale, unit.roundingMode);
    }

    /**
     * The requirement quantity of a BOM child whose standard quantity is qty, with the entry's
     * scrap when the plan considers scrap: formula A, std = (req - fixed) × (1 - rate); formula B
     * (the default), std = (req - fixed) ÷ (1 + rate). Rounded to the child's unit.
     */
    public static BigDecimal calScrapRation(IMRPEnvProvider ctx, BigDecimal qty, RowData bomEntry) {
        if (qty == null || bomEntry == null || !ctx.isScrapRation()) {
            return qty;
        }
        BigDecimal rate = convert(bomEntry.getValue(BOMField.CHILDSCRAPRATE.getName()), BigDecimal.ZERO);
        BigDecimal fixed = convert(bomEntry.getValue(BOMField.CHILDFIXEDSCRAP.getName()), BigDecimal.ZERO);
        String formula = convert(bomEntry.getValue(BOMField.WASTAGERATEFORMULA.getName()), "");
        UnitPrecisionParam unit = getUnitPrecisionParam(bomEntry.getValue(BOMField.CHILDUNIT.getName()), ctx);
        BigDecimal req = qty;
        if ("A".equals(formula)) {
            BigDecimal keep = BigDecimal.ONE.subtract(rate);
            if (keep.signum() > 0) {
                req = qty.divide(keep, unit.scale, unit.roundingMode);
            }
        } else {
            req = qty.multiply(BigDecimal.ONE.add(rate));
        }
        return req.add(fixed).setScale(unit.scale, unit.roundingMode);
    }

    /**
     * Fills in the scrap formula of a BOM entry that has none from the child's material plan in the
     * organization (key wastagerateformula); dependent requirements copy it from the entry.
     */
    public static void findWastageFormula(IMRPEnvProvider ctx, RowData bomEntry, String childMid, String org) {
        if (bomEntry == null || StringUtils.isNotBlank(bomEntry.getValue(BOMField.WASTAGERATEFORMULA.getName()))) {
            return;
        }
        Map<String, Object> info = ctx.getMaterialPlanInfo(childMid, org);
        String formula = getString(info, "wastagerateformula");
        if (StringUtils.isNotBlank(formula)) {
            bomEntry.update(BOMField.WASTAGERATEFORMULA.getName(), formula);
        }
    }

    /** True when the quantity is beyond what the detail quantity columns hold. */
    public static boolean isExceededQty(BigDecimal qty) {
        return qty != null && qty.abs().compareTo(MAX_QTY) >= 0;
    }

    // ------------------------------------------------------------------ dates

    public static Date addDays(Date date, int days) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTime();
    }

    /** 00:00 of the date's day. */
    public static Date normalize(Date date) {
        return localDate2Date(date2LocalDate(date));
    }

    public static LocalDate date2LocalDate(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    public static Date localDate2Date(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** A new day formatter (yyyyMMdd) for numbers built from dates. */
    public static SimpleDateFormat createSimpleDateFormat() {
        return new SimpleDateFormat("yyyyMMdd");
    }

    /**
     * The date moved back onto a working day of the calendar of the row's supply and production
     * organizations; null stays null.
     */
    public static Long getNetRequireDateTimeByCalendar(IMRPEnvProvider ctx, Long date, RequireRowData row) {
        if (date == null) {
            return null;
        }
        String supplyOrg = String.valueOf((Object) row.getValue(RequireField.SUPPLYORGUNIT.getName()));
        String productOrg = String.valueOf((Object) row.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
        return ctx.dateManager().get(supplyOrg, productOrg).getDate(new Date(date), true).getTimeInMillis();
    }

    /**
     * Back-schedules the row's end, start and order dates from its date with its lead times on the
     * organization calendar; the dependent requirement step's own rule (calcDate) does the work.
     */
    public static void calcDate(RequireRowData require, BigDecimal qty, IMRPEnvProvider ctx) {
        new DateCalculator(ctx).calc(require, qty);
    }

    /** Gives access to the dependent requirement step's date rule. */
    private static final class DateCalculator extends MRPMDependentReqStep {
        DateCalculator(IMRPEnvProvider ctx) {
            super(ctx);
        }

        void calc(RequireRowData require, BigDecimal qty) {
            calcDate(require, qty);
        }
    }

    /**
     * The date a BOM or production version is chosen by: the planned start of the requirement's
     * order, else its date, else the plan date.
     */
    public static Long getExpendBomTime(IMRPEnvProvider ctx, RowData require) {
        Long start = convert(require.getValue(RequireField.__START_DATE__.getName()), 0L);
        if (start > 0L) {
            return start;
        }
        Long date = convert(require.getValue(RequireField.DATE.getName()), 0L);
        return date > 0L ? date : ctx.getPlanDate().getTime();
    }

    /** Days between successive inventory-plan orders: the requirement's fixed period, else 0. */
    public static int getIntervalperiod(RequireRowData require) {
        int period = convert(require.getValue(RequireField.FIXEDPERIOD.getName()), 0);
        return Math.max(period, 0);
    }

    /**
     * Lead time in days of the material in the organization from its material plan: inspection,
     * pre-processing, post-processing and fixed lead time; 0 without a plan.
     */
    public static int getLeadTime(IMRPEnvProvider ctx, String materialId, String orgId) {
        Map<String, Object> info = ctx.getMaterialPlanInfo(materialId, orgId);
        if (info == null) {
            return 0;
        }
        int days = 0;
        for (String key : new String[] {"fixedleadtime", "preprocessingtime", "postprocessingtime", "inspectionleadtime"}) {
            Integer v = getInt(info, key);
            days += v == null ? 0 : v;
        }
        return days;
    }

    // ------------------------------------------------------------------ exceptions

    /** The message list with add appended unless already there; null, blank and "null" are empty. */
    public static String appendExceptionMsg(Object oldMsg, String add) {
        String old = text(oldMsg);
        if (StringUtils.isBlank(add)) {
            return old;
        }
        if (old.isEmpty()) {
            return add;
        }
        if (old.equals(add) || old.startsWith(add + MSG_SEPARATOR) || old.endsWith(MSG_SEPARATOR + add)
                || old.contains(MSG_SEPARATOR + add + MSG_SEPARATOR)) {
            return old;
        }
        return old + MSG_SEPARATOR + add;
    }

    /** The code list ("30,113") with code appended unless already in it. */
    public static String appendExceptionNumber(Object oldNums, String code) {
        String old = text(oldNums);
        if (StringUtils.isBlank(code)) {
            return old;
        }
        Set<String> codes = codes(old);
        if (codes.contains(code.trim())) {
            return old;
        }
        return old.isEmpty() ? code.trim() : old + CODE_SEPARATOR + code.trim();
    }

    /** True when the requirement's code list holds a code that stops it from being planned. */
    public static boolean hasException(String nums) {
        for (String code : codes(nums)) {
            if (!INFO_REQUIRE_CODES.contains(code)) {
                return true;
            }
        }
        return false;
    }

    /** True when the supply's code list holds a code that stops it from being used or adjusted. */
    public static boolean hasExceptionSupply(String nums) {
        for (String code : codes(nums)) {
            if (!INFO_SUPPLY_CODES.contains(code)) {
                return true;
            }
        }
        return false;
    }

    /** True when a code means the dependent requirement must leave the plan order's entries. */
    public static boolean hasRemoveOrderEntryException(String nums) {
        return containsAny(nums, REMOVE_ORDER_ENTRY_CODES);
    }

    /** True when a code means no plan order is made for the requirement. */
    public static boolean noPlanOrderException(String nums) {
        return containsAny(nums, NO_PLAN_ORDER_CODES);
    }

    /** The message cut to the length of the detail column; "" for null or "null". */
    public static String subExceptionMsg(String msg) {
        String m = text(msg);
        return m.length() > EXCEPTION_MSG_LENGTH ? m.substring(0, EXCEPTION_MSG_LENGTH) : m;
    }

    private static boolean containsAny(String nums, Set<String> set) {
        for (String code : codes(nums)) {
            if (set.contains(code)) {
                return true;
            }
        }
        return false;
    }

    private static Set<String> codes(String nums) {
        Set<String> codes = new LinkedHashSet<>(4);
        String text = text(nums);
        for (String code : text.split(CODE_SEPARATOR)) {
            if (!code.trim().isEmpty()) {
                codes.add(code.trim());
            }
        }
        return codes;
    }

    private static String text(Object v) {
        if (v == null) {
            return "";
        }
        String s = String.valueOf(v).trim();
        return "null".equals(s) ? "" : s;
    }

    // ------------------------------------------------------------------ strategies and flags

    /**
     * Split strategy of the supply's bill from its supply model (mrp_resource_dataconfig field
     * splitstrategy: "A" whole bill, "B" no split); null when the bill may be split freely.
     */
    public static BillSplitStrategy getStrategy(IMRPEnvProvider ctx, RowData supply) {
        return getStrategy(ctx, supply, null);
    }

    /** As getStrategy(ctx, supply), def when the bill may be split freely. */
    @SuppressWarnings("unchecked")
    public static BillSplitStrategy getStrategy(IMRPEnvProvider ctx, RowData supply, BillSplitStrategy def) {
        Long modelId = convert(supply.getValue(CommonField.__MODEL_ID__.name()), 0L);
        if (modelId <= 0L) {
            return def;
        }
        // The models' strategies are kept in the round's local params, as models do not change.
        Map<Long, String> strategies = (Map<Long, String>) ctx.getLocalParams(STRATEGY_CACHE);
        if (strategies == null) {
            strategies = new HashMap<>(4);
            ctx.putLocalParam(STRATEGY_CACHE, strategies);
        }
        String strategy = strategies.computeIfAbsent(modelId, id -> {
            DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(id, "mrp_resource_dataconfig");
            return model == null || !model.containsProperty("splitstrategy") ? "" : model.getString("splitstrategy");
        });
        if ("A".equals(strategy)) {
            return BillSplitStrategy.WHOLE;
        }
        if ("B".equals(strategy)) {
            return BillSplitStrategy.NONE;
        }
        return def;
    }

    /** True when the plan reserves and the requirement asks for reservations. */
    public static boolean isNeedReserve(IMRPEnvProvider ctx, RequireRowData require) {
        PlanModel planModel = ctx.getService(PlanModel.class);
        if (planModel == null || !planModel.isReserve()) {
            return false;
        }
        return convert(require.getValue(RequireField.IS_GEN_RESERVE.getName()), Boolean.FALSE)
            || StringUtils.isNotBlank(require.getString(RequireField.RESERVEDTYPE.getName()));
    }

    /** True when the plan's business parameters hold date settings for the material attribute. */
    public static boolean isV1Supported(IMRPEnvProvider ctx, int materialAttr) {
        Map<String, Map<String, String>> params = ctx.getPlanBizParam();
        return params != null && params.get(String.valueOf(materialAttr)) != null;
    }

    /** v1 when cond holds, else v0. */
    public static <T> T methodReplace(Supplier<Boolean> cond, Supplier<T> v1, Supplier<T> v0) {
        return Boolean.TRUE.equals(cond.get()) ? v1.get() : v0.get();
    }

    /** A copy of the environment for one balance round (own tables, maps and local params). */
    public static IMRPEnvProvider clone(IMRPEnvProvider ctx) {
        return ((KDCloudCPSEnv) ctx).clone();
    }

    // ------------------------------------------------------------------ inter-organization transfer

    /**
     * True when supplying the row from supplyOrg makes a requirement in that organization: it is
     * another organization of this run, and not one the requirement already came through.
     */
    public static boolean isTransferRequire(Set<String> reqOrgs, String supplyOrg, RequireRowData require) {
        if (StringUtils.isBlank(supplyOrg) || "null".equals(supplyOrg) || reqOrgs == null || !reqOrgs.contains(supplyOrg)) {
            return false;
        }
        String productOrg = String.valueOf((Object) require.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
        if (supplyOrg.equals(productOrg)) {
            return false;
        }
        String chain = require.getString(RequireField.__REQUIRE_ORG_CHAIN__.getName());
        return chain == null || !Arrays.asList(chain.split(CODE_SEPARATOR)).contains(supplyOrg);
    }

    /**
     * Makes transfer the requirement of the supplying organization for the collaborative supply
     * that serves require: it is planned in supplyOrg for the supply's quantity and date and
     * refers to the supply's bill (DEPEND_SOURCE_BILLNO). Returns true when transfer is to be added
     * to the run (see isTransferRequire) and has a quantity.
     */
    public static boolean transferRequire(Set<String> reqOrgs, Object originReqOrg, String supplyOrg, RowData supply,
            RequireRowData require, RequireRowData transfer, DataBalanceTable detail) {
        if (!isTransferRequire(reqOrgs, supplyOrg, require)) {
            return false;
        }
        updateTransferRequire(transfer, require, require.getString(RequireField.__REQUIRE_ORG_CHAIN__.getName()),
            originReqOrg);
        BigDecimal qty = toBigDecimal(supply.getValue(SupplyField.QTY.getName()));
        if (qty == null) {
            qty = convert(transfer.getValue(RequireField.QTY.getName()), BigDecimal.ZERO);
        } else {
            transfer.update(RequireField.QTY.getName(), qty);
        }
        Object date = supply.getValue(SupplyField.DATE.getName());
        if (date != null) {
            transfer.update(RequireField.DATE.getName(), date);
            transfer.update(RequireField.__ORIGIN_DEMAND_DATE__.getName(), date);
        }
        transfer.update(RequireField.DEPEND_SOURCE_BILLNO.getName(), supply.getValue(SupplyField.BILLNUMBER.getName()));
        return qty.signum() > 0;
    }

    /**
     * Moves the transfer row into the supplying organization of src: that organization becomes
     * its production organization, its own supply organization and material attribute are found
     * anew there, and productionOrg joins the chain of organizations it came through.
     */
    public static void updateTransferRequire(RequireRowData transfer, RequireRowData src, String orgChain,
            Object productionOrg) {
        transfer.update(RequireField.PRODUCTIONORGUNIT.getName(), src.getValue(RequireField.SUPPLYORGUNIT.getName()));
        transfer.update(RequireField.SUPPLYORGUNIT.getName(), null);
        transfer.update(RequireField.MATERIALATTR.getName(), null);
        String org = productionOrg == null ? "" : String.valueOf(productionOrg);
        String chain = StringUtils.isBlank(orgChain) ? org : orgChain + CODE_SEPARATOR + org;
        transfer.update(RequireField.__REQUIRE_ORG_CHAIN__.getName(), chain);
        if (transfer.getValue(RequireField.__ORIGIN_REQUIRE_ORG__.getName()) == null) {
            transfer.update(RequireField.__ORIGIN_REQUIRE_ORG__.getName(), productionOrg);
        }
    }

    // ------------------------------------------------------------------ CPS

    /**
     * Keeps in supplys only the supplies the requirement may use: a quantity above 0, no supply
     * exception that stops it, and not the requirement's own order.
     */
    public static void isUseEnableOrder(IMRPEnvProvider ctx, SupplymentDataTable supplyTbl, List<Integer> supplys,
            RequireRowData require) {
        if (supplys == null || supplys.isEmpty()) {
            return;
        }
        String reqBill = key(require.getValue(RequireField.BILLID.getName()), require.getValue(RequireField.BILLENTRYID.getName()));
        supplys.removeIf(idx -> {
            RowData supply = supplyTbl.fetchRow(idx);
            BigDecimal qty = convert(supply.getValue(SupplyField.QTY.getName()), BigDecimal.ZERO);
            if (qty.signum() <= 0 || hasExceptionSupply(text(supply.getValue(SupplyField.__EXCEPTIONNUMBER__.getName())))) {
                return true;
            }
            String supplyBill = key(supply.getValue(SupplyField.BILLID.getName()), supply.getValue(SupplyField.BILLENTRYID.getName()));
            return supplyBill.equals(reqBill);
        });
    }

    /**
     * The row of the same in-process order in the other table: for a supply row index
     * (isRequire false) the requirement row built from it, for a requirement row index the supply
     * row. null when there is none.
     */
    public static Integer findSupOrReqIndex(IMRPEnvProvider ctx, boolean isRequire, Integer idx) {
        RequirementDataTable requireTbl = ctx.requireDatas();
        SupplymentDataTable supplyTbl = ctx.supplyDatas();
        if (isRequire) {
            RequireRowData require = requireTbl.fetchRow(idx);
            List<Integer> candidates = supplyTbl.getCol(SupplyField.BILLID.getName()).get(require.getValue(RequireField.BILLID.getName()));
            String bill = key(require.getValue(RequireField.BILLID.getName()), require.getValue(RequireField.BILLENTRYID.getName()));
            for (Integer i : candidates == null ? new ArrayList<Integer>(0) : candidates) {
                RowData supply = supplyTbl.fetchRow(i);
                if (convert(supply.getValue(SupplyField.ISONWORK.getName()), Boolean.FALSE)
                        && bill.equals(key(supply.getValue(SupplyField.BILLID.getName()), supply.getValue(SupplyField.BILLENTRYID.getName())))) {
                    return i;
                }
            }
            return null;
        }
        RowData supply = supplyTbl.fetchRow(idx);
        List<Integer> candidates = requireTbl.getCol(RequireField.BILLID.getName()).get(supply.getValue(SupplyField.BILLID.getName()));
        String bill = key(supply.getValue(SupplyField.BILLID.getName()), supply.getValue(SupplyField.BILLENTRYID.getName()));
        for (Integer i : candidates == null ? new ArrayList<Integer>(0) : candidates) {
            RequireRowData require = requireTbl.fetchRow(i);
            if (convert(require.getValue(RequireField.__ISONWORK__.getName()), Boolean.FALSE)
                    && bill.equals(key(require.getValue(RequireField.BILLID.getName()), require.getValue(RequireField.BILLENTRYID.getName())))) {
                return i;
            }
        }
        return null;
    }

    private static String key(Object billId, Object billEntryId) {
        return text(billId) + '-' + text(billEntryId);
    }

    // ------------------------------------------------------------------ cycles and lots

    /**
     * The cycles of a specified period (entity mpdm_specifiedperiod, entries startdate, enddate,
     * mergedate) in ascending order; the end date includes its whole day. Kept in the round's
     * special cycle cache.
     */
    @SuppressWarnings("unchecked")
    public static List<MergeCycleVo> getMergeCycleVos(IMRPEnvProvider ctx, Long specifiedPeriod) {
        if (specifiedPeriod == null || specifiedPeriod <= 0L) {
            return new ArrayList<>(0);
        }
        Map<String, Object> cache = ctx.getSpecialCycleCache();
        String key = "mergecycle-" + specifiedPeriod;
        Object cached = cache == null ? null : cache.get(key);
        if (cached instanceof List) {
            return (List<MergeCycleVo>) cached;
        }
        List<MergeCycleVo> cycles = new ArrayList<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(MRPUtil.class.getSimpleName(), "mpdm_specifiedperiod",
                "entryentity.startdate startdate,entryentity.enddate enddate,entryentity.mergedate mergedate",
                new QFilter[] {new QFilter("id", "=", specifiedPeriod)}, null)) {
            for (Row row : dataSet) {
                Date start = row.getDate("startdate");
                Date end = row.getDate("enddate");
                if (start == null || end == null) {
                    continue;
                }
                Date merge = row.getDate("mergedate");
                Date startDay = normalize(start);
                Date endOfDay = new Date(addDays(normalize(end), 1).getTime() - 1L);
                cycles.add(new MergeCycleVo(startDay, endOfDay, merge == null ? startDay : normalize(merge)));
            }
        }
        cycles.sort((a, b) -> a.getStartDate().compareTo(b.getStartDate()));
        if (cache != null) {
            cache.put(key, cycles);
        }
        return cycles;
    }

    /**
     * Merges the mappings of one material plan into the cycles of a specified period and splits
     * the merged orders by lot policy; the cycle rules are those of the purchase quota cycles.
     */
    public static void dealSpecialCycles(IMRPEnvProvider ctx, List<RSMapping> mappings, long specialperiod) {
        new CycleLotResolver(ctx).special(mappings, specialperiod);
    }

    /** As dealSpecialCycles with dynamic cycles of dynamicperiod requirement dates. */
    public static void dealDynamicCycles(IMRPEnvProvider ctx, List<RSMapping> mappings, Integer dynamicperiod) {
        new CycleLotResolver(ctx).dynamic(mappings, dynamicperiod == null ? 0 : dynamicperiod);
    }

    /** As dealSpecialCycles with fixed cycles of fixedperiod days. */
    public static void dealFixedCycles(IMRPEnvProvider ctx, List<RSMapping> mappings, Integer fixedperiod) {
        new CycleLotResolver(ctx).fixed(mappings, fixedperiod == null ? 0 : fixedperiod);
    }

    /**
     * The balance resolver's cycle merging for mappings without supplier quota: no supplier is
     * ever assigned, so each merged order is only split by its lot policy.
     */
    private static final class CycleLotResolver extends MRPDataBalanceResolver {
        CycleLotResolver(IMRPEnvProvider ctx) {
            this.ctx = ctx;
        }

        @Override
        protected Map<Long, BigDecimal> getSupplierRatio(RequireRowData require, BigDecimal qty,
                Map<Long, Integer> leadDayMap) {
            return new HashMap<>(0);
        }

        void special(List<RSMapping> mappings, long period) {
            dealPurQuotaSpecialCycles(ctx, mappings, period, new ArrayList<>(0));
        }

        void dynamic(List<RSMapping> mappings, int period) {
            dealPurQuotaDynamicCycles(ctx, mappings, period, new ArrayList<>(0));
        }

        void fixed(List<RSMapping> mappings, int period) {
            dealPurQuotaFixedCycles(ctx, mappings, period, new ArrayList<>(0));
        }
    }

    /** Sorts in place by origin demand date, earliest first. */
    public static void sortRsMappingsByRequireDate(List<RSMapping> mappings) {
        mappings.sort((a, b) -> Long.compare(originDate(a), originDate(b)));
    }

    private static long originDate(RSMapping mapping) {
        RequireRowData require = mapping.getRequire();
        Long date = convert(require.getValue(RequireField.__ORIGIN_DEMAND_DATE__.getName()), 0L);
        return date > 0L ? date : convert(require.getValue(RequireField.DATE.getName()), 0L);
    }

    /** Splits the mapping into orders by the direct (or period) lot policy, policy A and C. */
    public static void splitOrdersByDirectLotPolicy(IMRPEnvProvider ctx, RSMapping mapping, Map<Integer, Boolean> cache) {
        splitOrders(ctx, mapping, new DirectLotBatchService(ctx));
    }

    /** Splits the mapping into orders of the fixed lot, policy B. */
    public static void splitOrdersByFixedLotPolicy(IMRPEnvProvider ctx, RSMapping mapping, Map<Integer, Boolean> cache) {
        splitOrders(ctx, mapping, new FixedBatchService(ctx));
    }

    /**
     * The mapping keeps the first lot; every further lot becomes a copy of the mapping with its
     * own requirement copy, queued as unvisited. Each lot is a plan order of the batch policy: it
     * gets an id and a number (__PO_ID__, __BATCHPOLICY_BILLNUMBER__), the first lot keeping a
     * number it already has (a quota order).
     */
    private static void splitOrders(IMRPEnvProvider ctx, RSMapping mapping, BatchCalcService service) {
        BigDecimal rQty = mapping.getrQty();
        if (rQty == null || rQty.signum() <= 0) {
            return;
        }
        RequireRowData require = mapping.getRequire();
        List<BigDecimal> lots = new ArrayList<>(service.calcBatch(rQty, require));
        lots.removeIf(q -> q == null || q.signum() <= 0);
        if (lots.isEmpty()) {
            return;
        }
        boolean hasNumber = StringUtils.isNotBlank(require.getString(RequireField.__BATCHPOLICY_BILLNUMBER__.getName()));
        int newNumbers = hasNumber ? lots.size() - 1 : lots.size();
        String reqOrg = String.valueOf((Object) require.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
        long[] ids = newNumbers > 0 ? ID.genLongIds(newNumbers) : new long[0];
        String[] numbers = genBatchPONum(ctx, reqOrg, newNumbers);
        int n = 0;
        mapping.setrQty(lots.get(0));
        if (!hasNumber) {
            stampOrder(require, ids[n], numbers[n]);
            n++;
        }
        for (int i = 1; i < lots.size(); i++) {
            RSMapping lot = mapping.clone();
            RequireRowData own = require.clone();
            stampOrder(own, ids[n], numbers[n]);
            n++;
            lot.setRequire(own);
            lot.setSupplys(new ArrayList<>(0));
            lot.setChildMappings(null);
            lot.setrQty(lots.get(i));
            lot.setBeforeMergedQty(lots.get(i));
            ctx.calcBalanceDetails().getUnVisitedMappings().add(lot);
        }
    }

    private static void stampOrder(RequireRowData require, long poId, String poNum) {
        require.update(RequireField.__PO_ID__.getName(), poId);
        require.update(RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), poNum);
    }

    /** A new plan order number for the requirement organization. */
    public static String genPONum(IMRPEnvProvider ctx, String reqOrg) {
        return poNum(reqOrg, ID.genLongId());
    }

    /** n new plan order numbers for the requirement organization. */
    public static String[] genBatchPONum(IMRPEnvProvider ctx, String reqOrg, int n) {
        String[] nums = new String[Math.max(n, 0)];
        if (n <= 0) {
            return nums;
        }
        long[] ids = ID.genLongIds(n);
        for (int i = 0; i < n; i++) {
            nums[i] = poNum(reqOrg, ids[i]);
        }
        return nums;
    }

    private static String poNum(String reqOrg, long id) {
        return String.format("MRP-%s-%s", reqOrg, id);
    }
}
