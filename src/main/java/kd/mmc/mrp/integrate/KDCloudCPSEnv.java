/*
 * The environment of one MRP run (also of a kitting check, CPS), built from the run's stored data
 * only: its run log (mrp_caculate_log, id = the context id) with the configuration values and
 * custom parameters of its entry paramentry, the plan settings the run log names
 * (mrp_plansetting), material plan info, calendars and base data read from the database through
 * the host's services, and the requirement, supply and BOM rows that the fetch jobs left in the
 * run's cache. The settings and services are read-only and shared; the tables and maps of a
 * balance round belong to one copy of the environment (clone()), so rounds that run at the same
 * time never see each other's rows. Local params belong to the event a thread works on: the
 * rounds of one event's recalculation pass them on, events on other threads never see them.
 */
package kd.mmc.mrp.integrate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.framework.IMRPDataSourceResolver;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.MRPWorkCalendarManager;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.InventoryModel;
import kd.mmc.mrp.integrate.entity.MtPlanInfoModel;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.PlanScopeModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.integrate.entity.ResDataModelCollection;
import kd.mmc.mrp.integrate.entity.RunLogModel;
import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.LocalParamField;
import kd.mmc.mrp.model.enums.ResType;
import kd.mmc.mrp.model.enums.strategy.MaterialPlanMode;
import kd.mmc.mrp.model.enums.strategy.OORBillResolveStrategy;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelApplyType;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelCalcMode;
import kd.mmc.mrp.model.struct.ByQtyStruct;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.MergeDataTable;
import kd.mmc.mrp.model.table.ChooseCycleData;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.table.utils.InvPlanUtil;
import kd.mmc.mrp.mservice.algorithm.IMRPReplaceExt;
import kd.mmc.mrp.utils.ExtPluginUtil;
import kd.mmc.mrp.utils.MRPUtil;
import kd.sdk.mmc.mrp.extpoint.IMRPCalcNetDemandPlugin;

public class KDCloudCPSEnv implements IMRPEnvProvider, Cloneable {
    private static final Log logger = LogFactory.getLog(KDCloudCPSEnv.class);

    static final String RUN_LOG_ENTITY = "mrp_caculate_log";
    private static final String PLAN_ENTITY = "mrp_plansetting";
    /** Key, in the run's cache, of the run status that the coordinating runner keeps; "C" = stopped. */
    private static final String RUN_STATUS_KEY = "run_status";
    private static final String RUN_STOPPED = "C";
    /** Local param key of the net demand a benchmark round reserves for the next one. */
    private static final String BENCH_RESERVE_KEY = "KDCloudCPSEnv.benchReserveNetDemandQtys";

    /** Material plan info field -> requirement column it fills. */
    private static final Object[][] PLAN_INFO_FIELDS = {
        {"id", RequireField.__MATERIALPLAN__}, {"materialattr", RequireField.MATERIALATTR},
        {"planmode", RequireField.PLANMODE}, {"manustrategy", RequireField.PLAN_STRATEGY},
        {"demandmergerule", RequireField.DEMANDMERGERULE}, {"supplynetwork", RequireField.SUPPLY_NETWORK},
        {"batchpolicy", RequireField.BATCHPOLICY}, {"fixedperiod", RequireField.FIXEDPERIOD},
        {"dynamiccycle", RequireField.DYNAMICCYCLE}, {"specifiedperiod", RequireField.SPECIFIEDPERIOD},
        {"leadtimetype", RequireField.LEADTYPE}, {"fixedleadtime", RequireField.FIXEDLEADDAYS},
        {"changeleadtime", RequireField.DYNAMICLEADDAYS}, {"changebatch", RequireField.DYNAMICBATCH},
        {"inspectionleadtime", RequireField.INSPECTLEADDAYS}, {"preprocessingtime", RequireField.PREPROCESSDAYS},
        {"postprocessingtime", RequireField.POSTPROCESSDAYS}, {"reorderpoint", RequireField.REORDERPOINT},
        {"min", RequireField.MIN}, {"max", RequireField.MAX}};

    // ------------------------------------------------------------------ the run (shared by every copy)
    private final String mrpContextId;
    private final DynamicObject runLog;
    private final PlanModel planModel;
    /** Configuration values (by EnvCfgItem name) and custom parameters stored with the run. */
    private final Map<String, String> storedParams;
    private final int[] supplyPrioritys;
    private final ConcurrentMap<Class<?>, Object> services = new ConcurrentHashMap<>();
    private final MRPWorkCalendarManager calendarManager;
    /** Model id -> {number, source entity}. */
    private final ConcurrentMap<String, String[]> models = new ConcurrentHashMap<>();
    private final ConcurrentMap<Long, DynamicObject> mergeRules = new ConcurrentHashMap<>();
    /** The run's BOM rows in table layout, read from the cache once. */
    private final List<List<Object[]>> bomRows = new ArrayList<>(1);
    private final Object[] extPlugins = new Object[2];
    /**
     * Local params (and the net demand a benchmark round reserves for the next) of the event each
     * thread works on, shared by the copies: the balance reruns an event in new copies and marks
     * the last rerun, and each rerun reserves what the one before left. Cleared by startEvent.
     */
    private final ThreadLocal<Map<String, Object>> eventParams = ThreadLocal.withInitial(HashMap::new);

    // ------------------------------------------------------------------ one balance round (own copy)
    private RequirementDataTable requireTbl;
    private SupplymentDataTable supplyTbl;
    private BOMStructDataTable bomTbl;
    private DataBalanceTable balanceTbl;
    private RequireDataModel requireDataModel;
    private FlexDataTable flexDataTable;
    private Map<String, RequireRowData> invPlanKey2Require;
    private Map<String, BigDecimal> poNum2InvRequireQty;
    private Map<String, Map<String, BigDecimal>> supplyOccupyQty;
    private Map<String, Map<String, ByQtyStruct>> product2MAllocateQty;
    private Map<String, Set<String>> removePlanOrders;
    private Map<Long, List<DataBalanceTable.RSMapping>> rsMappings;
    private Map<String, List<Map<String, Object>>> reserveCacheData;
    private Map<String, Integer> po2BomIdx;
    private Map<String, DynamicObject> colBill2DynamicObj;
    private Map<String, Object> richQtyMap;
    private Map<String, Object> specialCycleCache;
    private Map<String, String> customParams;
    private IMRPCalcNetDemandPlugin netDemandPlugin;
    private Boolean forcedReplace;
    private StepLogRecorder logRecorder;
    private long purchaseOptStart;

    /**
     * The environment of the run: a KDCloudASSEnv when the run log marks a shortage analysis
     * (isass), else a KDCloudCPSEnv.
     */
    public static KDCloudCPSEnv create(String mrpContextId) {
        DynamicObject runLog = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(mrpContextId), RUN_LOG_ENTITY);
        return runLog.getBoolean("isass") ? new KDCloudASSEnv(mrpContextId, runLog) : new KDCloudCPSEnv(mrpContextId, runLog);
    }

    protected KDCloudCPSEnv(String mrpContextId, DynamicObject runLog) {
        this.mrpContextId = mrpContextId;
        this.runLog = runLog;
        DynamicObject plan = BusinessDataServiceHelper.loadSingleFromCache(runLog.getDynamicObject("plan").getPkValue(), PLAN_ENTITY);
        this.planModel = new PlanModel(plan, runLog);
        this.storedParams = new HashMap<>(16);
        for (DynamicObject param : runLog.getDynamicObjectCollection("paramentry")) {
            storedParams.put(param.getString("paramkey"), param.getString("paramvalue"));
        }
        Set<Integer> prioritys = new TreeSet<>(Collections.reverseOrder());
        for (DynamicObject model : plan.getDynamicObjectCollection("modelentry")) {
            prioritys.add(model.getInt("priority"));
        }
        this.supplyPrioritys = new int[prioritys.size()];
        int i = 0;
        for (Integer p : prioritys) {
            supplyPrioritys[i++] = p;
        }
        this.calendarManager = new MRPWorkCalendarManager(this);
        initRound();
    }

    /** Gives this copy its own tables and maps. */
    private void initRound() {
        requireTbl = new RequirementDataTable(this, new HashSet<>());
        supplyTbl = new SupplymentDataTable(this, new HashSet<>());
        bomTbl = null;
        balanceTbl = new DataBalanceTable();
        requireDataModel = new RequireDataModel(planModel);
        flexDataTable = new FlexDataTable(this);
        invPlanKey2Require = new HashMap<>(16);
        poNum2InvRequireQty = new HashMap<>(16);
        supplyOccupyQty = new HashMap<>(16);
        product2MAllocateQty = new HashMap<>(16);
        removePlanOrders = new HashMap<>(16);
        rsMappings = new HashMap<>(16);
        reserveCacheData = new HashMap<>(16);
        po2BomIdx = new HashMap<>(16);
        colBill2DynamicObj = new HashMap<>(16);
        richQtyMap = new HashMap<>(16);
        specialCycleCache = new HashMap<>(16);
        customParams = new HashMap<>(storedParams);
        netDemandPlugin = null;
        forcedReplace = null;
        logRecorder = new StepLogRecorder();
    }

    /**
     * A copy for one balance round: fresh tables and maps; the run's settings and services and the
     * event's local params shared.
     */
    @Override
    public KDCloudCPSEnv clone() {
        try {
            KDCloudCPSEnv copy = (KDCloudCPSEnv) super.clone();
            copy.initRound();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ the run and its plan

    @Override
    public String getMRPContextId() {
        return mrpContextId;
    }

    @Override
    public DynamicObject getRunLog() {
        return runLog;
    }

    @Override
    public String getRunLogNumber() {
        return runLog.getString("number");
    }

    @Override
    public String getPlanOrgId() {
        return String.valueOf(runLog.getLong("planorg"));
    }

    @Override
    public Date getPlanDate() {
        return runLog.getDate("plandate");
    }

    @Override
    public int getPlanOutLook() {
        return planModel.getPlanDataByParam("planoutlook", 0);
    }

    @Override
    public HashSet<String> getRequirorgs() {
        return planModel.getRequirorgs();
    }

    @Override
    public boolean isMRP() {
        return planModel.hasPlanMode(MaterialPlanMode.MRP);
    }

    @Override
    public boolean isMPS() {
        return planModel.hasPlanMode(MaterialPlanMode.MPS);
    }

    @Override
    public boolean isReorderPoint() {
        return planModel.hasPlanMode(MaterialPlanMode.REORDERPOINT);
    }

    @Override
    public boolean isYield() {
        return planModel.getPlanDataByParam("isyield", Boolean.FALSE);
    }

    /** The plan's replacement switch, unless forceChangeReplace overrides it for this round. */
    @Override
    public boolean isReplace() {
        return forcedReplace != null ? forcedReplace : planModel.getPlanDataByParam("isreplace", Boolean.FALSE);
    }

    @Override
    public boolean isScrapRation() {
        return planModel.getPlanDataByParam("isscrapration", Boolean.FALSE);
    }

    @Override
    public boolean isAllowPast() {
        return planModel.getPlanDataByParam("isallowpast", Boolean.FALSE);
    }

    @Override
    public boolean isSpecialPlan() {
        return planModel.getPlanDataByParam("isspecialplan", Boolean.FALSE);
    }

    @Override
    public boolean isCascadeAdjustEnabled(String modelId) {
        DynamicObject model = planModel.getModelSetting(modelId);
        return model != null && model.getBoolean("iscascadeadjust");
    }

    /** The supply priorities of the plan's resource models, highest (largest) first. */
    @Override
    public int[] getSupplyPrioritys() {
        return supplyPrioritys;
    }

    @Override
    public int getGenBatch() {
        return planModel.getPlanDataByParam("genbatch", 0);
    }

    @Override
    public PriorityLevelApplyType getPriorityLevelApplyType() {
        return enumOf(PriorityLevelApplyType.class, planModel.getPlanDataByParam("prioritylevelapplytype"));
    }

    @Override
    public PriorityLevelCalcMode getPriorityLevelCalcMode() {
        return enumOf(PriorityLevelCalcMode.class, planModel.getPlanDataByParam("prioritylevelcalcmode"));
    }

    @Override
    public OORBillResolveStrategy getOORDataResolveStrategy() {
        return enumOf(OORBillResolveStrategy.class, planModel.getPlanDataByParam("oorstrategy"));
    }

    private static <E extends Enum<E>> E enumOf(Class<E> cls, Object name) {
        String text = name == null ? "" : String.valueOf(name).trim();
        for (E e : cls.getEnumConstants()) {
            if (e.name().equals(text)) {
                return e;
            }
        }
        return null;
    }

    @Override
    public Set<Long> getAllPlanTags() {
        Set<Long> tags = new HashSet<>(4);
        for (DynamicObject tag : planModel.getPlan().getDynamicObjectCollection("plantagentry")) {
            tags.add(tag.getLong("plantag"));
        }
        return tags;
    }

    /** {number, id} of a plan tag (mrp_plantag); {"", "0"} for no tag or an unknown one. */
    @Override
    public String[] getPlanTagInfo(String planTagId) {
        long id = MRPUtil.convert(planTagId, 0L);
        if (id != 0L) {
            DynamicObjectCollection rows = QueryServiceHelper.query("mrp_plantag", "id,number",
                    new QFilter[] {new QFilter("id", "=", id)});
            if (!rows.isEmpty()) {
                return new String[] {rows.get(0).getString("number"), String.valueOf(id)};
            }
        }
        return new String[] {"", "0"};
    }

    /** Material attribute (code as text) -> its business parameters (key -> value) in the plan. */
    @Override
    public Map<String, Map<String, String>> getPlanBizParam() {
        Map<String, Map<String, String>> params = new HashMap<>(4);
        for (DynamicObject param : planModel.getPlan().getDynamicObjectCollection("bizparamentry")) {
            params.computeIfAbsent(param.getString("materialattr"), k -> new HashMap<>(4))
                    .put(param.getString("paramkey"), param.getString("paramvalue"));
        }
        return params;
    }

    /** The supply bill type the plan creates for a material attribute; null when the plan names none. */
    @Override
    public String getRelatedSupplyBillType(int materialAttr) {
        for (DynamicObject type : planModel.getPlan().getDynamicObjectCollection("billtypeentry")) {
            if (type.getInt("materialattr") == materialAttr) {
                return type.getString("billtype");
            }
        }
        return null;
    }

    @Override
    public String getCustomParams(String key) {
        return customParams.get(key);
    }

    /** Sets a custom parameter for the rest of this round. */
    public void putCustomParams(String key, String value) {
        customParams.put(key, value);
    }

    /** The run's stored value of the item (by name), converted to the type of its default; the default when none is stored. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getCfgValue(EnvCfgItem item) {
        return (T) MRPUtil.convert(storedParams.get(item.name()), item.getDefaultValue());
    }

    /** Throws when the coordinating runner has stopped the run. */
    @Override
    public void testEnvStatus() {
        if (RUN_STOPPED.equals(MRPCacheManager.getInst().getData(this, RUN_STATUS_KEY))) {
            throw new KDBizException(ResManager.loadKDString("MRP运算已终止：%s", "KDCloudCPSEnv_0",
                    "mmc-mrp-mservice-calcnode", getRunLogNumber()));
        }
    }

    /** The kind of kitting check (CPS) the run is; "" for a plain MRP run. */
    public String getCPSType() {
        return MRPUtil.convert(runLog.getString("cpstype"), "");
    }

    /** The run considers key parts only. */
    public boolean isKeyPart() {
        return planModel.getPlanDataByParam("iskeypart", Boolean.FALSE);
    }

    /** Overrides the plan's replacement switch for the rest of this round (until resetReplace). */
    public void forceChangeReplace(Boolean replace) {
        forcedReplace = replace;
    }

    public void resetReplace() {
        forcedReplace = null;
    }

    /** Puts a new empty requirement table in place of this round's; requireDatas() returns it from now on. */
    public RequirementDataTable reInitRequireTbl() {
        requireTbl = new RequirementDataTable(this, new HashSet<>());
        return requireTbl;
    }

    /** Puts back a requirement table that reInitRequireTbl replaced. */
    public void restoreRequireTbl(RequirementDataTable saved) {
        requireTbl = saved;
    }

    /** The step log of this round (one recorder, whose lines are saved by saveStepLog). */
    public IMRPExecuteLogRecorder createLogRecorder() {
        return logRecorder;
    }

    // ------------------------------------------------------------------ services and base data

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> cls) {
        if (cls == RequireDataModel.class) {
            return (T) requireDataModel;
        }
        Object service = services.get(cls);
        if (service == null) {
            // created outside the map: a service may ask for the services it is built on
            service = createService(cls);
            Object known = services.putIfAbsent(cls, service);
            service = known == null ? service : known;
        }
        return (T) service;
    }

    private Object createService(Class<?> cls) {
        if (cls == PlanModel.class) {
            return planModel;
        } else if (cls == RunLogModel.class) {
            return new RunLogModel(runLog);
        } else if (cls == MtPlanInfoModel.class) {
            return new MtPlanInfoModel();
        } else if (cls == CacheDatas.class) {
            return new CacheDatas(runLog, getService(MtPlanInfoModel.class), mrpContextId);
        } else if (cls == PlanScopeModel.class) {
            return new PlanScopeModel(getService(CacheDatas.class), planModel);
        } else if (cls == InventoryModel.class) {
            return new InventoryModel(planModel);
        } else if (cls == ResDataModelCollection.class) {
            return new ResDataModelCollection();
        }
        throw new IllegalArgumentException("mrp-env-unknown-service: " + cls.getName());
    }

    @Override
    public ORM getORM() {
        return ORM.create();
    }

    @Override
    public MRPWorkCalendarManager dateManager() {
        return calendarManager;
    }

    @Override
    public Map<String, Object> getMaterialPlanInfo(String materialId, String orgId) {
        return getService(MtPlanInfoModel.class).getMaterialPlanInfo(materialId, orgId, false);
    }

    @Override
    public Map<String, Object> getMaterialPlanInfo(String materialId, String orgId, Map<String, Object> extVals) {
        return getService(MtPlanInfoModel.class).getMaterialPlanInfo(materialId, orgId,
                extVals == null ? Collections.<String, Object>emptyMap() : extVals);
    }

    /** {number, name} of the material; the id stands for the number of an unknown material. */
    @Override
    public String[] getMaterialDataById(String materialId) {
        Map<String, Object> material = getService(CacheDatas.class).getMaterial(materialId);
        return new String[] {MRPUtil.convert(material.get("number"), String.valueOf(materialId)),
            MRPUtil.convert(material.get("name"), "")};
    }

    /** 1 = precision, 2 = rounding of the unit; empty for an unknown unit. */
    @Override
    public HashMap<Integer, String> getUnit(Object unitId) {
        HashMap<Integer, String> result = new HashMap<>(2);
        HashMap<String, Object> unit = unitId == null ? null : getService(CacheDatas.class).getUnit(String.valueOf(unitId));
        if (unit != null) {
            result.put(1, (String) unit.get("precision"));
            result.put(2, (String) unit.get("precisionaccount"));
        }
        return result;
    }

    // ------------------------------------------------------------------ tables of the round

    @Override
    public RequirementDataTable requireDatas() {
        return requireTbl;
    }

    @Override
    public SupplymentDataTable supplyDatas() {
        return supplyTbl;
    }

    /**
     * The BOM rows of the round. Unless dynamic BOM restore (rows come per material on demand) or
     * the BOM service is configured, they are every BOM row the BOM query cached for the run.
     */
    @Override
    public BOMStructDataTable bomDatas() {
        if (bomTbl == null) {
            bomTbl = new BOMStructDataTable(this, new HashSet<>());
            boolean onDemand = (Boolean) getCfgValue(EnvCfgItem.DYNAMIC_BOM_RESTORE)
                    || (Boolean) getCfgValue(EnvCfgItem.CALL_BOM_EXPAND_SERVICE);
            if (!onDemand) {
                List<Object[]> rows;
                synchronized (bomRows) {
                    if (bomRows.isEmpty()) {
                        bomRows.add(MRPCacheManager.getInst().getBOMTableSrcDataByGroup(this, null));
                    }
                    rows = bomRows.get(0);
                }
                List<Object[]> copies = new ArrayList<>(rows.size());
                for (Object[] row : rows) {
                    copies.add(row.clone());
                }
                bomTbl.restoreDatas(copies);
            }
        }
        return bomTbl;
    }

    @Override
    public DataBalanceTable calcBalanceDetails() {
        return balanceTbl;
    }

    /** A merge table of a demand merge rule (mrp_mergerule); an unknown rule merges by nothing. */
    @Override
    public MergeDataTable createMergeTable(String ruleId) {
        MergeDataTable table = new MergeDataTable();
        long id = MRPUtil.convert(ruleId, 0L);
        DynamicObject rule = mergeRules.computeIfAbsent(id, k -> {
            DynamicObject r = BusinessDataServiceHelper.loadSingleFromCache(k, "mrp_mergerule");
            return r == null ? BusinessDataServiceHelper.newDynamicObject("mrp_mergerule") : r;
        });
        table.setCycleType(rule.getString("cycletype"));
        table.setMergeType(rule.getString("mergetype"));
        table.setDateOffsetDay(rule.getInt("dateoffsetday"));
        table.setDynamicCycle(rule.getInt("dynamiccycle"));
        table.setFixedCycle(rule.getInt("fixedcycle"));
        table.setRequireSource(rule.getBoolean("isrequiresource"));
        table.setSplitBatch(rule.getBigDecimal("splitbatch"));
        for (DynamicObject field : rule.getDynamicObjectCollection("fieldentry")) {
            table.getMergeFields().add(field.getString("fieldname"));
        }
        for (DynamicObject cycle : rule.getDynamicObjectCollection("cycleentry")) {
            table.getChooseCycleDatas().add(new ChooseCycleData(cycle.getDate("startdate"), cycle.getDate("enddate"),
                    cycle.getDate("mergedate")));
        }
        return table;
    }

    /**
     * Appends cached rows to the requirement (isRequire) or supply table of the round. Rows of a
     * resource model take the model's id, number and bill entity, and supply rows its priority in
     * the plan; requirement rows without a date are dropped. Rows written back from a table keep
     * what they carry.
     */
    @Override
    public void restoreTableDatas(String eventId, String modelId, String materialId, List<Object[]> rows, boolean isRequire) {
        Map<String, Integer> colIdx = isRequire ? requireTbl.getColIdx() : supplyTbl.getColIdx();
        boolean fromModel = MRPCacheManager.getInst().getData(this,
                MRPRuntimeConsts.getMetaKey(eventId, modelId)) != null;
        String[] model = fromModel ? model(modelId) : null;
        CacheDatas cacheDatas = getService(CacheDatas.class);
        for (Object[] row : MRPCacheManager.getInst().toTableRows(this, eventId, modelId, rows, colIdx)) {
            if (model != null) {
                row[colIdx.get(CommonField.__MODEL_NUMBER__.name())] = model[0];
            }
            if (!isRequire) {
                if (model != null) {
                    setIfAbsent(row, colIdx, SupplyField.BILL_ENTITY.getName(), model[1]);
                    DynamicObject setting = planModel.getModelSetting(modelId);
                    setIfAbsent(row, colIdx, SupplyField.__PRIORITY_LEVEL__.getName(), setting == null ? 0 : setting.getInt("priority"));
                }
                supplyTbl.fill(row);
                continue;
            }
            String billEntity = (String) row[colIdx.get(RequireField.BILL_ENTITY.getName())];
            if (model != null) {
                billEntity = billEntity == null ? model[1] : billEntity;
                if (!requireTbl.isValidDateImpl(this, row, billEntity, modelId)) {
                    continue;
                }
                requireTbl.afterFillRowImpl(row, billEntity, model[0], modelId);
            }
            // an on-work order that was not selected is only recorded: it takes no part in the calculation
            if (Boolean.FALSE.equals(row[colIdx.get(RequireField.__IS_CALC_REQUIRE__.getName())])) {
                continue;
            }
            RequireRowData require = requireTbl.fetchRow(requireTbl.fill(row));
            if (cacheDatas.isSelectBillPlan()) {
                long billId = MRPUtil.convert(require.getValue(RequireField.BILLID.getName()), 0L);
                long entryId = MRPUtil.convert(require.getValue(RequireField.BILLENTRYID.getName()), 0L);
                Set<String> entrys = requireTbl.getBill2billEntrys().computeIfAbsent(String.valueOf(billId), k -> new HashSet<>(2));
                if (entryId <= 0L) {
                    entrys.add("");
                    entrys.add("0");
                } else {
                    entrys.add(String.valueOf(entryId));
                }
            }
        }
    }

    private static void setIfAbsent(Object[] row, Map<String, Integer> colIdx, String field, Object value) {
        Integer idx = colIdx.get(field);
        if (idx != null && row[idx] == null) {
            row[idx] = value;
        }
    }

    /** {number, source entity} of a resource model. */
    private String[] model(String modelId) {
        return models.computeIfAbsent(modelId, k -> {
            DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(k), "mrp_resource_dataconfig");
            if (model == null) {
                return new String[] {null, null};
            }
            DynamicObject transfer = model.getDynamicObject("billfieldtransfer");
            String source = null;
            if (transfer != null) {
                DynamicObject full = BusinessDataServiceHelper.loadSingleFromCache(transfer.getPkValue(), "mrp_billfieldtransfer");
                source = full == null || full.getDynamicObject("srcbill") == null ? null : full.getDynamicObject("srcbill").getString("id");
            }
            return new String[] {model.getString("number"), source};
        });
    }

    /** Fills the empty plan fields of every requirement row from its material plan. */
    @Override
    public void loadRequireMaterialExtProps() {
        for (int i = 0; i < requireTbl.size(); i++) {
            loadRequireMaterialExtProps(requireTbl.fetchRow(i), false);
        }
    }

    @Override
    public void loadRequireMaterialExtProps(RequireRowData row) {
        loadRequireMaterialExtProps(row, true);
    }

    /**
     * Sets the plan fields of a requirement from the plan of its material in its organisation
     * (matched by its extension values), and the material's configuration properties and variant
     * flag; overwrite false keeps values the row already has.
     */
    @Override
    public void loadRequireMaterialExtProps(RequireRowData row, boolean overwrite) {
        String material = MRPUtil.convert(row.getValue(RequireField.MATERIAL.getName()), "");
        String org = MRPUtil.convert(row.getValue(RequireField.PRODUCTIONORGUNIT.getName()), "");
        Map<String, Object> info = getMaterialPlanInfo(material, org, InvPlanUtil.getExtendValMap(this, row, 0));
        if (info != null) {
            for (Object[] field : PLAN_INFO_FIELDS) {
                String name = ((RequireField) field[1]).getName();
                if (info.containsKey(field[0]) && (overwrite || row.getValue(name) == null)) {
                    row.update(name, info.get(field[0]));
                }
            }
        }
        CacheDatas cacheDatas = getService(CacheDatas.class);
        if (overwrite || row.getValue(RequireField.CONFIGPROPERTIES.getName()) == null) {
            row.update(RequireField.CONFIGPROPERTIES.getName(), cacheDatas.getConfigProperties(material));
        }
        if (overwrite || row.getValue(RequireField.ISVARIANT.getName()) == null) {
            row.update(RequireField.ISVARIANT.getName(), cacheDatas.getmIsVariantCache(material));
        }
    }

    /** Sets the material attribute of supply rows without one from the material plan in the supply organisation. */
    @Override
    public void loadSupplyMaterialExtProps() {
        for (int i = 0; i < supplyTbl.size(); i++) {
            RowData supply = supplyTbl.fetchRow(i);
            if (supply.getValue(SupplyField.MATERIALATTR.getName()) != null) {
                continue;
            }
            Map<String, Object> info = getMaterialPlanInfo(MRPUtil.convert(supply.getValue(SupplyField.MATERIAL.getName()), ""),
                    MRPUtil.convert(supply.getValue(SupplyField.SUPPLYORGUNIT.getName()), ""));
            if (info != null && info.get("materialattr") != null) {
                supply.update(SupplyField.MATERIALATTR.getName(), info.get("materialattr"));
            }
        }
    }

    /**
     * For each requirement that another organisation of the run supplies, the pair {requirement,
     * supply}: the supply is a new collaborative order (the plan's collaborative-order entity,
     * a new bill number of the supplying organisation) of the requirement's material, quantity and
     * date, not yet in the supply table. Its collaborative order is saved at once, or, while the
     * local param IMMEDIATELY_SAVE_COLLABORATE_BILLS is "false", kept by bill number in
     * getColBill2DynamicObj for the balance to save once its quantity is final.
     */
    @Override
    public List<RowData[]> createCollaborateSupply(List<RequireRowData> rows) {
        List<RowData[]> result = new ArrayList<>(rows.size());
        Map<String, Integer> supplyCols = supplyTbl.getColIdx();
        Map<String, Integer> requireCols = requireTbl.getColIdx();
        String billEntity = requireDataModel.getOutputCollaborativeorder();
        boolean deferSave = "false".equals(getLocalParams(LocalParamField.IMMEDIATELY_SAVE_COLLABORATE_BILLS.name()));
        List<DynamicObject> bills = new ArrayList<>(rows.size());
        for (RequireRowData require : rows) {
            Object[] values = new Object[supplyCols.size()];
            for (Map.Entry<String, Integer> col : supplyCols.entrySet()) {
                Integer idx = requireCols.get(col.getKey());
                if (idx != null && !col.getKey().startsWith("_")) {
                    values[col.getValue()] = require.get(idx.intValue());
                }
            }
            Object qty = require.getValue(RequireField.QTY.getName());
            Object supplyOrg = require.getValue(RequireField.SUPPLYORGUNIT.getName());
            values[supplyCols.get(SupplyField.MATERIAL.getName())] = require.getValue(RequireField.MATERIAL.getName());
            values[supplyCols.get(SupplyField.QTY.getName())] = qty;
            values[supplyCols.get(SupplyField.ORIGINQTY.getName())] = qty;
            values[supplyCols.get(SupplyField.DATE.getName())] = require.getValue(RequireField.DATE.getName());
            values[supplyCols.get(SupplyField.SUPPLYORGUNIT.getName())] = supplyOrg;
            values[supplyCols.get(SupplyField.INNERSUPPLYORG.getName())] = supplyOrg;
            values[supplyCols.get(SupplyField.BILL_ENTITY.getName())] = billEntity;
            values[supplyCols.get(SupplyField.BILLID.getName())] = ID.genLongId();
            values[supplyCols.get(SupplyField.BILLNUMBER.getName())] = MRPUtil.genPONum(this, String.valueOf(supplyOrg));
            values[supplyCols.get(SupplyField.COPSUPPLY.getName())] = Boolean.TRUE;
            values[supplyCols.get(SupplyField.ISSTORAGEDATA.getName())] = Boolean.FALSE;
            RowData supply = new RowData(supplyTbl.getSrcDatas(), supplyCols, values, -1, ResType.SUPPLY);
            result.add(new RowData[] {require, supply});
            DynamicObject bill = newCollaborativeBill(billEntity, require, supply);
            if (deferSave) {
                colBill2DynamicObj.put(bill.getString("billno"), bill);
            } else {
                bills.add(bill);
            }
        }
        if (!bills.isEmpty()) {
            SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        }
        return result;
    }

    /** The collaborative order of a new collaborative supply: the requirement's organisation demands it of the supplying one. */
    private DynamicObject newCollaborativeBill(String billEntity, RequireRowData require, RowData supply) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(billEntity);
        Object qty = supply.getValue(SupplyField.QTY.getName());
        bill.set("id", supply.getValue(SupplyField.BILLID.getName()));
        bill.set("billno", supply.getValue(SupplyField.BILLNUMBER.getName()));
        bill.set("billstatus", "A");
        bill.set("material", require.getValue(RequireField.MATERIAL.getName()));
        bill.set("org", require.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
        bill.set("supplyorg", supply.getValue(SupplyField.SUPPLYORGUNIT.getName()));
        bill.set("demandqty", qty);
        bill.set("residualtransferqty", qty);
        bill.set("demandbillid", String.valueOf(MRPUtil.convert(require.getValue(RequireField.BILLID.getName()), 0L)));
        bill.set("demandbillentryid", String.valueOf(MRPUtil.convert(require.getValue(RequireField.BILLENTRYID.getName()), 0L)));
        bill.set("planoperatenum", getRunLogNumber());
        return bill;
    }

    /**
     * Supply rows in the order the plan prefers them for a requirement of requireProductOrgId:
     * by the priority of their model (the plan's supply priorities, the larger first), and within one priority the
     * requiring organisation's own supplies first (in a center-warehouse cycle, the other
     * organisations' first). The requirement type does not change the order.
     */
    @Override
    public List<Integer> sortByPriority(SupplymentDataTable tbl, String requireProductOrgId, List<Integer> supplyIdxs,
            String requireType, boolean isCenterWarehouseCycle) {
        List<Integer> sorted = new ArrayList<>(supplyIdxs);
        sorted.sort((a, b) -> {
            int pa = planPriority(tbl, a);
            int pb = planPriority(tbl, b);
            if (pa != pb) {
                return Integer.compare(pb, pa);
            }
            boolean ownA = String.valueOf((Object) tbl.getValue(SupplyField.SUPPLYORGUNIT.getName(), a)).equals(requireProductOrgId);
            boolean ownB = String.valueOf((Object) tbl.getValue(SupplyField.SUPPLYORGUNIT.getName(), b)).equals(requireProductOrgId);
            return ownA == ownB ? 0 : (ownA != isCenterWarehouseCycle ? -1 : 1);
        });
        return sorted;
    }

    /** The supply row's priority when the plan names it, else below every named one. */
    private int planPriority(SupplymentDataTable tbl, int idx) {
        int p = MRPUtil.convert(tbl.getValue(SupplyField.__PRIORITY_LEVEL__.getName(), idx), 0);
        for (int named : supplyPrioritys) {
            if (named == p) {
                return p;
            }
        }
        return Integer.MIN_VALUE;
    }

    @Override
    public void prePurChasePartOpt(List<DataBalanceTable.RSMapping> mappings) {
        purchaseOptStart = System.currentTimeMillis();
    }

    /** Logs the purchase part optimisation of the round when detail logging is on. */
    @Override
    public void endPurChasePartOpt(List<DataBalanceTable.RSMapping> mappings) {
        if ("1".equals(getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("ctxid: %s, mrprunner-purchase-part-opt mappings: %s, timecost: %s(ms)", mrpContextId,
                    mappings.size(), System.currentTimeMillis() - purchaseOptStart));
        }
    }

    // ------------------------------------------------------------------ maps of the round, local params of the event

    @Override
    public Map<String, RequireRowData> getInvPlanKey2Require() {
        return invPlanKey2Require;
    }

    @Override
    public Map<String, BigDecimal> getPoNum2InvRequireQty() {
        return poNum2InvRequireQty;
    }

    @Override
    public Map<String, Map<String, BigDecimal>> getSupplyOccupyQty() {
        return supplyOccupyQty;
    }

    @Override
    public Map<String, Map<String, ByQtyStruct>> getProduct2MAllocateQty() {
        return product2MAllocateQty;
    }

    @Override
    public Map<String, Set<String>> getRemovePlanOrders() {
        return removePlanOrders;
    }

    @Override
    public Map<Long, List<DataBalanceTable.RSMapping>> getRsMappings() {
        return rsMappings;
    }

    @Override
    public Map<String, List<Map<String, Object>>> getReserveCacheData() {
        return reserveCacheData;
    }

    @Override
    public Map<String, Integer> getPo2BomIdx() {
        return po2BomIdx;
    }

    @Override
    public Map<String, DynamicObject> getColBill2DynamicObj() {
        return colBill2DynamicObj;
    }

    @Override
    public Map<String, Object> getRichQtyMap() {
        return richQtyMap;
    }

    @Override
    public Map<String, Object> getSpecialCycleCache() {
        return specialCycleCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, BigDecimal> getBenchReserveNetDemandQtys() {
        return (Map<String, BigDecimal>) eventParams.get().get(BENCH_RESERVE_KEY);
    }

    @Override
    public void setBenchReserveNetDemandQtys(Map<String, BigDecimal> qtys) {
        putLocalParam(BENCH_RESERVE_KEY, qtys);
    }

    @Override
    public void putLocalParam(String key, Object value) {
        eventParams.get().put(key, value);
    }

    @Override
    public Object getLocalParams(String key) {
        return eventParams.get().get(key);
    }

    @Override
    public void removeLocalParam(String key) {
        eventParams.get().remove(key);
    }

    /** A new event starts on this thread: no local params of an earlier one are left for its rounds. */
    public void startEvent() {
        eventParams.remove();
    }

    // ------------------------------------------------------------------ fetch, save and extensions

    @Override
    public MRPDataFetcher createDataFetcher() {
        return new MRPDataFetcher();
    }

    @Override
    public MRPMappingSaver createMappingSaver() {
        return new MRPMappingSaver();
    }

    @Override
    public FlexDataTable getFlexDataTable() {
        return flexDataTable;
    }

    @Override
    public MRPMQManager getMQManager() {
        return new MRPMQManager(mrpContextId);
    }

    /** The data source resolver installed on extension point MRP_DATASOURCE_EXT; null when none. */
    @Override
    public IMRPDataSourceResolver getDataSourceResolver() {
        return extPlugin(0, IMRPDataSourceResolver.class, "MRP_DATASOURCE_EXT");
    }

    @Override
    public IMRPEnvProvider getMrpSdkEnv() {
        return this;
    }

    @Override
    public IMRPCalcNetDemandPlugin getMRPCalcNetDemandPlugin() {
        return netDemandPlugin;
    }

    @Override
    public void setMRPCalcNetDemandPlugin(IMRPCalcNetDemandPlugin plugin) {
        this.netDemandPlugin = plugin;
    }

    /** The replacement plugin installed on extension point MRP_REPLACE_EXT; null when none. */
    @Override
    public IMRPReplaceExt getMrpReplaceExtPlugin() {
        return extPlugin(1, IMRPReplaceExt.class, "MRP_REPLACE_EXT");
    }

    @SuppressWarnings("unchecked")
    private <T> T extPlugin(int slot, Class<T> cls, String extPoint) {
        synchronized (extPlugins) {
            if (extPlugins[slot] == null) {
                T plugin = ExtPluginUtil.getProxyPlugin(null, cls, extPoint, null);
                extPlugins[slot] = plugin == null ? Boolean.FALSE : plugin;
            }
            return extPlugins[slot] == Boolean.FALSE ? null : (T) extPlugins[slot];
        }
    }

    /**
     * The step log of a kitting check: lines are kept until saveStepLog writes them to the run's
     * step log (table t_mrp_steplog).
     */
    private class StepLogRecorder implements IMRPExecuteLogRecorder {
        private final List<Object[]> lines = new ArrayList<>(8);

        @Override
        public void updateSubStepLog(int level, String tag, String msg) {
            lines.add(new Object[] {ID.genLongId(), runLog.getLong("id"), level, tag, msg, new Date()});
        }

        @Override
        public void saveStepLog(boolean isFinished) {
            if (!lines.isEmpty()) {
                DB.executeBatch(DBRoute.of("scm"),
                        "insert into t_mrp_steplog (fid, frunlogid, flevel, ftag, fmsg, fcreatetime) values (?, ?, ?, ?, ?, ?)",
                        new ArrayList<>(lines));
                lines.clear();
            }
        }
    }
}
