/*
 * Computes, for one requirement row in a CPS run, how much of a net demand can be completed from a
 * chosen supply row, from in-transit supplies linked to it, and from the BOM children found
 * beneath it, recursing level by level. Consumption is recorded in CPSSupplyStatNode objects kept
 * in a supply-row-keyed map shared by every node of the chain, and each node touched is snapped
 * into changedNodes/subChangedNodes so it can later be committed by finish or undone by
 * doRollback. Child nodes are created per child material, kept in the shared MFT and BOM node
 * caches and reused with their per-call fields reset before each descent. Replacement handling
 * reruns calcTargetQty as trial passes, rolling back the sub lists between passes and switching
 * replacement off on the environment during each pass. A caller constructs the node, calls
 * initialize with the shared maps, optionally setDateUtil, then calcUsageStats, and ends with
 * finish or doRollback.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.cps;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.calcnode.framework.step.MRPCalQty4SupplyOrgStep;
import kd.mmc.mrp.calcnode.framework.step.MRPMDependentReqNewStep;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.ResType;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.struct.ReplaceMaterialStruct;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.table.utils.DataMatchUtils;
import kd.mmc.mrp.utils.CPSUtil;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * CPS需求统计路径数据
 *
 */
@SuppressWarnings("unchecked")
public class CPSRequireStatNode implements Serializable {

	/**
	 * Every warning in this class is written only when the RECORD_DETAIL_LOG setting equals "1",
	 * so the detail traces cost nothing in normal runs.
	 */
	private static final Log logger = LogFactory.getLog(CPSRequireStatNode.class);

	private static final long serialVersionUID = 999154902541624175L;
	
	/**供应所在行*/
	private Integer supplyRowIdx;
	/**当前节点的需求行*/
	private RequireRowData reqData;
	/**哈希缓存*/
	private Map<String, Integer> bomCache;
	/**哈希缓存*/
	private Map<String, List<Integer>> bomChildrenCache;
	/**替代方案map*/
	Map<String, ReplaceStruct> replaceMap;
	/**已使用的供应节点*/
	private Map<Integer, CPSSupplyStatNode> allUsedSupplys;
	/**
	 * Shared buffer handed to every child through initialize and copied again when an in-transit
	 * child is created, so the whole chain holds one instance.
	 */
	private StringBuilder keyBuffer;
	/**
	 * Finds BOMs, calculates dates and creates dependent requirement rows; calcUsageStatsImpl
	 * creates a CPSDependentReqStep when none was set, and each new child receives its parent's
	 * instance so the whole chain uses one.
	 */
	private MRPMDependentReqNewStep dateUtil;

	/**
	 * 消耗的公用供应集合-主流程
	 */
	private List<CPSSupplyStatNode> changedNodes = new LinkedList<>();
	/**
	 * Child nodes touched on the main flow; finish recurses into each of them and doRollback rolls
	 * each back, after which the list is emptied.
	 */
	private List<CPSRequireStatNode> changedStats = new LinkedList<>();

	/**
	 * 消耗的公用供应集合-子场景，后拼接
	 */
	private List<CPSSupplyStatNode> subChangedNodes = new LinkedList<>();
	/**
	 * Child nodes touched since the last replacement pass; the replacement methods roll these back
	 * and clear them between trial runs, without touching changedStats, so a discarded trial
	 * leaves the main record intact.
	 */
	private List<CPSRequireStatNode> subChangedStats = new LinkedList<>();
	
	/**
	 * 当前递归层次
	 */
	private int llc;
	
	/**
	 * 当次路径的第一层需求分录所在行
	 */
	private int topReqIdx;
	/**
	 * 分录的父节点信息，用于寻找日计划
	 */
	private int parentReqIdx;
	/**
	 * 本次递归主循环次数
	 */
	private int mainCycleCount = 0;
	/** 
	 * MFT子件循环次数
	 */
	private int mftChildrenCycleCount;
	/**
	 * Counts BOM child rows built by initBOMEntrys and findKeyPart; parents add each child's count
	 * to their own and the top node logs the total.
	 */
	private int bomChildrenCycleCount;
	
	/**
	 * Step-log level passed to the log recorder for each child line and handed unchanged to every
	 * child node.
	 */
	private int subLogLevel;

	/**
	 * BOM children computed once and reused on later calls; it stays null when the material is a
	 * purchased part, has no supply org or no BOM is found, so those cases are re-evaluated on
	 * each call.
	 */
	private List<RequireRowData> bomChildren;
	/**
	 * Children taken from the requirements linked to the in-transit supply; the parent sets it
	 * back to null when the node is reused with a different supply row, forcing the list to be
	 * rebuilt.
	 */
	private List<RequireRowData> mftChildren;

	/**
	 * Shared map of in-transit child nodes keyed by keyPrefix plus child material, so the same
	 * material under the same parent prefix reuses one node instead of building a new one.
	 */
	private Map<String, CPSRequireStatNode> statsCache4MFT;
	/**
	 * Shared map of BOM-expansion child nodes with the same keying as statsCache4MFT; a cached
	 * node's per-call fields are reset before each reuse.
	 */
	private Map<String, CPSRequireStatNode> statsCache4BOM;

	/**
	 * Sorted candidate supply rows keyed by keyPrefix, llc, child index and material, so
	 * findSupplys and the priority and reserve sorts run once per position in the tree.
	 */
	private Map<String, List<Integer>> supplyCache = new HashMap<>();

	/**
	 * The constructor appends a dash; children extend it with the parent's llc and child index, so
	 * a parent prefix "T-" at llc 0 gives its third child the prefix "T-0-2" plus a dash.
	 */
	private String keyPrefix;
	/**递归路径*/
	private String path = "";
	/**是否冲突路径*/
	private boolean isConflict = false;
	/**路径下的消耗物料*/
	private Set<String> consumes = new HashSet<>();
	/**节点的cps需求日期*/
	private Long cpsDate = 0L;

	/**
	 * Bill entry ids, and entry id joined with the requirement entry id, of in-transit supplies
	 * already taken; children receive the same set object, so a supply claimed deep in the chain
	 * is skipped everywhere else on it.
	 */
	private Set<String> onWorkSupplys = new HashSet<>();
	/**
	 * BOM row index to whether a key part exists beneath it; filled by targetKeyPart and
	 * findKeyPart and read in createChildrenStruct to pre-flag a child that shares its parent's
	 * BOM index.
	 */
	private Map<Integer,Boolean> existKeyPartMap = new HashMap<>( );
	
	/**依赖链唯一id，用于区分公用的bomStats*/
	private String uuid;
	
	/**是在途优先*/
	private boolean isWayFullSet = false;

	/**
	 * Only records the node's position; the shared maps stay unset until initialize is called, and
	 * supplyRowIdx must be non-null because calcUsageStatsImpl unboxes it, with a negative value
	 * meaning no supply.
	 */
	public CPSRequireStatNode(String keyPrefix,int topReqIdx,RequireRowData reqData,int parentReqIdx,Integer supplyRowIdx, int llc,int subLogLevel) {
		super();
		// The dash separates this prefix from the llc and index that children append, keeping
		// cache keys of different positions apart.
		this.keyPrefix = keyPrefix + "-";
		this.topReqIdx = topReqIdx;
		this.parentReqIdx  = parentReqIdx;
		this.reqData = reqData;
		this.supplyRowIdx = supplyRowIdx;
		this.llc = llc;		
		this.subLogLevel = subLogLevel;
	}
	
	/**
	 * Must run before calcUsageStats because allUsedSupplys, the caches and existKeyPartMap are
	 * dereferenced during calculation; passing the same map instances to every node is what lets
	 * one node's consumption be seen by all others.
	 */
	public void initialize(Map<String, CPSRequireStatNode> statsCache4MFT,
			Map<String, CPSRequireStatNode> statsCache4BOM,
			Map<String, List<Integer>> supplyCache,
			Map<Integer, CPSSupplyStatNode> allUsedSupplys,
			Map<String, Integer> bomCache,
			Map<String, List<Integer>> bomChildrenCache,
			StringBuilder keyBuffer,
			Map<Integer,Boolean> existKeyPartMap){
		
		this.statsCache4MFT = statsCache4MFT;
		this.statsCache4BOM = statsCache4BOM;
		this.supplyCache = supplyCache;
		this.allUsedSupplys = allUsedSupplys;		
		this.bomCache = bomCache;
		this.bomChildrenCache = bomChildrenCache;
		this.keyBuffer = keyBuffer;
		this.existKeyPartMap = existKeyPartMap;
	}
	
	/**
	 * Overrides the helper that calcUsageStatsImpl would otherwise create for this node.
	 */
	public void setDateUtil(MRPMDependentReqNewStep dateUtil){
		this.dateUtil = dateUtil;
	}

	/**
	 * Concatenates net demand, material, flex props, configure code, track number, supply index
	 * and uuid onto the given path, with a missing flex prop, configure code or track number
	 * written as "0"; requireIdx is not part of the result.
	 */
	private String buildPath(BigDecimal netDemand,String path,Integer supplyIdx,Integer requireIdx,String uuid){
		String auxpty = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()), "0");
		String configCode = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.CONFIGUREDCODE.getName()), "0");
		String trackNumber = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.TRACKNUMBER.getName()), "0");
		// A path that is still unset starts fresh; otherwise the new segment is appended so the
		// path records every level from the top.
		if (StringUtils.isEmpty(path)) {
			path = netDemand + "" + String.valueOf((Object) reqData.getValue(DefaultField.RequireField.MATERIAL.getName())) + "" + auxpty
					+ "" + configCode + "" + trackNumber + "" + supplyIdx + "" + uuid;
		} else {
			path = path + "" + netDemand + "" + String.valueOf((Object) reqData.getValue(DefaultField.RequireField.MATERIAL.getName())) + ""
					+ auxpty + "" + configCode + "" + trackNumber + "" + supplyIdx + "" + uuid;
		}
		return path;
	}
	/**
	 * 处理消耗量度
	 * @param ctx
	 * @param netDemand 本次计算的净需求
	 * @param min 可能的消耗量，净需求
	 * @param topRow 路径上层的需求行，为空时取当前需求行
	 * @param supplyIdx
	 * @return
	 */
	public BigDecimal calcUsageStats(KDCloudCPSEnv ctx,BigDecimal netDemand,BigDecimal min,RequireRowData topRow,Integer supplyIdx){
		// Start time for the top-level cost log written after the calculation, which divides the
		// elapsed milliseconds by 1000.
		long start = System.currentTimeMillis();
		// Without an explicit upper row the node's own requirement is used as the row passed on to
		// consumption records.
		if (topRow == null) {
			topRow = reqData;
		}
		// The path is extended only for the duration of this call and then restored, so a later
		// call on the same reused node does not carry this call's segment.
		String oldPath = path;
		path = buildPath(netDemand,path,supplyIdx,topRow.getRowIdx(),uuid);
		BigDecimal ret = this.calcUsageStatsImpl(ctx, netDemand,min,topRow);
		path = oldPath;
		// Only the top node (llc 0) logs, and its cycle counters already include those added up
		// from every child.
		if (llc ==0 && "1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
			logger.warn(String.format("mmc-cps-mrprunner, mId: %s, cost: %s, mainCycle: %s, mftChildrenCycle: %s, bomChildrenCycle: %s",
					reqData.getValue(DefaultField.RequireField.MATERIAL.getName()),
					(System.currentTimeMillis() - start) / 1000, mainCycleCount, mftChildrenCycleCount, bomChildrenCycleCount));
		}
		return ret;
	}
	/**
	 * 最终统计
	 * @param ctx
	 */
	public void finish(IMRPEnvProvider ctx,BigDecimal topComplete){
		/**
		 * 重置当前的路径集合
		 */
		consumes.clear();
		/**
		 * 最终统计主要处理计划结果一，把所有供应已求得的可用量写入
		 */
		RequirementDataTable requireTbl = ctx.requireDatas();
		// The supply table is read for the in-transit flag of each used supply.
		SupplymentDataTable supplyTbl = ctx.supplyDatas();
		// A positive select-bill size count marks a select-bill plan, as in calcUsageStatsImpl.
		String json= MRPCacheManager.getInst().getData(ctx,MRPRuntimeConsts.getSelectBillSizeKey(ctx.getMRPContextId()));
		boolean isSelectBillPlan = json!=null && Integer.parseInt(json)>0;
		boolean orderInTransit= (Boolean)ctx.getCfgValue(EnvCfgItem.CPS_SINGLE_LEVEL_GLOBAL_CALC_ORDERS_IN_TRANSIT);
		String cpsType = ((KDCloudCPSEnv)ctx).getCPSType();
		// The map is shared by the whole chain, so each child's finish walks the same supplies
		// again.
		for (Map.Entry<Integer, CPSSupplyStatNode> entry : this.allUsedSupplys.entrySet()) {
			Integer k = entry.getKey();
			CPSSupplyStatNode v = entry.getValue();
			v.finish();
			//补充需求内用作供应的在途单据分摊数量
			boolean isonwork = (boolean) MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.ISONWORK.getName(), k.intValue()),false);
			if(!isonwork)
				continue;
			// For the CPS type tested here with select-bill planning or in-transit calculation on,
			// in-transit supplies are left unchanged.
			if("".equals(cpsType)&&(isSelectBillPlan||orderInTransit))
				continue;

			// Locates the requirement row that corresponds to the supply row.
			Integer findSupOrReqIndex = MRPUtil.findSupOrReqIndex(ctx, false, k);
			// The written quantity is the supply's maximum minus all three consumption kinds; 100
			// − 30 − 20 − 10 gives 40.
			requireTbl.updateValue(DefaultField.RequireField.QTY.getName(), findSupOrReqIndex, v.getMaxQty().subtract(v.getConsumeQty4Dep()).subtract(v.getConsumeQty4BOM()).subtract(v.getConsumeQty4DepSupply()));
		}
		// Nodes snapped on the main flow are finished after the shared map.
		for (CPSSupplyStatNode node : this.changedNodes) {
			node.finish();
		}
		/**
		 * 清空子节点数据
		 */
		changedNodes.clear();
		// Both lists are emptied so a later finish or rollback does not touch them again.
		subChangedNodes.clear();
		/*
		 * 最终调用所有子节点统计
		 */
		for ( CPSRequireStatNode stats : this.changedStats) {
			// Children finish recursively with the same environment and top quantity.
			stats.finish(ctx,topComplete);
		}

		changedStats.clear();
		// The sub list is emptied together with the main one.
		subChangedStats.clear();
	}
	/**
	 * 回滚统计，回滚CPSRequireStatNode,CPSSupplyStatNode
	 */
	public void doRollback(){

		// Consumed materials are cleared so conflict detection restarts.
		consumes.clear();
		// Snapped supply nodes are rolled back before the child nodes.
		changedNodes.forEach(node -> node.doRollback());
		changedStats.forEach(stats -> stats.doRollback());

		changedNodes.clear();
		// Emptied after rollback so nothing is rolled back twice.
		subChangedNodes.clear();

		changedStats.clear();
		subChangedStats.clear();

		// The set may be shared with children, so clearing it affects every node holding it.
		onWorkSupplys.clear();
	}
	
	/**
	 * 是否有路径冲突
	 * @return
	 */
	public boolean isConflict(){
		// Set when a child material repeats on the current path, or taken over from a child that
		// found one.
		return  this.isConflict;
	}
	/**
	 * 是否在途优先
	 * @return
	 */
	public boolean isWayFullSet(){
		// Set when the result relied on non-stock or in-transit supply; cleared when a virtual
		// supply is used.
		return  this.isWayFullSet;
	}
	/**
	 * 获得CPS需求日期
	 * @return
	 */
	public Long getCPSDate(){
		// The latest supply date seen while consuming, starting at zero.
		return this.cpsDate;
	}
	public Integer getTopRowIdx(){
		return this.topReqIdx;
	}
	public Integer getSupplyRowIdx(){
		return this.supplyRowIdx;
	}
	/**
	 * 处理消耗量度
	 * 无供应时直接按BOM计算；在途供应按在途方式计算，其余供应直接消耗
	 * @param ctx
	 */
	private BigDecimal calcUsageStatsImpl(KDCloudCPSEnv ctx,BigDecimal netDemand,BigDecimal min,RequireRowData topRow){
		// A node whose helper was never set creates its own, so children created without one still
		// work.
		if (this.dateUtil == null) {
			this.dateUtil = new CPSDependentReqStep(ctx);
		}
		// A negative supply row means nothing was matched, so the result comes from BOM expansion
		// alone with an empty list of linked children.
		if(this.supplyRowIdx.intValue()<0){
			//没找到供应，则直接计算所有BOM
			return calcMaxCompleteQty(ctx, netDemand,new ArrayList<>(),null,min,topRow);
		}
		SupplymentDataTable supplyTbl = ctx.supplyDatas();
		CPSSupplyStatNode node = this.allUsedSupplys.get(this.supplyRowIdx);
		Boolean isOnWork = MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.ISONWORK.getName(), this.supplyRowIdx.intValue()),false);
		// The select-bill size is read from the run cache; any positive count marks a select-bill
		// plan.
		String json= MRPCacheManager.getInst().getData(ctx,MRPRuntimeConsts.getSelectBillSizeKey(ctx.getMRPContextId()));
		boolean isSelectBillPlan = json!=null && Integer.parseInt(json)>0;
		boolean orderInTransit= (Boolean)ctx.getCfgValue(EnvCfgItem.CPS_SINGLE_LEVEL_GLOBAL_CALC_ORDERS_IN_TRANSIT);
		/**
		 * 需要区分需求，选单供应并非计划订单也不需要管
		 */
		String reqBillId = MRPUtil.convert(reqData.getString(DefaultField.RequireField.BILLID.getName()), "");
		String reqBillEntryId = MRPUtil
				.convert(reqData.getString(DefaultField.RequireField.BILLENTRYID.getName()), "");
		String reqKey = reqBillId + "" + reqBillEntryId;
		String supBillId = MRPUtil
				.convert(supplyTbl.getValue(DefaultField.SupplyField.BILLID.getName(), this.supplyRowIdx.intValue()), "");
		String supBillEntryId = MRPUtil
				.convert(supplyTbl.getValue(DefaultField.SupplyField.BILLENTRYID.getName(), this.supplyRowIdx.intValue()), "");
		String supKey = supBillId + "" + supBillEntryId;
		// For the CPS type tested here, with a select-bill plan or single-level in-transit
		// calculation switched on, an in-transit supply belonging to another document is handled
		// as ordinary supply instead.
		if (isOnWork && "".equals(ctx.getCPSType()) && !reqKey.equals(supKey) && (isSelectBillPlan || orderInTransit)) {
			isOnWork = false;
		}
		// In-transit supplies are spread over the requirements linked to them; all other supplies
		// are consumed directly by calcCompleteQty.
		if (isOnWork) {
			// 在途供应
			return calcOnWorkQty(ctx, node, supplyTbl, netDemand, min, topRow);
		}
		return calcCompleteQty(ctx, node, supplyTbl, netDemand, topRow);
	}

	/**
	 * 计算在途供应的完成数量
	 * 
	 * @param ctx
	 * @param node
	 * @param supplyTbl
	 * @param netDemand
	 * @param min
	 * @return
	 */
	private BigDecimal calcOnWorkQty(KDCloudCPSEnv ctx, CPSSupplyStatNode node, SupplymentDataTable supplyTbl,
			BigDecimal netDemand, BigDecimal min, RequireRowData topRow) {
		// 有在途供应，则不生成计划订单，仅仅在单据上标注需要增加的数量，
		// 根据供应找到对应的节点，得到这个需求，把所有需求分摊即可，同一供应较对应多个节点也需要摊下去
		onWorkSupplys.add(MRPUtil
				.convert(supplyTbl.getValue(DefaultField.SupplyField.BILLENTRYID.getName(), supplyRowIdx.intValue()), ""));
		// The supply's quantity becomes the node's maximum only if no node exists yet for this
		// row.
		BigDecimal targetQty = MRPUtil
				.convert(supplyTbl.getValue(DefaultField.SupplyField.QTY.getName(), supplyRowIdx.intValue()), BigDecimal.ZERO);
		if (node == null) {
			node = initOnWorkStatNode(ctx, this.reqData, this.supplyRowIdx, targetQty, this, netDemand);
		}

		// Snapping into both lists lets a later rollback or a replacement pass restore the node to
		// its state before this call.
		node.doSnap(this.changedNodes);
		node.doSnap(this.subChangedNodes);
		// 清理统计行的数量，由于可能会统计多次会趋近于0
		BigDecimal orderRemainQty = node.getMaxQty().subtract(node.getConsumeQty4Dep())
				.subtract(node.getConsumeQty4DepSupply());
		// Remaining capacity is maximum minus dependent and dependent-supply consumption; with max
		// 100, 60 and 40 already used, nothing is left and zero is returned.
		if (orderRemainQty.compareTo(BigDecimal.ZERO) <= 0) {
			return BigDecimal.ZERO;
		}
		// The demand is capped by what is left of the in-transit order before it is spread.
		netDemand = CPSUtil.min(netDemand, orderRemainQty);
		// Filled by calcQtyByChildrenReceive with the requirement rows linked to this supply and
		// later reused as the MFT children for deeper calculation.
		List<RequireRowData> subRows = new ArrayList<>(16);
		// 先分摊对应关系的需求
		// onOrderQty，在途能分摊到多少去
		BigDecimal completeQty = calcQtyByChildrenReceive(ctx, subRows, netDemand, this.supplyRowIdx);
		// The demand is also capped at the order's full maximum, independent of what is already
		// consumed.
		if (netDemand.compareTo(node.getMaxQty()) >= 0) {
			netDemand = node.getMaxQty();
		}
		// The part already covered by linked children is booked as dependent consumption and
		// pushed to the children's own supplies through addCompleteDatas, then removed from the
		// demand.
		if (completeQty.compareTo(BigDecimal.ZERO) > 0) {
			node.setConsumeQty4Dep(this.topReqIdx, this.llc, completeQty, this.path, topRow);
			this.addCompleteDatas(ctx, completeQty);
			netDemand = netDemand.subtract(completeQty);
			// 若在途单不是计划需求单，原单不满足数量就需要继续下沉
			String reqBillId1 = MRPUtil.convert(reqData.getString(DefaultField.RequireField.BILLID.getName()),
					"");
			String reqBillEntryId1 = MRPUtil
					.convert(reqData.getString(DefaultField.RequireField.BILLENTRYID.getName()), "");
			String reqKey1 = reqBillId1 + "" + reqBillEntryId1;
			String supBillId1 = MRPUtil
					.convert(supplyTbl.getValue(DefaultField.SupplyField.BILLID.getName(), node.getSupplyRowIdx().intValue()), "");
			String supBillEntryId1 = MRPUtil.convert(
					supplyTbl.getValue(DefaultField.SupplyField.BILLENTRYID.getName(), node.getSupplyRowIdx().intValue()), "");
			String supKey1 = supBillId1 + "" + supBillEntryId1;
			// Covering the demand from a document other than the requirement's own marks the
			// result as relying on in-transit supply.
			if (!reqKey1.equals(supKey1)) {
				this.isWayFullSet = true;
			}
		}
		/**
		 * 需要计算在途呃是否充足，若用完就直接跳出
		 * 供应内可能存在多个父物料需求量不同的应用
		 * 所以每次转换都需要计算在途是否被用完
		 */
		orderRemainQty = node.getMaxQty().subtract(node.getConsumeQty4Dep()).subtract(node.getConsumeQty4DepSupply());
		// Consumption was just booked, so remaining capacity is recomputed before deciding whether
		// to descend further.
		netDemand = CPSUtil.min(netDemand, orderRemainQty);
		// Any demand still open descends into the linked children or the BOM, bounded by the
		// order's remaining capacity.
		if (netDemand.compareTo(BigDecimal.ZERO) > 0) {
			// The minimum handed down may not exceed the demand being descended with.
			if (min.compareTo(netDemand) > 0) {
				min = netDemand;
			}
			// The node itself is passed as current supply so the deeper levels can book against
			// it.
			BigDecimal canWorkQty = calcMaxCompleteQty(ctx, netDemand, subRows,node, min,topRow);
			// What the deeper levels could cover is booked as dependent-supply consumption on this
			// in-transit order.
			node.setConsumeQty4DepSupply(this.topReqIdx, this.llc, canWorkQty, this.reqData, this.path);
			// 加上已有
			completeQty = completeQty.add(canWorkQty);
			if (canWorkQty.compareTo(BigDecimal.ZERO) > 0) {
				String reqBillId1 = MRPUtil
						.convert(reqData.getString(DefaultField.RequireField.BILLID.getName()), "");
				String reqBillEntryId1 = MRPUtil
						.convert(reqData.getString(DefaultField.RequireField.BILLENTRYID.getName()), "");
				String reqKey1 = reqBillId1 + "" + reqBillEntryId1;
				String supBillId1 = MRPUtil.convert(
						supplyTbl.getValue(DefaultField.SupplyField.BILLID.getName(), node.getSupplyRowIdx().intValue()), "");
				String supBillEntryId1 = MRPUtil.convert(
						supplyTbl.getValue(DefaultField.SupplyField.BILLENTRYID.getName(), node.getSupplyRowIdx().intValue()), "");
				String supKey1 = supBillId1 + "" + supBillEntryId1;
				if (!reqKey1.equals(supKey1)) {
					this.isWayFullSet = true;
				}
			}
		}
		// The result is the directly spread quantity plus what the deeper descent covered.
		return completeQty;
	}

	/**
	 * 计算库存供应等的完成数量
	 * 
	 * @param ctx
	 * @param node
	 * @param supplyTbl
	 * @param netDemand
	 * @return
	 */
	private BigDecimal calcCompleteQty(IMRPEnvProvider ctx, CPSSupplyStatNode node, SupplymentDataTable supplyTbl,
			BigDecimal netDemand, RequireRowData topRow) {
		// 由于可能存在多个父节点同时消耗同一个供应，因此需要存储已经消耗的量
		// 供应剩余量=供应量-BOM消耗的量-依赖供应消耗的量
		BigDecimal supplyQty = MRPUtil
				.convert(supplyTbl.getValue(DefaultField.SupplyField.QTY.getName(), this.supplyRowIdx.intValue()), BigDecimal.ZERO);
		// An existing node already carries BOM and dependent-supply consumption from other
		// parents; a new node starts with the raw quantity as its maximum. With quantity 50, 20
		// used by BOM and 10 by dependent supply, 20 is left; a demand of 30 then consumes and
		// returns 20.
		if (node != null) {
			supplyQty = supplyQty.subtract(node.getConsumeQty4BOM()).subtract(node.getConsumeQty4DepSupply());
		} else {
			node = initStatNode(ctx, this.supplyRowIdx, supplyQty);
		}
		// The node's CPS date is the latest date among the supplies it consumes.
		this.cpsDate = Math.max(this.cpsDate,
				MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.DATE.getName(), this.supplyRowIdx.intValue()),
						Long.valueOf(0L)));
		/**
		 * 非库存供应标记为在途
		 */
		if (!(boolean) MRPUtil
				.convert(supplyTbl.getValue(DefaultField.SupplyField.ISSTORAGEDATA.getName(), this.supplyRowIdx.intValue()), false)) {
			// Any supply that is not stock data marks the result as relying on in-transit supply.
			this.isWayFullSet = true;
		}

		// 加入差异池子
		node.doSnap(this.changedNodes);
		node.doSnap(this.subChangedNodes);
		// 此处表示 正常得到了供应
		if (supplyQty.compareTo(netDemand) >= 0) {
			supplyQty = netDemand;
		}
		node.setConsumeQty4BOM(this.topReqIdx, this.llc, supplyQty, this.path, this.reqData);
		return supplyQty;
	}

	/**
	 * 统计时间耗时调用入口
	 * 
	 * @param ctx
	 * @param netDemand
	 * @param subRows
	 * @param currentNode
	 * @param min
	 * @return
	 */
	private BigDecimal calcMaxCompleteQty(KDCloudCPSEnv ctx, BigDecimal netDemand, List<RequireRowData> subRows,
			CPSSupplyStatNode currentNode, BigDecimal min,RequireRowData topRow){
		// The work runs inside a tracing span that the try-with-resources closes; exceptions are
		// rethrown unchanged.
		try (TraceSpan s = Tracer.create("", "calcMaxCompleteQty");) {
			return this.calcMaxCompleteQtyImpl(ctx, netDemand, subRows, currentNode, min,topRow);
		} catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * 计算加工、委外的最大完成度量，包含子节点需求处理,还有MFT链子处理
	 * 
	 * @param ctx
	 * @param netDemand 本次计算的净需求
	 * @param subRows 对应关系的子件需求
	 * @param currentNode 当前的供应节点
	 * @param min 上级节点传下来的最小完成数量
	 */

	private BigDecimal calcMaxCompleteQtyImpl(KDCloudCPSEnv ctx, BigDecimal netDemand, List<RequireRowData> subRows,
			CPSSupplyStatNode currentNode, BigDecimal min,RequireRowData topRow) {

		// 分别用于取MFT和BOM的子件
		List<RequireRowData> tmpBomChildren;
		// 获取BOM的子件
		if (subRows.isEmpty()) {
			/**
			 * 获取bom子件
			 */
			if (this.bomChildren == null) {
				// A purchased part gets no children, so without key-part mode the node completes
				// nothing.
				if(MaterialAttribute.PURCHASEDPART.getValue()==MRPUtil.convert(reqData.get(DefaultField.RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue())){
					//单层采购件没子层
					tmpBomChildren = new ArrayList<>(0);
				}else{
					// Without a supply org no BOM lookup is attempted and the row is tagged as
					// having no BOM.
					if(reqData.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName())==null){
						CPSUtil.tagBOMNotFound(reqData);
						tmpBomChildren = new ArrayList<>(0);
					}else{
						// The BOM is looked up for the requirement and the current demand.
						int bomIdx = this.dateUtil.findBOM(reqData, netDemand);
						if (bomIdx < 0) {
							/**
							 * 塞入bom未找到的标记
							 */
							if(!"".equals(ctx.getCPSType())){
								CPSUtil.tagBOMNotFound(reqData);
							}
							tmpBomChildren = new ArrayList<>(0);
						} else {
							// Children are built with replacement off, sorted by material
							// attribute, their replacement plans collected, and the list cached
							// for later calls on this node.
							tmpBomChildren = initBOMEntrys(ctx, this.reqData, bomIdx, netDemand,false);
							tmpBomChildren.sort(new MaterialAttrCmp2());
							//构建replaceMap
							replaceMap = CPSUtil.getReplaceMap(ctx,tmpBomChildren);
							this.bomChildren = tmpBomChildren;
						}
					}
				}
			} else {
				tmpBomChildren = this.bomChildren;
			}

		} else {
			/**
			 * 获取mft子件
			 */
			if (this.mftChildren == null) {
				// The linked rows are sorted by material attribute before they are cached.
				subRows.sort(new MaterialAttrCmp2());
				// A non-positive demand returns zero before caching, so mftChildren and replaceMap
				// stay as they were.
				if (BigDecimal.ZERO.compareTo(netDemand) >= 0) {
					return BigDecimal.ZERO;
				}
				// Later calls on this node reuse these children until the parent resets them for
				// another supply.
				this.mftChildren = subRows;
				//构建replaceMap
				replaceMap = CPSUtil.getReplaceMap(ctx,mftChildren);
			}
			tmpBomChildren = this.mftChildren;
		}
		// Without children and without key-part mode nothing can be produced; in key-part mode an
		// empty list still reaches calcTargetQty4KeyPart, which can consume the node's own or a
		// virtual supply.
		if (tmpBomChildren.isEmpty() && !ctx.isKeyPart()) {
			return BigDecimal.ZERO;
		}
		// The final quantity is the smallest parent quantity the children can support.
		return calcTargetQty(ctx, netDemand, tmpBomChildren, min,topRow);
	}

	/**
	 * 存在关键件控制，计算目标需求量
	 * 
	 * @param ctx
	 * @param netDemand
	 * @param min
	 * @return
	 */
	private BigDecimal calcTargetQty4KeyPart(KDCloudCPSEnv ctx, BigDecimal netDemand,
			List<RequireRowData> tmpBomChildren, BigDecimal min, RequireRowData topRow) {
		// Flags which children, and the parent row, have a key part somewhere below, writing the
		// flags into the rows and the BOM table.
		this.targetKeyPart(ctx,netDemand,tmpBomChildren,reqData);
		Boolean isKeyPart =MRPUtil.convert(reqData.getValue(DefaultField.RequireField.__IS_KEYPART__.getName()), false);
		// A negative supply row means nothing was matched for this node.
		boolean isNoSupply = this.supplyRowIdx.intValue() < 0;
		RequirementDataTable requireTbl = ctx.requireDatas();
		SupplymentDataTable supplyTbl = ctx.supplyDatas();
		String json= MRPCacheManager.getInst().getData(ctx,MRPRuntimeConsts.getSelectBillSizeKey(ctx.getMRPContextId())); 
		boolean isSelectBillPlan = json!=null && Integer.parseInt(json)>0;
		boolean orderInTransit= (Boolean)ctx.getCfgValue(EnvCfgItem.CPS_SINGLE_LEVEL_GLOBAL_CALC_ORDERS_IN_TRANSIT);
		
		// One flagged child is enough to take the branch that descends into the children.
		boolean isExist= false;
		/*tmpBomChildren下是否存在关键件
		*/
		 for (RequireRowData row : tmpBomChildren) {
			 if (MRPUtil.convert(row.getValue(DefaultField.RequireField.__EXIST_KEYPART__.getName()), false)) {
				 isExist = true;
				 break;
			 }
		 }
		if("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))){
			logger.warn(String.format("mmc-cps-mrprunner, CPSRequireStatNode,targetQty:%s,isExist:%s,tmpBomChildren.size:%s,material:%s,isNoSupply:%s,node:%s",
					netDemand,isExist,tmpBomChildren.size(),this.reqData.getValue(DefaultField.RequireField.MATERIAL.getName()),isNoSupply, allUsedSupplys
							.get(this.supplyRowIdx)));
		}
		// Without key parts below, the node is treated as a leaf and consumes supply for the whole
		// demand instead of descending.
		if (!isExist) {

			String copyPath = path;
			String[] virPath = copyPath.split("");
			if (virPath.length > 7) {
				String[] arr = new String[virPath.length - 7];
				System.arraycopy(virPath, 0, arr, 0, virPath.length - 7);
				copyPath = String.join("", arr);
			}
			/**
			 * 不存在父包含关键件，则处理逻辑与非关键件一致
			 * 如果是需勾选BOM,则消耗当前的netDemand
			 * 
			 */
			if (isKeyPart) {
				// 勾选BOM，若没有下阶，则完成量为0
				if (tmpBomChildren.isEmpty()) {
					return BigDecimal.ZERO;
				}
				// The node's own supply is consumed up to its maximum minus dependent consumption;
				// with max 10, 4 used and demand 8, 6 are booked and 6 is returned.
				if (!isNoSupply) {
					// 消耗供应
					CPSSupplyStatNode node = this.allUsedSupplys.get(this.supplyRowIdx);
					BigDecimal unUsedCompleteQty = node.getMaxQty();
					unUsedCompleteQty = unUsedCompleteQty.subtract(node.getConsumeQty4Dep());
					node.doSnap(this.changedNodes);
					node.doSnap(this.subChangedNodes);
					if (unUsedCompleteQty.compareTo(BigDecimal.ZERO) > 0) {
						// 仍然有量
						if (unUsedCompleteQty.compareTo(netDemand) >= 0) {
							node.setConsumeQty4Dep(this.topReqIdx, this.llc, netDemand, copyPath,topRow);
						} else {
							node.setConsumeQty4Dep(this.topReqIdx, this.llc, unUsedCompleteQty, copyPath,topRow);
							netDemand = unUsedCompleteQty;
						}
					} else {
						netDemand = BigDecimal.ZERO;
					}
					return netDemand;
				}
				// 无供应，造一个虚拟的供应来吃
				int size = supplyTbl.getColIdx().size();
				Object[] data = new Object[size];
				data[supplyTbl.getColIdx().get(DefaultField.CommonField.__MODEL_NUMBER__.name())] = this.reqData
						.getValue(DefaultField.CommonField.__MODEL_NUMBER__.name());
				data[supplyTbl.getColIdx().get(DefaultField.SupplyField.SUPPLYORGUNIT.getName())] = this.reqData
						.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName());
				data[supplyTbl.getColIdx().get(DefaultField.SupplyField.DATE.getName())] = this.reqData
						.getValue(DefaultField.RequireField.DATE.getName());
				data[supplyTbl.getColIdx().get(DefaultField.SupplyField.BILLNUMBER.getName())] = "";
				data[supplyTbl.getColIdx().get(DefaultField.SupplyField.BILLID.getName())] = this.reqData
						.getValue(DefaultField.RequireField.BILLID.getName());
				data[supplyTbl.getColIdx().get(DefaultField.SupplyField.BILLENTRYID.getName())] = this.reqData
						.getValue(DefaultField.RequireField.BILLENTRYID.getName());
				data[supplyTbl.getColIdx().get(DefaultField.SupplyField.MATERIAL.getName())] = this.reqData
						.getValue(DefaultField.RequireField.MATERIAL.getName());
				data[supplyTbl.getColIdx().get(DefaultField.SupplyField.MATERIALATTR.getName())] = this.reqData
						.getValue(DefaultField.RequireField.MATERIALATTR.getName());
				data[supplyTbl.getColIdx().get(DefaultField.SupplyField.BILL_ENTITY.getName())] = this.reqData
						.getValue(DefaultField.RequireField.BILL_ENTITY.getName());
				data[supplyTbl.getColIdx().get(DefaultField.SupplyField.BILLENTRYSEQ.getName())] = this.reqData
						.getValue(DefaultField.RequireField.BILLENTRYSEQ.getName());
				data[supplyTbl.getColIdx().get(DefaultField.SupplyField.TRACKNUMBER.getName())] = this.reqData
						.getValue(DefaultField.RequireField.TRACKNUMBER.getName());
				data[supplyTbl.getColIdx().get(DefaultField.SupplyField.CONFIGUREDCODE.getName())] = this.reqData
						.getValue(DefaultField.RequireField.CONFIGUREDCODE.getName());
				data[supplyTbl.getColIdx().get(DefaultField.SupplyField.MATERIALFLEXPROPS.getName())] = this.reqData
						.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName());
				data[supplyTbl.getColIdx().get(DefaultField.SupplyField.__VIRTUAL_SUPPLY__.getName())] = true;
				data[supplyTbl.getColIdx().get(DefaultField.SupplyField.QTY.getName())] = this.reqData
						.getValue(DefaultField.RequireField.QTY.getName());
				// This second write to the model number column replaces the value copied from the
				// requirement with a loaded resource string.
				data[supplyTbl.getColIdx().get(DefaultField.CommonField.__MODEL_NUMBER__.name())] = ResManager
						.loadKDString("", "CalcNetDemand_10", "mmc-mrp-mservice-controlnode");
				RowData supply = new RowData(supplyTbl.getSrcDatas(), supplyTbl.getColIdx(), data,
						supplyTbl.size() - 1, ResType.SUPPLY);
				// The index returned for the filled row becomes the key of the new supply node.
				int fillNoIndex = supplyTbl.fillNoIndex(supply);
				// 初始化
				CPSSupplyStatNode node = initStatNode(ctx, fillNoIndex, netDemand);
				node.doSnap(this.changedNodes);
				node.doSnap(this.subChangedNodes);
				// A virtual supply does not count as in-transit, so the flag is cleared.
				this.isWayFullSet = false;
				node.setConsumeQty4BOM(this.topReqIdx, this.llc, netDemand, copyPath, this.reqData);
				return netDemand;
			} else {
				// 不需要勾选BOM，且没有下阶，能消耗就全消耗，分摊下去
				if (!isNoSupply) {
					// 消耗供应
					CPSSupplyStatNode node = this.allUsedSupplys.get(this.supplyRowIdx);
					BigDecimal unUsedCompleteQty = node.getMaxQty();
					unUsedCompleteQty = unUsedCompleteQty.subtract(node.getConsumeQty4Dep());
					node.doSnap(this.changedNodes);
					node.doSnap(this.subChangedNodes);
					if (unUsedCompleteQty.compareTo(BigDecimal.ZERO) > 0) {
						// 仍然有量
						if (unUsedCompleteQty.compareTo(netDemand) >= 0) {
							node.setConsumeQty4Dep(this.topReqIdx, this.llc, netDemand, copyPath,topRow);
						} else {
							node.setConsumeQty4Dep(this.topReqIdx, this.llc, unUsedCompleteQty, copyPath,topRow);
							netDemand = unUsedCompleteQty;
						}
					} else {
						netDemand = BigDecimal.ZERO;
					}
				} else {
					// 无供应，造一个虚拟的供应来吃
					// 生成供应缺料，用于存储，计划结果使用
					int size = supplyTbl.getColIdx().size();
					Object[] data = new Object[size];
					data[supplyTbl.getColIdx().get(DefaultField.CommonField.__MODEL_NUMBER__.name())] = this.reqData
							.getValue(DefaultField.CommonField.__MODEL_NUMBER__.name());
					data[supplyTbl.getColIdx().get(DefaultField.SupplyField.SUPPLYORGUNIT.getName())] = this.reqData
							.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName());
					data[supplyTbl.getColIdx().get(DefaultField.SupplyField.DATE.getName())] = this.reqData
							.getValue(DefaultField.RequireField.DATE.getName());
					data[supplyTbl.getColIdx().get(DefaultField.SupplyField.BILLNUMBER.getName())] = "";
					data[supplyTbl.getColIdx().get(DefaultField.SupplyField.BILLID.getName())] = this.reqData
							.getValue(DefaultField.RequireField.BILLID.getName());
					data[supplyTbl.getColIdx().get(DefaultField.SupplyField.BILLENTRYID.getName())] = this.reqData
							.getValue(DefaultField.RequireField.BILLENTRYID.getName());
					data[supplyTbl.getColIdx().get(DefaultField.SupplyField.MATERIAL.getName())] = this.reqData
							.getValue(DefaultField.RequireField.MATERIAL.getName());
					data[supplyTbl.getColIdx().get(DefaultField.SupplyField.MATERIALATTR.getName())] = this.reqData
							.getValue(DefaultField.RequireField.MATERIALATTR.getName());
					data[supplyTbl.getColIdx().get(DefaultField.SupplyField.BILL_ENTITY.getName())] = this.reqData
							.getValue(DefaultField.RequireField.BILL_ENTITY.getName());
					data[supplyTbl.getColIdx().get(DefaultField.SupplyField.BILLENTRYSEQ.getName())] = this.reqData
							.getValue(DefaultField.RequireField.BILLENTRYSEQ.getName());
					data[supplyTbl.getColIdx().get(DefaultField.SupplyField.TRACKNUMBER.getName())] = this.reqData
							.getValue(DefaultField.RequireField.TRACKNUMBER.getName());
					data[supplyTbl.getColIdx().get(DefaultField.SupplyField.CONFIGUREDCODE.getName())] = this.reqData
							.getValue(DefaultField.RequireField.CONFIGUREDCODE.getName());
					data[supplyTbl.getColIdx().get(DefaultField.SupplyField.MATERIALFLEXPROPS.getName())] = this.reqData
							.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName());
					data[supplyTbl.getColIdx().get(DefaultField.SupplyField.__VIRTUAL_SUPPLY__.getName())] = true;
					data[supplyTbl.getColIdx().get(DefaultField.SupplyField.QTY.getName())] = this.reqData
							.getValue(DefaultField.RequireField.QTY.getName());
					data[supplyTbl.getColIdx().get(DefaultField.CommonField.__MODEL_NUMBER__.name())] = ResManager
							.loadKDString("", "CalcNetDemand_10", "mmc-mrp-mservice-controlnode");
					RowData supply = new RowData(supplyTbl.getSrcDatas(), supplyTbl.getColIdx(), data,
							supplyTbl.size() - 1, ResType.SUPPLY);
					int fillNoIndex = supplyTbl.fillNoIndex(supply);
					// 初始化
					CPSSupplyStatNode node = initStatNode(ctx, fillNoIndex, netDemand);
					node.doSnap(this.changedNodes);
					node.doSnap(this.subChangedNodes);
					this.isWayFullSet = false;
					node.setConsumeQty4BOM(this.topReqIdx, this.llc, netDemand, copyPath, this.reqData);
					return netDemand;
				}
			}
			// Reached after a non-key part consumed its own supply; the demand reduced to the
			// available quantity is the result.
			return netDemand;
		} else {
			// The conflict flag is reset before this pass and set again if a child material
			// repeats on the path.
			this.isConflict = false;
			// 存在keypart，则不管是勾选还是不勾选，都是要下阶处理的
			/**
			 * 递归调用计算下阶需求，结构和calcTargetQty保持一致，但逻辑稍有差别
			 */
			for (int i = 0; i < tmpBomChildren.size(); i++) {
				// Polled once per child before any work on it.
				ctx.testEnvStatus();
				this.mainCycleCount++;
				RequireRowData reqData = tmpBomChildren.get(i);
				// 如果已经是转请购的直接过滤掉

				if((MRPUtil.convert(reqData.getString(DefaultField.RequireField.EXCEPTIONNUMBER.getName()), "")).contains("87")){
					continue;
				}
				
				// Children without a key part below are skipped in this mode and do not limit the
				// result.
				Boolean childExistKeyPart =MRPUtil.convert(reqData.getValue(DefaultField.RequireField.__EXIST_KEYPART__.getName()), false);
				if(childExistKeyPart){
					// A zero per-unit quantity means the child consumes nothing, so it is skipped.
					BigDecimal unitUseQty = (BigDecimal) reqData.getValue(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName());
					//   分摊系数为0，则直接计算下一个 
					if (BigDecimal.ZERO.compareTo(unitUseQty) == 0) {
						continue;
					}
					BigDecimal requireQty = BigDecimal.ZERO;
					BigDecimal fixScrap = BigDecimal.ZERO;
					// 是否考虑损耗率
					if (ctx.isScrapRation()) {
						fixScrap = MRPUtil
								.convert(reqData.getBigDecimal(DefaultField.RequireField.__CHILDFIXSCRAP__.getName()),
										BigDecimal.ZERO);
					}
					// 求发生量，统计变化量
					Object unit = reqData.getValue(DefaultField.RequireField.BASEUNIT.getName());
					// A missing amount type is mapped to the literal that the next test checks, so
					// such a child needs its unit quantity plus fixed scrap regardless of demand;
					// other types scale by demand, e.g. demand 5, unit 2, scrap 1 gives 11.
					String qtyType = reqData.getValue(DefaultField.RequireField.__CHILDAMTTYPE__.getName()) == null ? ""
							: (String) reqData.getValue(DefaultField.RequireField.__CHILDAMTTYPE__.getName());
					if ("".equals(qtyType)) {
						requireQty = unitUseQty.add(fixScrap);
					} else {
						requireQty = MRPUtil.multiply2(ctx, unit, netDemand, unitUseQty).add(fixScrap);
					}

					// 计算子需求剩余的量
					if (reqData.getValue(DefaultField.RequireField.__SUPPLY_IDX__.getName()) != null) {
						CPSSupplyStatNode node = this.allUsedSupplys
								.get(reqData.getInteger(DefaultField.RequireField.__SUPPLY_IDX__.getName()));
						BigDecimal recQty = node.getMaxQty();
						recQty = recQty.subtract(node.getConsumeQty4DepSupply());
						node.doSnap(this.changedNodes);
						node.doSnap(this.subChangedNodes);
						// 标注还剩余多少
						if (requireQty.compareTo(recQty) <= 0) {
							node.setConsumeQty4DepSupply(this.topReqIdx, this.llc + 1, requireQty, reqData, this.path);
							requireQty = BigDecimal.ZERO;
							continue;
						} else {
							requireQty = requireQty.subtract(recQty);
							node.setConsumeQty4DepSupply(this.topReqIdx, this.llc + 1, recQty, reqData, this.path);
						}
					}
					if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
						logger.warn(String.format("mmc-cps-mrprunner, CPSRequireStatNode,requireQty:%s,reqData:%s",
								requireQty, reqData));
					}
					// The quantity before any supply matching is kept for the replacement
					// calculation.
					BigDecimal originQty = requireQty;
					Object pId = this.reqData.getValue(DefaultField.RequireField.MATERIAL.getName());
					Object subId = reqData.getValue(DefaultField.RequireField.MATERIAL.getName());
					// The key includes level and child index, so the same material at another
					// position gets its own sorted list.
					String cacheKey = this.keyPrefix + this.llc + "-" + i + "-" + subId;
					List<Integer> supplys = this.supplyCache.get(cacheKey);
					if (supplys == null) {
						supplys = DataMatchUtils.findSupplysUtil(false, reqData, ctx);
						if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
							logger.warn(String.format(
									"mmc-cps-mrprunner, keyPart-findSupplys,requireQty:%s,supplys-size:%s,reqData:%s",
									requireQty, supplys.size(), reqData));
						}
						// Applies the enable-order handling to the found supply list before
						// sorting.
						MRPUtil.isUseEnableOrder(ctx, supplyTbl, supplys, reqData);
						Object requiretype = reqData.getValue(DefaultField.RequireField.ENTRYREQUIRETYPE.getName());
						
						Boolean isFastEnable = (Boolean) ctx.getCfgValue(EnvCfgItem.ENABLE_FAST_SUPLLY_SEARCH_MODE);
						// Priority and comparator sorting are skipped when fast supply search is
						// enabled; the reserve sort is applied in both cases.
						if (!isFastEnable) {
							supplys = supplyTbl.sortByPriority(reqData.getString(DefaultField.RequireField.SUPPLYORGUNIT.getName()),
									supplys, requiretype == null ? null : String.valueOf(requiretype));
							supplys.sort(new DataMatchUtils.SupplySortComparator(ctx));
						}
						supplys = ctx.supplyDatas().sortSupplyByReserve(ctx, supplys, reqData);
						this.supplyCache.put(cacheKey, supplys);
						if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
							logger.warn(String.format(
									"mmc-cps-mrprunner, keyPart-findSupplys,requireQty:%s,supplys-size:%s,reqData:%s",
									requireQty, supplys.size(), reqData));
						}
					}

					// One log line per child names the top, parent and child requirements with the
					// current demand.
					ctx.createLogRecorder().updateSubStepLog(subLogLevel, "entrydetailmsg_tag",
							String.format(ResManager.loadKDString("",
									"CPSRequireStatNode_0", "mmc-mrp-mservice-calcnode"),llc,
									requireTbl.getValue(DefaultField.RequireField.MATERIAL.getName(), this.topReqIdx),
									pId, subId, netDemand,
									requireTbl.getValue(DefaultField.RequireField.BILLNUMBER.getName(), this.topReqIdx),
									requireTbl.getValue(DefaultField.RequireField.BILLENTRYSEQ.getName(), this.topReqIdx),
									requireTbl.getValue(DefaultField.RequireField.BILL_ENTITY.getName(), this.topReqIdx),
									this.reqData.getValue(DefaultField.RequireField.BILLNUMBER.getName()),
									this.reqData.getValue(DefaultField.RequireField.BILLENTRYSEQ.getName()),
									this.reqData.getValue(DefaultField.RequireField.BILL_ENTITY.getName()),
									reqData.getValue(DefaultField.RequireField.BILLNUMBER.getName()),
									reqData.getValue(DefaultField.RequireField.BILLENTRYSEQ.getName()),
									reqData.getValue(DefaultField.RequireField.BILL_ENTITY.getName())));
					ctx.createLogRecorder().saveStepLog(false);
					// Candidate supplies are used in sorted order until the child's requirement is
					// covered.
					for (Integer secSupplyRowIdx : supplys) {
						ctx.testEnvStatus();
						BigDecimal subSupplyQty = MRPUtil.convert(
								supplyTbl.getValue(DefaultField.SupplyField.QTY.getName(), secSupplyRowIdx.intValue()),
								BigDecimal.ZERO);
						Boolean isOnWork = MRPUtil.convert(
								supplyTbl.getValue(DefaultField.SupplyField.ISONWORK.getName(), secSupplyRowIdx.intValue()),
								false);
						// Same downgrade of in-transit supply to ordinary supply as in
						// calcUsageStatsImpl, here without the own-document check.
						if(isOnWork&&"".equals(ctx.getCPSType())&&(isSelectBillPlan||orderInTransit))
							isOnWork = false;
						// 添加时间日期，用于总订单计算
						this.cpsDate = Math.max(this.cpsDate,
								MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.DATE.getName(),
										secSupplyRowIdx.intValue()), Long.valueOf(0L)));

						String supplyId = MRPUtil
								.convert(supplyTbl.getValue(DefaultField.SupplyField.BILLENTRYID.getName(), secSupplyRowIdx.intValue()), "");
						String requireId = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.BILLENTRYID.getName()), "");						
						Boolean isVirtual= MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.__VIRTUAL_SUPPLY__.getName(), secSupplyRowIdx.intValue()), false);
						// 虚拟就只能关联同一行，其余不行
						if(isVirtual && !supplyId.equals(requireId)){
							continue;
						}
						if (isOnWork) {
							// 如果是同一个供应不允许再次填入（但BOM上同一个物料出现两次需要有重复应用能力）
							// 在途供应处理
							if (onWorkSupplys.contains(supplyId)
									|| onWorkSupplys.contains(supplyId + "" + requireId)) {
								// A supply already claimed by this entry or this
								// entry-and-requirement pair on the path is not taken again.
								continue;
							}
							// The pair key lets the same supply serve the same material appearing
							// twice on the BOM under different requirement entries.
							onWorkSupplys.add(supplyId + "" + requireId);
							String key = this.keyPrefix + String.valueOf(subId);
							
							// A cached in-transit child for this material under this prefix is
							// reused instead of building a new node.
							CPSRequireStatNode onWorkStats = this.statsCache4MFT.get(key);
							if (onWorkStats == null) {
								String keyPrefix = this.keyPrefix + this.llc + "-" + i;
								onWorkStats = new CPSRequireStatNode(keyPrefix, this.topReqIdx, reqData,
										this.getNearestParentIdx(reqData), secSupplyRowIdx, this.llc + 1,this.subLogLevel);
								onWorkStats.initialize(this.statsCache4MFT, this.statsCache4BOM, this.supplyCache,
										this.allUsedSupplys, this.bomCache, this.bomChildrenCache, this.keyBuffer,this.existKeyPartMap);
								this.statsCache4MFT.put(key, onWorkStats);

								// 业务下赋值
								onWorkStats.bomCache = this.bomCache;
								onWorkStats.bomChildrenCache = this.bomChildrenCache;
								onWorkStats.allUsedSupplys = this.allUsedSupplys;
								onWorkStats.keyBuffer = this.keyBuffer;
								onWorkStats.dateUtil = this.dateUtil;
							}
							// Reused nodes keep caches and consumption lists, so every field that
							// depends on the current call is overwritten here.
							onWorkStats.reqData = reqData;
							onWorkStats.parentReqIdx = this.getNearestParentIdx(reqData);
							onWorkStats.consumes.clear();
							onWorkStats.isConflict = false;
							onWorkStats.consumes.addAll(consumes);
							onWorkStats.llc = this.llc + 1;
							onWorkStats.mainCycleCount = 0;
							onWorkStats.mftChildrenCycleCount = 0;
							onWorkStats.path = this.path;
							// The child shares this node's set, so supplies it claims are excluded
							// for this node as well.
							onWorkStats.onWorkSupplys = onWorkSupplys;
							// 换了在途供应时，子件按新供应的对应关系重新取
							if (!secSupplyRowIdx.equals(onWorkStats.supplyRowIdx)) {
								onWorkStats.mftChildren = null;
							}
							onWorkStats.supplyRowIdx = secSupplyRowIdx;
							onWorkStats.topReqIdx = this.topReqIdx;
							// Returns the existing node for this supply or creates one whose
							// maximum is the supply quantity.
							CPSSupplyStatNode node = initOnWorkStatNode(ctx, reqData, secSupplyRowIdx,
									subSupplyQty, onWorkStats, requireQty);

							// Registering the child lets finish, rollback and replacement passes
							// reach its changes.
							this.changedStats.add(onWorkStats);
							this.subChangedStats.add(onWorkStats);

							// 假定按逻辑不存在在途供应存在子供应的情况
							List<RequireRowData> children = new ArrayList<>(16);
							// The linked children of the in-transit supply limit how much can be
							// spread directly.
							BigDecimal onWorkQty = calcQtyByChildrenReceive(ctx, children, requireQty, secSupplyRowIdx);

							// 此处是分摊，增加时需要用到，因此统一加
							if (onWorkQty.compareTo(BigDecimal.ZERO) > 0) {
								node.doSnap(this.changedNodes);
								node.doSnap(this.subChangedNodes);
								// The spread quantity is booked as dependent consumption up to
								// what this child still needs, and pushed to the child's own
								// linked supplies.
								if (onWorkQty.compareTo(requireQty) >= 0) {
									node.setConsumeQty4Dep(this.topReqIdx, this.llc + 1, requireQty, this.path,
											reqData);
									onWorkStats.addCompleteDatas(ctx, requireQty);
									requireQty = BigDecimal.ZERO;
								} else {
									node.setConsumeQty4Dep(this.topReqIdx, this.llc + 1, onWorkQty, this.path,
											reqData);
									onWorkStats.addCompleteDatas(ctx, onWorkQty);
									requireQty = requireQty.subtract(onWorkQty);
								}
								if (!(boolean) MRPUtil.convert(supplyTbl
										.getValue(DefaultField.SupplyField.ISSTORAGEDATA.getName(), secSupplyRowIdx.intValue()), false)) {
									this.isWayFullSet = true;
								}
							}

							// Whatever the spread could not cover descends through the in-transit
							// order's children, limited by the order's remaining capacity.
							if (requireQty.compareTo(BigDecimal.ZERO) > 0) {
								// 在途用完，需求还有，则需要往下递归
								BigDecimal subUnCompleteQty = node.getMaxQty();
								subUnCompleteQty = subUnCompleteQty.subtract(node.getConsumeQty4DepSupply())
										.subtract(node.getConsumeQty4Dep());

								if (subUnCompleteQty.compareTo(BigDecimal.ZERO) > 0) {
									node.doSnap(this.changedNodes);
									node.doSnap(this.subChangedNodes);
									// 勾选关键件，经过下阶重新计算
									if (ctx.isKeyPart()) {
										this.targetKeyPart(ctx, netDemand, children, reqData);
									}
									// For a production order the quantities are converted with the
									// supply's yield before descending and converted back
									// afterwards, so requireQty stays on the child's requirement
									// basis.
									if (ctx.isYield()) {
										BigDecimal yield = MRPUtil
												.convert(supplyTbl.getValue(DefaultField.SupplyField.YIELD.getName(), secSupplyRowIdx.intValue()), BigDecimal.ONE);
										if (CPSUtil.isPomOrder(reqData, supplyTbl.fetchRow(secSupplyRowIdx))) {
											/**
											 * 成品良率
											 */
											requireQty = MRPUtil.calcYield(yield,
													supplyTbl.getValue(DefaultField.SupplyField.BASEUNIT.getName(), secSupplyRowIdx),
													requireQty, ctx, false);
											subUnCompleteQty = MRPUtil.calcYield(yield,
													supplyTbl.getValue(DefaultField.SupplyField.BASEUNIT.getName(), secSupplyRowIdx),
													subUnCompleteQty, ctx, false);
										}
									}
									// The descent starts with a zero minimum and the nearest
									// parent row that has a real requirement index.
									subUnCompleteQty = onWorkStats.calcMaxCompleteQty(ctx,
											CPSUtil.min(requireQty, subUnCompleteQty), children, node, BigDecimal.ZERO,
											requireTbl.fetchRow(this.getNearestParentIdx(reqData)));
									// The child's consumed materials, conflict flag and cycle
									// counts are merged into this node.
									this.consumes.addAll(onWorkStats.consumes);
									if (!this.isConflict) {
										this.isConflict = onWorkStats.isConflict;
									}
									this.mainCycleCount += onWorkStats.mainCycleCount;
									this.mftChildrenCycleCount += onWorkStats.mftChildrenCycleCount;
									// The descended quantity is booked as dependent-supply
									// consumption on the in-transit order.
									node.setConsumeQty4DepSupply(this.topReqIdx, this.llc + 1, subUnCompleteQty,
											reqData, this.path);
									// Coverage beyond the need is capped, so the need never goes
									// below zero.
									if (subUnCompleteQty.compareTo(requireQty) > 0) {
										subUnCompleteQty = requireQty;
										requireQty = BigDecimal.ZERO;
									} else {
										requireQty = requireQty.subtract(subUnCompleteQty);
									}
									if (subUnCompleteQty.compareTo(BigDecimal.ZERO) > 0 && !(boolean) MRPUtil.convert(
											supplyTbl.getValue(DefaultField.SupplyField.ISSTORAGEDATA.getName(), secSupplyRowIdx.intValue()),
											false)) {
										this.isWayFullSet = true;
									}
									
									//此处需要使用回目标量
									if (ctx.isYield()) {
										BigDecimal yield = MRPUtil
												.convert(supplyTbl.getValue(DefaultField.SupplyField.YIELD.getName(), secSupplyRowIdx.intValue()), BigDecimal.ONE);
										if (CPSUtil.isPomOrder(reqData, supplyTbl.fetchRow(secSupplyRowIdx))) {
											/**
											 * 成品良率
											 */
											requireQty = MRPUtil.calcYield(yield,
													supplyTbl.getValue(DefaultField.SupplyField.BASEUNIT.getName(), secSupplyRowIdx),
													requireQty, ctx, true);
											subUnCompleteQty = MRPUtil.calcYield(yield,
													supplyTbl.getValue(DefaultField.SupplyField.BASEUNIT.getName(), secSupplyRowIdx),
													subUnCompleteQty, ctx, true);
										}
									}
								}
							}
						} else {
							// 库存或非在途供应处理
							CPSSupplyStatNode node = initStatNode(ctx, secSupplyRowIdx, subSupplyQty);
							subSupplyQty = subSupplyQty.subtract(node.getConsumeQty4BOM());
							subSupplyQty = subSupplyQty.subtract(node.getConsumeQty4DepSupply());
							node.doSnap(this.changedNodes);
							node.doSnap(this.subChangedNodes);
							if (subSupplyQty.compareTo(BigDecimal.ZERO) > 0 && !(boolean) MRPUtil.convert(
									supplyTbl.getValue(DefaultField.SupplyField.ISSTORAGEDATA.getName(), secSupplyRowIdx.intValue()),
									false)) {
								this.isWayFullSet = true;
							}
							// With no supply of its own the node books BOM consumption, otherwise
							// dependent-supply consumption; needing 10 from 6 books 6 and leaves
							// 4.
							if (requireQty.compareTo(subSupplyQty) > 0) {
								requireQty = requireQty.subtract(subSupplyQty);
								if (isNoSupply) {
								node.setConsumeQty4BOM(this.topReqIdx, this.llc + 1, subSupplyQty, this.path,
											reqData);
								} else {
									node.setConsumeQty4DepSupply(this.topReqIdx, this.llc + 1, subSupplyQty,reqData,this.path);
								}
							} else {
								if (isNoSupply) {
								node.setConsumeQty4BOM(this.topReqIdx, this.llc + 1, requireQty, this.path,
											reqData);
								} else {
									node.setConsumeQty4DepSupply(this.topReqIdx, this.llc + 1, requireQty,reqData,this.path);
								}
								requireQty = BigDecimal.ZERO;
							}
						}
						// A fully covered child stops scanning further supplies.
						if (requireQty.compareTo(BigDecimal.ZERO) == 0) {
							break;
						}

					}
					/** 
					 *  将剩余的按BOM继续向下计算
					 */
					if (requireQty.compareTo(BigDecimal.ZERO) > 0) {
						String key = this.keyPrefix + String.valueOf(subId);
						CPSRequireStatNode bomStats = this.statsCache4BOM.get(key);
						if (bomStats == null) {
							String keyPrefix = this.keyPrefix + this.llc + "-" + i;
							bomStats = new CPSRequireStatNode(keyPrefix, this.topReqIdx, reqData,
									this.getNearestParentIdx(reqData), -1, this.llc + 1,this.subLogLevel);
							bomStats.initialize(this.statsCache4MFT, this.statsCache4BOM, this.supplyCache,
									this.allUsedSupplys, this.bomCache, this.bomChildrenCache, this.keyBuffer,this.existKeyPartMap);
							this.statsCache4BOM.put(key, bomStats);
							// A new BOM child starts with the child requirement's date as its CPS
							// date.
							bomStats.dateUtil = this.dateUtil;
							// 供应时间时，为父件时间，因为父件可能为还没生成BOM的供应
							bomStats.cpsDate = MRPUtil.convert(
									reqData.getValue(DefaultField.RequireField.DATE.getName()), Long.valueOf(0L));
						}
						// 仅重新赋值此部分，由于在递归访问下，可能会出现非同步的情况
						bomStats.reqData = reqData;
						bomStats.parentReqIdx = this.parentReqIdx;
						bomStats.isConflict = false;
						bomStats.consumes.clear();
						bomStats.consumes.addAll(this.consumes);
						bomStats.llc = this.llc + 1;
						bomStats.mainCycleCount = 0;
						bomStats.bomChildrenCycleCount = 0;
						bomStats.path = this.path;
						bomStats.topReqIdx = this.topReqIdx;
						// 透传上一层节点的在途供应集，防止重复使用
						bomStats.onWorkSupplys = this.onWorkSupplys;
						// A fresh id per call makes this call's path segment distinct even when
						// the same node is reused.
						bomStats.uuid = ID.genStringId();
						// 取用下一层日期
						this.cpsDate = Math.max(bomStats.cpsDate, this.cpsDate);
						//bom计算前，根据不良/损耗率做调整
						if (ctx.isYield()) {
							Object myield = reqData.getValue(DefaultField.RequireField.YIELD.getName());
							BigDecimal yield = MRPUtil.toBigDecimal(myield);
							if (CPSUtil.isPomOrder(reqData,null)) {
								/**
								 * 成品良率
								 */
								requireQty = MRPUtil.calcYield(yield,reqData.getValue(DefaultField.RequireField.BASEUNIT.getName()),
										requireQty, ctx, false);
							}
						}
						// The child runs with no supply, a zero minimum, and the requirement row
						// at this node's parent index.
						BigDecimal subCompleteQty = bomStats.calcUsageStats(ctx, requireQty, BigDecimal.ZERO,
								requireTbl.fetchRow(this.parentReqIdx),-1);
						// Any quantity covered by BOM expansion marks the result as relying on
						// in-transit supply.
						if (subCompleteQty.compareTo(BigDecimal.ZERO) > 0) {
							this.isWayFullSet = true;
						}
						this.consumes.addAll(bomStats.consumes);
						if (!this.isConflict) {
							this.isConflict = bomStats.isConflict;
						}
						this.mainCycleCount += bomStats.mainCycleCount;
						this.bomChildrenCycleCount += bomStats.bomChildrenCycleCount;
						this.changedStats.add(bomStats);
						this.subChangedStats.add(bomStats);
						// 吃掉了
						requireQty = requireQty.subtract(subCompleteQty);
						//bom计算后，供应数量需要按照不良/损耗率会减
						if (ctx.isYield()) {
							Object myield = reqData.getValue(DefaultField.RequireField.YIELD.getName());
							BigDecimal yield = MRPUtil.toBigDecimal(myield);
							if (CPSUtil.isPomOrder(reqData,null)) {
								/**
								 * 成品良率
								 */
								requireQty = MRPUtil.calcYield(yield,reqData.getValue(DefaultField.RequireField.BASEUNIT.getName()),
										requireQty, ctx, true);
							}
						}
					}
					// 替代策略
					requireQty = calcReplace(ctx, replaceMap, reqData, netDemand, requireQty, originQty);
					// 此次最小生产量
					BigDecimal subQty = BigDecimal.ZERO;
					// 计算此次加工量
					if ("".equals(qtyType)) {
						// A fixed-quantity child is all or nothing: any open need drops the
						// supportable parent quantity to zero, otherwise it leaves the demand
						// unchanged.
						if (requireQty.compareTo(BigDecimal.ZERO) > 0) {
							subQty = BigDecimal.ZERO;
						} else {
							subQty = netDemand;
						}

					} else {
						// Otherwise the supportable parent quantity is covered child quantity
						// divided by unit quantity, rounded down; demand 10, unit 2, 6 still open
						// gives (20 − 6) / 2 = 7.
						subQty = MRPUtil.divide(ctx, unit,
								MRPUtil.multiply2(ctx, unit, netDemand, unitUseQty)
										.subtract(requireQty.subtract(fixScrap)),
								unitUseQty, RoundingMode.FLOOR);
					}

					// The demand only shrinks, and later children are sized with the already
					// reduced value.
					int cmp = netDemand.compareTo(subQty);
					if (cmp > 0) {
						netDemand = subQty;
					}
					// 是否存在冲突路径（同一次递归中，相同的物料形成了环路）（存在多key，一个是供应，一个一个是转中间库存，暂时先用字符物料，后期优化）
					if (!this.isConflict) {
						// A child material already consumed on this path marks the path as
						// conflicting.
						this.isConflict = this.consumes.contains(String.valueOf(subId));
					}
					this.consumes.add(String.valueOf(subId));
				}

			}
			// The result is the parent quantity that every flagged child can support.
			return netDemand;

		}

	}

	/**
	 * 供应是否存在关键件，递归插入树中，供应的需求自带关键件信息，直接过滤
	 * @param ctx
	 * @param tmpBomChildren
	 */
	@SuppressWarnings("unused")
	public void targetKeyPart(KDCloudCPSEnv ctx,BigDecimal targetQty, List<RequireRowData> tmpBomChildren,RequireRowData parentRow ) {
		// Each child's flag, and the parent's, is written both into the requirement row and into
		// the BOM table row it came from.
		BOMStructDataTable bomTbl = ctx.bomDatas();
		// 记录下级是否有存在关键件
		boolean flag = false;
		Integer parentBomIdx = MRPUtil.convert(parentRow.getValue(DefaultField.RequireField.__BOM_IDX__.getName()), -1);
		for (RequireRowData childRow : tmpBomChildren) {
			// 子 bom 已经存在
			if (childRow.getValue(DefaultField.RequireField.__EXIST_KEYPART__.getName()) != null) {
				// Children already flagged are not searched again; their flag still counts toward
				// the parent's.
				if (!flag) {
					flag = MRPUtil.convert(childRow.getValue(DefaultField.RequireField.__EXIST_KEYPART__.getName()),false);
				}
			continue;
			}
			
			// Searches the child's BOM tree for a key part.
			boolean exist = findKeyPart(ctx,bomTbl,childRow);
			if (!flag) {
				flag = exist;
			}
			Integer childBomIdx = MRPUtil.convert(childRow.getValue(DefaultField.RequireField.__BOM_IDX__.getName()), -1);
			childRow.update(DefaultField.BOMField.__EXIST_KEYPART__.getName(), exist);
			if (childBomIdx != -1) {
				bomTbl.updateValue(DefaultField.BOMField.__EXIST_KEYPART__.getName(), childBomIdx, exist);
				// A child carrying the parent's own BOM index has its result kept in
				// existKeyPartMap for later child building.
				if(parentBomIdx.equals(childBomIdx)){
					existKeyPartMap.put(childBomIdx,flag);	
				}
			}
		}
		// An already flagged parent keeps its flag.
		if(parentRow.getValue(DefaultField.RequireField.__EXIST_KEYPART__.getName()) == null){
			parentRow.update(DefaultField.BOMField.__EXIST_KEYPART__.getName(), flag);
			if (parentBomIdx != -1) {
				bomTbl.updateValue(DefaultField.BOMField.__EXIST_KEYPART__.getName(), parentBomIdx, flag);
			}
		}
	}
	
	
	// 递归查找BOM下阶是否存在关键件
	private boolean findKeyPart(KDCloudCPSEnv ctx,BOMStructDataTable bomTbl,RequireRowData reqData){
		// The row's own quantity is used to look up and date the BOM.
		BigDecimal netDemand = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.QTY.getName()),
				BigDecimal.ZERO);
		// A purchased part has no BOM to search, so its own key-part flag is the answer.
		if(MaterialAttribute.PURCHASEDPART.getValue()==MRPUtil.convert(reqData.get(DefaultField.RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue()))
			return MRPUtil.convert(reqData.getValue(DefaultField.RequireField.__IS_KEYPART__.getName()), false);
		
		// Without a BOM the row's own key-part flag is the answer.
		int bomIdx = dateUtil.findBOM(reqData, netDemand);		
		// 没有BOM子件，直接返回是否是关键件
		if (bomIdx < 0) {
			return MRPUtil.convert(reqData.getValue(DefaultField.RequireField.__IS_KEYPART__.getName()),
					false);
		}
		
		// The BOM id identifies the children to search.
		String bomFID = String.valueOf((Object) bomTbl.getValue(DefaultField.BOMField.BOMID.getName(), bomIdx));
		
		// Children are looked up through the shared cache.
		List<Integer> bomIdxs = DataMatchUtils.findBOMChildren(ctx, this.bomChildrenCache, bomFID);
		if (!bomIdxs.isEmpty()) {
			List<RequireRowData> bomEntrys = new ArrayList<>(5);
			dateUtil.calcDate(reqData, netDemand);
			HashMap<Integer, Integer> parentBalancePeriod = new HashMap<>(16);
			HashMap<Integer, BigDecimal> parentQuota = new HashMap<>(16);
			HashMap<Integer, BigDecimal> rQtyMap = new HashMap<>(16);
			boolean flag = false;
			// Each child row is built and searched depth first, and the list is cleared again
			// before the next.
			for (int j = 0; j < bomIdxs.size(); j++) {
				this.bomChildrenCycleCount++;
				createChildrenStruct(dateUtil, bomEntrys, ctx, reqData, rQtyMap, parentQuota, parentBalancePeriod,
						 new HashMap<>(), bomIdxs, bomIdxs.get(j).intValue(), bomFID, j,false,existKeyPartMap);
				if (!bomEntrys.isEmpty()) {
					/**
					 * 判断当前需求物料是否存在关键件
					 */
					 RequireRowData next =  bomEntrys.get(0);		
					 boolean exist = findKeyPart(ctx,bomTbl,next);
					 if (!flag) {
						flag = exist;
					}
					// The entry sharing the BOM index records into existKeyPartMap; other entries
					// write the found flag into the BOM table.
					if (bomIdx == bomIdxs.get(j)) {
						existKeyPartMap.put(bomIdx, flag);
					} else {
						bomTbl.updateValue(DefaultField.BOMField.__EXIST_KEYPART__.getName(), bomIdxs.get(j), exist);
					}
				
				}
				bomEntrys.clear();
			}

			// A key part itself counts as having one, regardless of its children.
			if (MRPUtil.convert(reqData.getValue(DefaultField.RequireField.__IS_KEYPART__.getName()),
					false)) {
				flag = true;
			}
			reqData.update(DefaultField.BOMField.__EXIST_KEYPART__.getName(), flag);
			bomTbl.updateValue(DefaultField.BOMField.__EXIST_KEYPART__.getName(), bomIdx, flag);
		
		} 
		// Returns the flag stored on the row; with no children found nothing was written and a
		// missing flag reads as false.
		return MRPUtil.convert(reqData.getValue(DefaultField.RequireField.__EXIST_KEYPART__.getName()), false);
		
	}
	
	
	

	/**
	 * 计算并返回目标分录列表的目标计算量
	 * 
	 * @param ctx
	 * @param netDemand 本次计算的净需求
	 * @param tmpBomChildren 本次计算的子件列表
	 * @param min 本次计算的最小消耗量的净需求
	 * @return 到自己的目标需求净需求，即能够产生的最大完成量
	 */
	private BigDecimal calcTargetQty(KDCloudCPSEnv ctx, BigDecimal netDemand, List<RequireRowData> tmpBomChildren,
			BigDecimal min,RequireRowData topRow) {
		/**
		 * 关键件不同的计算方式
		 */
		if (ctx.isKeyPart()) {
			// Key-part mode uses a variant that treats children without key parts as leaves.
			return calcTargetQty4KeyPart(ctx, netDemand, tmpBomChildren, min,topRow);
		}
		RequirementDataTable requireTbl =  ctx.requireDatas();
		SupplymentDataTable supplyTbl = ctx.supplyDatas();
		boolean isNoSupply = this.supplyRowIdx.intValue() < 0;
		// The conflict flag is reset before the children are scanned.
		this.isConflict = false;
		String json= MRPCacheManager.getInst().getData(ctx,MRPRuntimeConsts.getSelectBillSizeKey(ctx.getMRPContextId())); 
		boolean isSelectBillPlan = json!=null && Integer.parseInt(json)>0;
		boolean orderInTransit= (Boolean)ctx.getCfgValue(EnvCfgItem.CPS_SINGLE_LEVEL_GLOBAL_CALC_ORDERS_IN_TRANSIT);
		// 分别每个分录计算，并循环向下递归
		for (int i = 0; i < tmpBomChildren.size(); i++) {
			ctx.testEnvStatus();
			this.mainCycleCount++;
			RequireRowData reqData = tmpBomChildren.get(i);

			//   分摊系数为0，则直接计算下一个
			BigDecimal unitUseQty = (BigDecimal) reqData.getValue(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName());
			// A child with zero per-unit use adds no constraint.
			if (BigDecimal.ZERO.compareTo(unitUseQty) == 0) {
				continue;
			}
			BigDecimal requireQty = BigDecimal.ZERO;
			BigDecimal fixScrap = BigDecimal.ZERO;
			// 是否考虑损耗率
			if (ctx.isScrapRation()) {
				fixScrap = MRPUtil
						.convert(reqData.getBigDecimal(DefaultField.RequireField.__CHILDFIXSCRAP__.getName()),
								BigDecimal.ZERO);
			}
			// Checked after scrap is read; a child whose exception number contains this code adds
			// no constraint.
			if((MRPUtil.convert(reqData.getString(DefaultField.RequireField.EXCEPTIONNUMBER.getName()), "")).contains("87")){
				continue;
			}

			// 求发生量，统计变化量
			String qtyType = reqData.getValue(DefaultField.RequireField.__CHILDAMTTYPE__.getName()) == null ? ""
					: (String) reqData.getValue(DefaultField.RequireField.__CHILDAMTTYPE__.getName());
			Object unit = reqData.getValue(DefaultField.RequireField.BASEUNIT.getName());
			// A missing amount type takes the fixed-quantity branch, independent of demand; other
			// types scale the unit quantity by demand and add fixed scrap.
			if ("".equals(qtyType)) {
				requireQty = unitUseQty.add(fixScrap);
			} else {
				requireQty = MRPUtil.multiply2(ctx, unit, netDemand, unitUseQty).add(fixScrap);
			}

			// 计算子需求剩余的量
			if (reqData.getValue(DefaultField.RequireField.__SUPPLY_IDX__.getName()) != null) {
				CPSSupplyStatNode node = this.allUsedSupplys
						.get(reqData.getInteger(DefaultField.RequireField.__SUPPLY_IDX__.getName()));
				BigDecimal recQty = node.getMaxQty();
				recQty = recQty.subtract(node.getConsumeQty4DepSupply());
				node.doSnap(this.changedNodes);
				node.doSnap(this.subChangedNodes);
				// 标注还剩余多少
				if (requireQty.compareTo(recQty) <= 0) {
					node.setConsumeQty4DepSupply(this.topReqIdx, this.llc + 1, requireQty, reqData, this.path);
					requireQty = BigDecimal.ZERO;
					continue;
				} else {
					requireQty = requireQty.subtract(recQty);
					node.setConsumeQty4DepSupply(this.topReqIdx, this.llc + 1, recQty, reqData, this.path);
				}
			}
			if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
				logger.warn(
						String.format("mmc-cps-mrprunner, CPSRequireStatNode,requireQty:%s,reqData:%s", requireQty,
								reqData));
			}
			// The unmatched requirement is kept for calcReplace.
			BigDecimal originQty = requireQty;
			Object pId = this.reqData.getValue(DefaultField.RequireField.MATERIAL.getName());
			Object subId = reqData.getValue(DefaultField.RequireField.MATERIAL.getName());
			// The sorted supply list is cached per prefix, level, child index and material.
			String cacheKey = this.keyPrefix + this.llc + "-" + i + "-" + subId;
			List<Integer> supplys = this.supplyCache.get(cacheKey);
			if (supplys == null) {
				supplys = DataMatchUtils.findSupplysUtil(false, reqData, ctx);
				if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
					logger.warn(String.format("mmc-cps-mrprunner, findSupplys,requireQty:%s,supplys-size:%s,reqData:%s",
							requireQty, supplys.size(), reqData));
				}
				// Enable-order handling is applied before the optional priority sort.
				MRPUtil.isUseEnableOrder(ctx, supplyTbl, supplys, reqData);
				Object requiretype = reqData.getValue(DefaultField.RequireField.ENTRYREQUIRETYPE.getName());

				Boolean isFastEnable = (Boolean) ctx.getCfgValue(EnvCfgItem.ENABLE_FAST_SUPLLY_SEARCH_MODE);
				if (!isFastEnable) {
					// 这里传入需要的需求分录组织
					supplys = supplyTbl.sortByPriority(reqData.getString(DefaultField.RequireField.SUPPLYORGUNIT.getName()),
							supplys, requiretype == null ? null : String.valueOf(requiretype));
					supplys.sort(new DataMatchUtils.SupplySortComparator(ctx));
				}
				// Reserve sorting is applied whether or not fast search is enabled.
				supplys = ctx.supplyDatas().sortSupplyByReserve(ctx, supplys, reqData);
				this.supplyCache.put(cacheKey, supplys);
				if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
					logger.warn(String.format("mmc-cps-mrprunner, findSupplys,requireQty:%s,supplys-size:%s,reqData:%s",
							requireQty, supplys.size(), reqData));
				}
			}

			ctx.createLogRecorder().updateSubStepLog(subLogLevel, "entrydetailmsg_tag",
					String.format(ResManager.loadKDString("",
							"CPSRequireStatNode_0", "mmc-mrp-mservice-calcnode"),llc,
							requireTbl.getValue(DefaultField.RequireField.MATERIAL.getName(), this.topReqIdx),
							pId, subId, netDemand,
							requireTbl.getValue(DefaultField.RequireField.BILLNUMBER.getName(), this.topReqIdx),
							requireTbl.getValue(DefaultField.RequireField.BILLENTRYSEQ.getName(), this.topReqIdx),
							requireTbl.getValue(DefaultField.RequireField.BILL_ENTITY.getName(), this.topReqIdx),
							this.reqData.getValue(DefaultField.RequireField.BILLNUMBER.getName()),
							this.reqData.getValue(DefaultField.RequireField.BILLENTRYSEQ.getName()),
							this.reqData.getValue(DefaultField.RequireField.BILL_ENTITY.getName()),
							reqData.getValue(DefaultField.RequireField.BILLNUMBER.getName()),
							reqData.getValue(DefaultField.RequireField.BILLENTRYSEQ.getName()),
							reqData.getValue(DefaultField.RequireField.BILL_ENTITY.getName())));
			ctx.createLogRecorder().saveStepLog(false);
			// Supplies are scanned in sorted order and the loop stops once the child is covered.
			for (Integer secSupplyRowIdx : supplys) {
				ctx.testEnvStatus();
				BigDecimal subSupplyQty = MRPUtil.convert(
						supplyTbl.getValue(DefaultField.SupplyField.QTY.getName(), secSupplyRowIdx.intValue()),
						BigDecimal.ZERO);
				Boolean isOnWork = MRPUtil.convert(
						supplyTbl.getValue(DefaultField.SupplyField.ISONWORK.getName(), secSupplyRowIdx.intValue()),
						false);
				// Switches the in-transit handling off under the same type and setting conditions
				// as the key-part variant.
				if(isOnWork&&"".equals(ctx.getCPSType())&&(isSelectBillPlan||orderInTransit))
					isOnWork = false;

				// 添加时间日期，用于总订单计算
				this.cpsDate = Math.max(this.cpsDate,
						MRPUtil.convert(
								supplyTbl.getValue(DefaultField.SupplyField.DATE.getName(), secSupplyRowIdx.intValue()),
								Long.valueOf(0L)));

				String supplyId = MRPUtil
						.convert(supplyTbl.getValue(DefaultField.SupplyField.BILLENTRYID.getName(), secSupplyRowIdx.intValue()), "");
				String requireId = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.BILLENTRYID.getName()), "");
				Boolean isVirtual= MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.__VIRTUAL_SUPPLY__.getName(), secSupplyRowIdx.intValue()), false);
				// 虚拟就只能关联同一行，其余不行
				if(isVirtual && !supplyId.equals(requireId)){
					continue;
				}
				if (isOnWork) {
					// 如果是同一个供应不允许再次填入（但BOM上同一个物料出现两次需要有重复应用能力）
					// 在途供应处理
					if (onWorkSupplys.contains(supplyId)
							|| onWorkSupplys.contains(supplyId + "" + requireId)) {
						// A supply already claimed on the path by this entry or pair is skipped.
						continue;
					}
					onWorkSupplys.add(supplyId + "" + requireId);
					String key = this.keyPrefix + String.valueOf(subId);
					// A cached in-transit child for this material is reused.
					CPSRequireStatNode onWorkStats = this.statsCache4MFT.get(key);
					
					if (onWorkStats == null) {
						String keyPrefix = this.keyPrefix + this.llc + "-" + i;
						onWorkStats = new CPSRequireStatNode(keyPrefix, this.topReqIdx, reqData,
								this.getNearestParentIdx(reqData), secSupplyRowIdx, this.llc + 1,this.subLogLevel);
						onWorkStats.initialize(this.statsCache4MFT, this.statsCache4BOM, this.supplyCache,
								this.allUsedSupplys, this.bomCache, this.bomChildrenCache, this.keyBuffer,this.existKeyPartMap);
						this.statsCache4MFT.put(key, onWorkStats);

						// 业务下赋值
						onWorkStats.bomCache = this.bomCache;
						onWorkStats.bomChildrenCache = this.bomChildrenCache;
						onWorkStats.allUsedSupplys = this.allUsedSupplys;
						onWorkStats.keyBuffer = this.keyBuffer;
						onWorkStats.dateUtil = this.dateUtil;
					}
					// Per-call fields are reset because the node is shared across calls.
					onWorkStats.reqData = reqData;
					onWorkStats.parentReqIdx = this.getNearestParentIdx(reqData);
					onWorkStats.consumes.clear();
					onWorkStats.isConflict = false;
					onWorkStats.consumes.addAll(consumes);
					onWorkStats.llc = this.llc + 1;
					onWorkStats.mainCycleCount = 0;
					onWorkStats.mftChildrenCycleCount = 0;
					onWorkStats.path = this.path;
					onWorkStats.onWorkSupplys = onWorkSupplys;
					// 换了在途供应时，子件按新供应的对应关系重新取
					if (!secSupplyRowIdx.equals(onWorkStats.supplyRowIdx)) {
						onWorkStats.mftChildren = null;
					}
					onWorkStats.supplyRowIdx = secSupplyRowIdx;
					onWorkStats.topReqIdx = this.topReqIdx;
					// Gives the supply a node whose maximum is its quantity if none exists yet.
					CPSSupplyStatNode node = initOnWorkStatNode(ctx, reqData, secSupplyRowIdx, subSupplyQty,
							onWorkStats, requireQty);

					this.changedStats.add(onWorkStats);
					this.subChangedStats.add(onWorkStats);

					// 假定按逻辑不存在在途供应存在子供应的情况
					List<RequireRowData> children = new ArrayList<>(16);
					// The linked children bound how much the supply can spread directly.
					BigDecimal onWorkQty = calcQtyByChildrenReceive(ctx, children, requireQty, secSupplyRowIdx);

					// 此处是分摊，增加时需要用到，因此统一加
					if (onWorkQty.compareTo(BigDecimal.ZERO) > 0) {
						node.doSnap(this.changedNodes);
						node.doSnap(this.subChangedNodes);
						// The spread is capped at what the child still needs and pushed to the
						// linked supplies.
						if (onWorkQty.compareTo(requireQty) >= 0) {
							node.setConsumeQty4Dep(this.topReqIdx, this.llc + 1, requireQty, this.path, reqData);
							onWorkStats.addCompleteDatas(ctx, requireQty);
							requireQty = BigDecimal.ZERO;
						} else {
							node.setConsumeQty4Dep(this.topReqIdx, this.llc + 1, onWorkQty, this.path, reqData);
							onWorkStats.addCompleteDatas(ctx, onWorkQty);
							requireQty = requireQty.subtract(onWorkQty);
						}
						if (!(boolean) MRPUtil.convert(supplyTbl
								.getValue(DefaultField.SupplyField.ISSTORAGEDATA.getName(), secSupplyRowIdx.intValue()), false)) {
							this.isWayFullSet = true;
						}
					}

					// Remaining need descends through the in-transit order, bounded by its
					// capacity.
					if (requireQty.compareTo(BigDecimal.ZERO) > 0) {
						// 在途用完，需求还有，则需要往下递归
						BigDecimal subUnCompleteQty = node.getMaxQty();
						subUnCompleteQty = subUnCompleteQty.subtract(node.getConsumeQty4DepSupply())
								.subtract(node.getConsumeQty4Dep());

						if (subUnCompleteQty.compareTo(BigDecimal.ZERO) > 0) {
							node.doSnap(this.changedNodes);
							node.doSnap(this.subChangedNodes);
							// 勾选关键件，经过下阶重新计算
							if (ctx.isKeyPart()) {
								this.targetKeyPart(ctx, netDemand, children, reqData);
							}
							// Yield conversion before the descent, reversed afterwards, for
							// production orders only.
							if (ctx.isYield()) {
								BigDecimal yield = MRPUtil
										.convert(supplyTbl.getValue(DefaultField.SupplyField.YIELD.getName(), secSupplyRowIdx.intValue()), BigDecimal.ONE);
								if (CPSUtil.isPomOrder(reqData, supplyTbl.fetchRow(secSupplyRowIdx))) {
									/**
									 * 成品良率
									 */
									requireQty = MRPUtil.calcYield(yield,
											supplyTbl.getValue(DefaultField.SupplyField.BASEUNIT.getName(), secSupplyRowIdx),
											requireQty, ctx, false);
									subUnCompleteQty = MRPUtil.calcYield(yield,
											supplyTbl.getValue(DefaultField.SupplyField.BASEUNIT.getName(), secSupplyRowIdx),
											subUnCompleteQty, ctx, false);
								}
							}
							// Descends with the smaller of need and capacity, passing the order's
							// node as current supply.
							subUnCompleteQty = onWorkStats.calcMaxCompleteQty(ctx, CPSUtil.min(requireQty, subUnCompleteQty),
									children, node, BigDecimal.ZERO, requireTbl.fetchRow(this.getNearestParentIdx(reqData)));
							// The child's consumption set, conflict flag and counters flow back
							// into this node.
							this.consumes.addAll(onWorkStats.consumes);
							if (!this.isConflict) {
								this.isConflict = onWorkStats.isConflict;
							}
							this.mainCycleCount += onWorkStats.mainCycleCount;
							this.mftChildrenCycleCount += onWorkStats.mftChildrenCycleCount;
							// The descended quantity is booked on the order before clamping.
							node.setConsumeQty4DepSupply(this.topReqIdx, this.llc + 1, subUnCompleteQty, reqData,
									this.path);
							if (subUnCompleteQty.compareTo(requireQty) > 0) {
								subUnCompleteQty = requireQty;
								requireQty = BigDecimal.ZERO;
							} else {
								requireQty = requireQty.subtract(subUnCompleteQty);
							}
							if (subUnCompleteQty.compareTo(BigDecimal.ZERO) > 0 && !(boolean) MRPUtil.convert(
									supplyTbl.getValue(DefaultField.SupplyField.ISSTORAGEDATA.getName(), secSupplyRowIdx.intValue()),
									false)) {
								this.isWayFullSet = true;
							}
							
							//此处需要使用回目标量
							if (ctx.isYield()) {
								BigDecimal yield = MRPUtil
										.convert(supplyTbl.getValue(DefaultField.SupplyField.YIELD.getName(), secSupplyRowIdx.intValue()), BigDecimal.ONE);
								if (CPSUtil.isPomOrder(reqData, supplyTbl.fetchRow(secSupplyRowIdx))) {
									/**
									 * 成品良率
									 */
									requireQty = MRPUtil.calcYield(yield,
											supplyTbl.getValue(DefaultField.SupplyField.BASEUNIT.getName(), secSupplyRowIdx),
											requireQty, ctx, true);
									subUnCompleteQty = MRPUtil.calcYield(yield,
											supplyTbl.getValue(DefaultField.SupplyField.BASEUNIT.getName(), secSupplyRowIdx),
											subUnCompleteQty, ctx, true);
								}
							}
						}
					}
				} else {
					// 库存或非在途供应处理
					CPSSupplyStatNode node = initStatNode(ctx, secSupplyRowIdx, subSupplyQty);
					subSupplyQty = subSupplyQty.subtract(node.getConsumeQty4BOM());
					subSupplyQty = subSupplyQty.subtract(node.getConsumeQty4DepSupply());
					node.doSnap(this.changedNodes);
					node.doSnap(this.subChangedNodes);
					if (subSupplyQty.compareTo(BigDecimal.ZERO) > 0 && !(boolean) MRPUtil.convert(
							supplyTbl.getValue(DefaultField.SupplyField.ISSTORAGEDATA.getName(), secSupplyRowIdx.intValue()),
							false)) {
						this.isWayFullSet = true;
					}
					// Consumption type depends on whether this node has its own supply: BOM
					// consumption without, dependent-supply with.
					if (requireQty.compareTo(subSupplyQty) > 0) {
						requireQty = requireQty.subtract(subSupplyQty);
						if (isNoSupply) {
						node.setConsumeQty4BOM(this.topReqIdx, this.llc + 1, subSupplyQty, this.path,
									reqData);
						} else {
							node.setConsumeQty4DepSupply(this.topReqIdx, this.llc + 1, subSupplyQty, reqData, this.path);
						}

					} else {
						if (isNoSupply) {
						node.setConsumeQty4BOM(this.topReqIdx, this.llc + 1, requireQty, this.path,
									reqData);
						} else {
							node.setConsumeQty4DepSupply(this.topReqIdx, this.llc + 1, requireQty, reqData, this.path);

						}

						requireQty = BigDecimal.ZERO;
					}

				}
				// Covered children stop the supply scan.
				if (requireQty.compareTo(BigDecimal.ZERO) == 0) {
					break;
				}

			}

			// 如果计算完还有，需要继续向下扩散
			if (requireQty.compareTo(BigDecimal.ZERO) > 0) {
				String key = this.keyPrefix + String.valueOf(subId);
				CPSRequireStatNode bomStats = this.statsCache4BOM.get(key);
				if (bomStats == null) {
					String keyPrefix = this.keyPrefix + this.llc + "-" + i;
					bomStats = new CPSRequireStatNode(keyPrefix, this.topReqIdx, reqData,
							this.getNearestParentIdx(reqData), -1, this.llc + 1,this.subLogLevel);
					bomStats.initialize(this.statsCache4MFT, this.statsCache4BOM, this.supplyCache, this.allUsedSupplys,
							this.bomCache, this.bomChildrenCache, this.keyBuffer,this.existKeyPartMap);
					this.statsCache4BOM.put(key, bomStats);
					// A newly created BOM child takes the child requirement's date as its CPS
					// date.
					bomStats.dateUtil = this.dateUtil;
					// 供应时间时，为父件时间，因为父件可能为还没生成BOM的供应
					bomStats.cpsDate = MRPUtil.convert(
							reqData.getValue(DefaultField.RequireField.DATE.getName()), Long.valueOf(0L));
				}
				// 仅重新赋值此部分，由于在递归访问下，可能会出现非同步的情况
				bomStats.reqData = reqData;
				bomStats.parentReqIdx = this.parentReqIdx;
				bomStats.isConflict = false;
				bomStats.consumes.clear();
				bomStats.consumes.addAll(this.consumes);
				bomStats.llc = this.llc + 1;
				bomStats.mainCycleCount = 0;
				bomStats.bomChildrenCycleCount = 0;
				bomStats.path = this.path;
				bomStats.topReqIdx = this.topReqIdx;
				// 透传上一层节点的在途供应集，防止重复使用
				bomStats.onWorkSupplys = this.onWorkSupplys;
				// A new id per call keeps path segments of repeated calls apart.
				bomStats.uuid =ID.genStringId();
				// 取用下一层日期
				this.cpsDate = Math.max(bomStats.cpsDate, this.cpsDate);
				
				//bom计算前，根据不良/损耗率做调整
				if (ctx.isYield()) {
					Object myield = reqData.getValue(DefaultField.RequireField.YIELD.getName());
					BigDecimal yield = MRPUtil.toBigDecimal(myield);
					if (CPSUtil.isPomOrder(reqData,null)) {
						/**
						 * 成品良率
						 */
						requireQty = MRPUtil.calcYield(yield,reqData.getValue(DefaultField.RequireField.BASEUNIT.getName()),
								requireQty, ctx, false);
					}
				}
				// BOM expansion runs with a zero minimum and no supply, against the row at this
				// node's parent index.
				BigDecimal subCompleteQty = bomStats.calcUsageStats(ctx, requireQty, BigDecimal.ZERO,
						requireTbl.fetchRow(this.parentReqIdx),-1);
				if (subCompleteQty.compareTo(BigDecimal.ZERO) > 0) {
					this.isWayFullSet = true;
				}
				// Merges consumed materials, conflict and counters from the BOM child.
				this.consumes.addAll(bomStats.consumes);
				if (!this.isConflict) {
					this.isConflict = bomStats.isConflict;
				}
				this.mainCycleCount += bomStats.mainCycleCount;
				this.bomChildrenCycleCount += bomStats.bomChildrenCycleCount;
				this.changedStats.add(bomStats);
				this.subChangedStats.add(bomStats);
				// 吃掉了
				requireQty = requireQty.subtract(subCompleteQty);
				//bom计算后，供应数量需要按照不良/损耗率会减
				if (ctx.isYield()) {
					Object myield = reqData.getValue(DefaultField.RequireField.YIELD.getName());
					BigDecimal yield = MRPUtil.toBigDecimal(myield);
					if (CPSUtil.isPomOrder(reqData,null)) {
						/**
						 * 成品良率
						 */
						requireQty = MRPUtil.calcYield(yield,reqData.getValue(DefaultField.RequireField.BASEUNIT.getName()),
								requireQty, ctx, true);
					}
				}
			}
			// 替代策略
			requireQty = calcReplace(ctx, replaceMap, reqData, netDemand, requireQty, originQty);
			

			// 此次最小生产量
			BigDecimal subQty = BigDecimal.ZERO;
			// 计算此次加工量
			if ("".equals(qtyType)) {
				// A fixed-quantity child with open need forces the result to zero.
				if (requireQty.compareTo(BigDecimal.ZERO) > 0) {
					subQty = BigDecimal.ZERO;
				} else {
					subQty = netDemand;
				}

			} else {
				// Supportable parent quantity from the covered child quantity, rounded down.
				subQty = MRPUtil.divide(ctx, unit,
						MRPUtil.multiply2(ctx, unit, netDemand, unitUseQty)
								.subtract(requireQty.subtract(fixScrap)),
						unitUseQty, RoundingMode.FLOOR);
			}

			// The demand only decreases, and the reduction is logged when detail logging is on.
			int cmp = netDemand.compareTo(subQty);
			if (cmp > 0) {
				netDemand = subQty;
				if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
					logger.warn(String.format(
							"mmc-cps-mrprunner, setTargetQty,requireQty:%s,supplys-size:%s,subQty:%s,reqData:%s",
							requireQty, supplys.size(), subQty, reqData));
				}
			}
			// 是否存在冲突路径（同一次递归中，相同的物料形成了环路）（存在多key，一个是供应，一个一个是转中间库存，暂时先用字符物料，后期优化）
			if (!this.isConflict) {
				// A repeated child material on this path marks a conflict.
				this.isConflict = this.consumes.contains(String.valueOf(subId));
			}
			this.consumes.add(String.valueOf(subId));
		}
		// The returned demand is what all children together can support.
		return netDemand;

	}

	/**
	 * 计算替代后的剩余需求量
	 * 
	 * @param env
	 * @param replaceMap
	 * @param reqData
	 * @param requireQty
	 * @param originQty
	 * @return
	 */
	private BigDecimal calcReplace(KDCloudCPSEnv env, Map<String, ReplaceStruct> replaceMap, RequireRowData reqData,
			BigDecimal targetQty, BigDecimal requireQty, BigDecimal originQty) {
		// With replacement off the open requirement is returned unchanged.
		if (!env.isReplace()) {
			return requireQty;
		}
		// Replacement plans are looked up by the row's plan id in the map built with the children.
		String replacePlanId = String.valueOf((Object) reqData.getValue(DefaultField.RequireField.REPLACEPLAN.getName()));
		ReplaceStruct struct = replaceMap.get(replacePlanId);
		// 仅对BOM展开生成的子件（行号为-1）计算替代
		if (struct != null && reqData.getRowIdx() == -1) {
			// Only rows created by BOM expansion carry a row index of -1, so only they are
			// replaced.
			requireQty = calcReplace4BOM(env, requireQty, originQty, struct);

		}
		return requireQty;
	}

	private BigDecimal calcReplace4BOM(KDCloudCPSEnv env, BigDecimal requireQty, BigDecimal originQty,
			ReplaceStruct struct) {
		String replaceStra = struct.getReplaceStra();
		ReplaceMaterialStruct mainReplaceM = struct.getMainReplaceM();
		BigDecimal mainQty = originQty;
		// The first call stores the original requirement as the main quantity; later calls undo
		// the sub-list changes and recompute the main material alone.
		if (mainReplaceM.getRequireRowData().getValue(DefaultField.RequireField.__REPLACE_QTY__.getName()) == null) {
			mainReplaceM.getRequireRowData().update(DefaultField.RequireField.__REPLACE_QTY__.getName(), originQty);
		} else {
			mainQty = (BigDecimal) mainReplaceM.getRequireRowData()
					.getValue(DefaultField.RequireField.__REPLACE_QTY__.getName());
			// 由于BOM的计算是连续的，因此此处是在链下追加的，需要把前面的计算全部干掉，重新计算
			this.subChangedNodes.forEach(node -> node.doRollback());
			// Undoing the previous passes lets the main material be recalculated from a clean
			// state.
			this.subChangedNodes.clear();

			this.subChangedStats.forEach(stats -> stats.doRollback());
			this.subChangedStats.clear();

			List<RequireRowData> bomEntrys = new ArrayList<>(1);
			bomEntrys.add(mainReplaceM.getRequireRowData());
			// The unit quantity is forced to one so the main row's coverage is measured in its own
			// quantity, and restored afterwards.
			BigDecimal rate = MRPUtil.convert(mainReplaceM.getRequireRowData()
					.get(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName()), BigDecimal.ONE);
			mainReplaceM.getRequireRowData().update(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName(),
					BigDecimal.ONE);
			// 计算此节点下的BOM时，需要强制关闭替代勾选，防止重复进入替代
			env.forceChangeReplace(Boolean.FALSE);

			// 使用主物料的总需求计算节点下子件用量
			requireQty = calcTargetQty(env, mainQty, bomEntrys, BigDecimal.ZERO, mainReplaceM.getRequireRowData());
			// The shortfall of the main material is what is left to replace; main quantity 10
			// supported to 7 leaves 3.
			requireQty = mainQty.subtract(requireQty);
			env.forceChangeReplace(Boolean.TRUE);
			mainReplaceM.getRequireRowData().update(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName(), rate);

		}
		// 1001按批替代，1003整单优先，其余按混合处理

		if ("1001".equals(replaceStra)) {
			// A remaining shortfall is covered from replacement materials; otherwise the main
			// material may still be consumed together with its own group.
			if (requireQty.compareTo(BigDecimal.ZERO) > 0) {
				List<ReplaceMaterialStruct> replaceMs = struct.getReplaceMs();
				requireQty = getBatchReplaceQty(env, originQty, mainReplaceM, replaceMs, struct.getReplaceMethod(),
						mainQty);
			} else {
				// 做主消耗
				if (!mainReplaceM.getRepMaterials().isEmpty()) {
					// The main group covers what it can, and the difference from the original
					// requirement is returned.
					requireQty = this.getMainReplaceQty(env, originQty, mainReplaceM);
				} else {
					requireQty = BigDecimal.ZERO;
				}

			}

		} else if ("1003".equals(replaceStra)) {
			// A remaining shortfall goes through getMixQty, which first tries a single replacement
			// covering everything.
			if (requireQty.compareTo(BigDecimal.ZERO) > 0) {
				requireQty = this.getMixQty(env, originQty, struct, mainReplaceM, mainQty);

			} else {
				if (!mainReplaceM.getRepMaterials().isEmpty()) {
					requireQty = this.getMainReplaceQty(env, originQty, mainReplaceM);
				} else {
					requireQty = BigDecimal.ZERO;
				}
			}

		} else {
			// Other strategies mix the main material and each replacement in order.
			if (requireQty.compareTo(BigDecimal.ZERO) > 0) {
				requireQty = this.getMixQty(env, originQty, struct, mainReplaceM, mainQty);
			} else {
				if (!mainReplaceM.getRepMaterials().isEmpty()) {
					requireQty = this.getMainReplaceQty(env, originQty, mainReplaceM);
				} else {
					requireQty = BigDecimal.ZERO;
				}
			}

		}

		// Clearing without rollback keeps this result, so later replacement passes cannot undo it.
		this.subChangedNodes.clear();
		this.subChangedStats.clear();
		return requireQty;
	}

	/**
	 * 获得主替代打消的量
	 * 
	 * @param env
	 * @param originQty
	 * @param mainReplaceM
	 * @return
	 */
	private BigDecimal getMainReplaceQty(KDCloudCPSEnv env, BigDecimal originQty, ReplaceMaterialStruct mainReplaceM) {
		// The unit quantity is forced to one while the group is calculated, then restored.
		BigDecimal rate = MRPUtil
				.convert(mainReplaceM.getRequireRowData().get(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName()),
				BigDecimal.ONE);
		mainReplaceM.getRequireRowData().update(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName(),
				BigDecimal.ONE);
		List<RequireRowData> bomEntrys = new ArrayList<>();
		bomEntrys.add(mainReplaceM.getRequireRowData());
		bomEntrys.addAll(mainReplaceM.getRepMaterials().values());
		// The group is run twice, once as trial and once for real, to find the quantity it can
		// cover.
		BigDecimal requireQty = calcMaxReplaceQty(env, originQty, mainReplaceM, bomEntrys);
		mainReplaceM.getRequireRowData().update(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName(),
				rate);
		// The open requirement is the original minus what the group covered.
		return originQty.subtract(requireQty);
	}

	/**
	 * 混合（按策略）
	 * 
	 * @param env
	 * @param originQty
	 * @param struct
	 * @param mainReplaceM
	 * @param mainQty
	 * @return
	 */
	private BigDecimal getMixQty(KDCloudCPSEnv env, BigDecimal originQty, ReplaceStruct struct,
			ReplaceMaterialStruct mainReplaceM, BigDecimal mainQty) {
		// 还原计算操作
		List<RequireRowData> bomEntrys = new ArrayList<>();

		// Earlier trial passes are undone before searching.
		this.subChangedNodes.forEach(node -> node.doRollback());
		this.subChangedNodes.clear();

		this.subChangedStats.forEach(stats -> stats.doRollback());
		this.subChangedStats.clear();
		// Whole-order priority first looks for a single replacement that covers the full main
		// quantity.
		String replaceStra = struct.getReplaceStra();
		// 整单优先，如果存在某一个替代料能独自满足，就优先全换此替代料
		if ("1003".equals(replaceStra)) {
			// 此处查找哪个从替代能独自满足
			ReplaceMaterialStruct rp = null;
			// Each replacement is tried alone with replacement switched off, and rolled back if it
			// falls short.
			for (ReplaceMaterialStruct rpStruct : struct.getReplaceMs()) {
				bomEntrys.clear();
				bomEntrys.add(rpStruct.getRequireRowData());
				// 计算此节点下的BOM时，需要强制关闭替代勾选，防止重复进入替代
				env.forceChangeReplace(Boolean.FALSE);
				BigDecimal calcTargetQty = this.calcTargetQty(env, mainQty, bomEntrys, BigDecimal.ZERO,
						mainReplaceM.getRequireRowData());
				env.forceChangeReplace(Boolean.TRUE);
				// 此处存在能过满足的从替代件
				if (calcTargetQty.compareTo(mainQty) >= 0) {
					// A custom parameter keyed by the main row's bill, entry, plan, material and
					// level records the chosen replacement's priority.
					String key = String.format("", mainReplaceM.getRequireRowData().getString(DefaultField.RequireField.BILLID.getName()),
							mainReplaceM.getRequireRowData().getString(DefaultField.RequireField.BILLENTRYID.getName()),
							mainReplaceM.getRequireRowData().getString(DefaultField.RequireField.REPLACEPLAN.getName()),
							mainReplaceM.getMaterial(), this.llc);
					// 放入全替代标记
					env.putCustomParams(key, rpStruct.getPriority().toString());
					// 这里确定下从替代件
					rp = rpStruct;
					break;
				}

				this.subChangedNodes.forEach(node -> node.doRollback());
				this.subChangedNodes.clear();

				this.subChangedStats.forEach(stats -> stats.doRollback());
				this.subChangedStats.clear();
			}

			// The chosen replacement is run with its own group as a trial, rolled back, then run
			// again with the trial result to book consumption for real.
			if (rp != null) {
				this.subChangedNodes.forEach(node -> node.doRollback());
				this.subChangedNodes.clear();

				this.subChangedStats.forEach(stats -> stats.doRollback());
				this.subChangedStats.clear();
				// 模拟计算
				bomEntrys.clear();
				bomEntrys.add(rp.getRequireRowData());
				bomEntrys.addAll(rp.getRepMaterials().values());
				env.forceChangeReplace(Boolean.FALSE);
				BigDecimal calcTargetQty = this.calcTargetQty(env, mainQty, bomEntrys, BigDecimal.ZERO,
						mainReplaceM.getRequireRowData());
				env.forceChangeReplace(Boolean.TRUE);

				this.subChangedNodes.forEach(node -> node.doRollback());
				this.subChangedNodes.clear();

				this.subChangedStats.forEach(stats -> stats.doRollback());
				this.subChangedStats.clear();
				// 得出已经用掉的，进行实数的投入
				// 最大投入
				env.forceChangeReplace(Boolean.FALSE);
				calcTargetQty = this.calcTargetQty(env, calcTargetQty, bomEntrys, BigDecimal.ZERO,
						mainReplaceM.getRequireRowData());
				env.forceChangeReplace(Boolean.TRUE);
				// The open requirement is the original minus what the chosen replacement covered.
				return originQty.subtract(calcTargetQty);
			}

		}
		// 否则就进行混用
		this.subChangedNodes.forEach(node -> node.doRollback());
		this.subChangedNodes.clear();

		this.subChangedStats.forEach(stats -> stats.doRollback());
		this.subChangedStats.clear();

		bomEntrys.clear();
		bomEntrys.add(mainReplaceM.getRequireRowData());
		BigDecimal rate = MRPUtil.convert(mainReplaceM.getRequireRowData()
				.get(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName()), BigDecimal.ONE);
		mainReplaceM.getRequireRowData().update(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName(),
				BigDecimal.ONE);
		// Starts from the original requirement and subtracts each source's booked coverage.
		BigDecimal netDemand = originQty;
		env.forceChangeReplace(Boolean.FALSE);
		// 得到主物料还剩余多少
		BigDecimal calcTargetQty = this.calcTargetQty(env, mainQty, bomEntrys, BigDecimal.ZERO,
				mainReplaceM.getRequireRowData());
		env.forceChangeReplace(Boolean.TRUE);

		// The main material's shortfall becomes the quantity the replacements must cover.
		mainQty = mainQty.subtract(calcTargetQty);
		bomEntrys.addAll(mainReplaceM.getRepMaterials().values());
		// The main group is booked for what the main material could support.
		BigDecimal calcMaxReplaceQty = this.calcMaxReplaceQty(env, calcTargetQty, mainReplaceM, bomEntrys);
		mainReplaceM.getRequireRowData().update(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName(),
				rate);
		netDemand = netDemand.subtract(calcMaxReplaceQty);
		// Clearing keeps the booked main consumption out of later rollbacks.
		this.subChangedNodes.clear();
		this.subChangedStats.clear();
		List<ReplaceMaterialStruct> replaceMs = struct.getReplaceMs();
		// Replacements are tried in list order, each covering part of the remaining shortfall.
		for (ReplaceMaterialStruct rpStruct : replaceMs) {
			bomEntrys.clear();
			bomEntrys.add(rpStruct.getRequireRowData());
			env.forceChangeReplace(Boolean.FALSE);
			calcTargetQty = this.calcTargetQty(env, mainQty, bomEntrys, BigDecimal.ZERO,
					mainReplaceM.getRequireRowData());
			env.forceChangeReplace(Boolean.TRUE);
			mainQty = mainQty.subtract(calcTargetQty);
			bomEntrys.addAll(rpStruct.getRepMaterials().values());
			env.forceChangeReplace(Boolean.FALSE);
			calcMaxReplaceQty = this.calcMaxReplaceQty(env, calcTargetQty, mainReplaceM, bomEntrys);
			env.forceChangeReplace(Boolean.TRUE);
			netDemand = netDemand.subtract(calcMaxReplaceQty);
			this.subChangedNodes.clear();
			this.subChangedStats.clear();
			// Once nothing is left to cover, the remaining replacements are not tried.
			if (mainQty.compareTo(BigDecimal.ZERO) == 0) {
				break;
			}

		}
		return netDemand;
	}

	/**
	 * 按批替代的打消量
	 * 
	 * @param env
	 * @param originQty
	 * @param mainReplaceM
	 * @param replaceMs
	 * @param replaceMethod
	 * @param mainQty
	 * @return
	 */
	private BigDecimal getBatchReplaceQty(KDCloudCPSEnv env, BigDecimal originQty,
			ReplaceMaterialStruct mainReplaceM, List<ReplaceMaterialStruct> replaceMs, String replaceMethod,
			BigDecimal mainQty) {
		// 此处先定位到满足的从替代件

		this.subChangedNodes.forEach(node -> node.doRollback());

		// Earlier trial passes are undone before searching for a full replacement.
		this.subChangedStats.forEach(stats -> stats.doRollback());

		List<RequireRowData> bomEntrys = new ArrayList<>(16);
		ReplaceMaterialStruct rp = null;
		// Each replacement is tried alone; the first that covers the main quantity is chosen.
		for (ReplaceMaterialStruct rpStruct : replaceMs) {
			bomEntrys.clear();
			bomEntrys.add(rpStruct.getRequireRowData());
			env.forceChangeReplace(Boolean.FALSE);
			BigDecimal calcTargetQty = this.calcTargetQty(env, mainQty, bomEntrys, BigDecimal.ZERO,
					mainReplaceM.getRequireRowData());
			env.forceChangeReplace(Boolean.TRUE);
			// 此处存在能过满足的从替代件
			if (calcTargetQty.compareTo(mainQty) >= 0) {
				String key = String.format("", mainReplaceM.getRequireRowData().getString(DefaultField.RequireField.BILLID.getName()),
						mainReplaceM.getRequireRowData().getString(DefaultField.RequireField.BILLENTRYID.getName()),
						mainReplaceM.getRequireRowData().getString(DefaultField.RequireField.REPLACEPLAN.getName()), mainReplaceM.getMaterial(),
						this.llc);
				// 放入全替代标记
				env.putCustomParams(key, rpStruct.getPriority().toString());
				// 这里确定下从替代件
				rp = rpStruct;
				break;
			}

			this.subChangedNodes.forEach(node -> node.doRollback());
			this.subChangedNodes.clear();

			this.subChangedStats.forEach(stats -> stats.doRollback());
			this.subChangedStats.clear();
		}

		// The chosen replacement is run with its group as a trial before booking.
		if (rp != null) {
			this.subChangedNodes.forEach(node -> node.doRollback());
			this.subChangedNodes.clear();

			this.subChangedStats.forEach(stats -> stats.doRollback());
			this.subChangedStats.clear();
			// 模拟计算
			bomEntrys.clear();
			bomEntrys.add(rp.getRequireRowData());
			bomEntrys.addAll(rp.getRepMaterials().values());
			env.forceChangeReplace(Boolean.FALSE);
			BigDecimal calcTargetQty = this.calcTargetQty(env, mainQty, bomEntrys, BigDecimal.ZERO,
					mainReplaceM.getRequireRowData());
			env.forceChangeReplace(Boolean.TRUE);
			// 需要做二次校验，防止存在关联替代
			if (calcTargetQty.compareTo(mainQty) < 0) {
				// If the group falls short, the trial is undone and the group rerun with the trial
				// result, returning the original minus that coverage.
				this.subChangedNodes.forEach(node -> node.doRollback());
				this.subChangedNodes.clear();

				this.subChangedStats.forEach(stats -> stats.doRollback());
				this.subChangedStats.clear();
				// 得出已经用掉的，进行实数的投入
				// 最大投入
				env.forceChangeReplace(Boolean.FALSE);
				calcTargetQty = this.calcTargetQty(env, calcTargetQty, bomEntrys, BigDecimal.ZERO,
						mainReplaceM.getRequireRowData());
				env.forceChangeReplace(Boolean.TRUE);
				return originQty.subtract(calcTargetQty);
			} else {
				// If the chosen group covers the main quantity the open requirement is zero.
				return BigDecimal.ZERO;
			}
		}

		// Depending on the replace method, either the main material with its group covers the
		// batch, or the first replacement with its group does.
		if ("".equals(replaceMethod)) {
			// 加入所有主替代物料
			bomEntrys.clear();
			bomEntrys.add(mainReplaceM.getRequireRowData());
			bomEntrys.addAll(mainReplaceM.getRepMaterials().values());
			// 最大投入
			BigDecimal calcTargetQty = this.calcMaxReplaceQty(env, originQty, mainReplaceM, bomEntrys);
			return originQty.subtract(calcTargetQty);

		}
		// 取第一个从替代计算最大替代量
		bomEntrys.clear();
		// The first replacement in the list is used.
		bomEntrys.add(replaceMs.get(0).getRequireRowData());
		bomEntrys.addAll(replaceMs.get(0).getRepMaterials().values());
		// 最大投入
		BigDecimal calcTargetQty = this.calcMaxReplaceQty(env, originQty, mainReplaceM, bomEntrys);
		return originQty.subtract(calcTargetQty);

	}

	/**
	 * 计算可全投入量 1、先清除消耗重算一次，获取实际消耗的量 2、清除消耗，然后用该量再算一次，获取最大投入量
	 * 
	 * @param env
	 * @param originQty
	 * @param mainReplaceM
	 * @param bomEntrys
	 * @return
	 */
	private BigDecimal calcMaxReplaceQty(KDCloudCPSEnv env, BigDecimal originQty,
			ReplaceMaterialStruct mainReplaceM, List<RequireRowData> bomEntrys) {
		// Undoing earlier passes gives the trial a clean state.
		this.subChangedNodes.forEach(node -> node.doRollback());
		this.subChangedNodes.clear();

		this.subChangedStats.forEach(stats -> stats.doRollback());
		this.subChangedStats.clear();
		// 先试算
		env.forceChangeReplace(Boolean.FALSE);
		// The trial finds how much the entries can support with replacement off.
		BigDecimal calcTargetQty = this.calcTargetQty(env, originQty, bomEntrys, BigDecimal.ZERO,
				mainReplaceM.getRequireRowData());
		env.forceChangeReplace(Boolean.TRUE);
		this.subChangedNodes.forEach(node -> node.doRollback());
		this.subChangedNodes.clear();

		this.subChangedStats.forEach(stats -> stats.doRollback());
		this.subChangedStats.clear();
		// 得出已经用掉的，进行实数的投入
		// 最大投入
		env.forceChangeReplace(Boolean.FALSE);
		// The second run books consumption for the quantity the trial found, so nothing beyond it
		// is consumed.
		calcTargetQty = this.calcTargetQty(env, calcTargetQty, bomEntrys, BigDecimal.ZERO,
				mainReplaceM.getRequireRowData());
		env.forceChangeReplace(Boolean.TRUE);
		// Returns the quantity booked by the second run.
		return calcTargetQty;
	}

	/**
	 * 获取最近的一个具有日计划的节点
	 * 
	 * @param reqData
	 * @return
	 */
	private int getNearestParentIdx(RequireRowData reqData) {
		// Rows built by BOM expansion have index -1, so the node's parent index is used instead.
		int nearestParentIdx = reqData.getRowIdx();
		if (nearestParentIdx <= -1) {
			nearestParentIdx = this.parentReqIdx;
		}
		return nearestParentIdx;
	}

	/**
	 * 获得在途供应的CPS节点
	 * 
	 * @param ctx
	 * @param reqData
	 * @param supplyRowIdx
	 * @param supplyQty
	 * @param stats
	 */
	private CPSSupplyStatNode initOnWorkStatNode(IMRPEnvProvider ctx, RequireRowData reqData, Integer supplyRowIdx,
			BigDecimal supplyQty, CPSRequireStatNode stats, BigDecimal netDemand) {

		// An existing node is returned as is, so the given quantity only sets the maximum when the
		// node is first created.
		CPSSupplyStatNode node = this.allUsedSupplys.get(supplyRowIdx);
		if (node != null) {
			return node;
		}
		node = new CPSSupplyStatNode(supplyRowIdx);
		node.setMaxQty(supplyQty);
		this.allUsedSupplys.put(supplyRowIdx, node);
		return node;
	}

	/**
	 * 获得供应的CPS节点，不存在时初始化
	 * 
	 * @param ctx
	 * @param supplyRowIdx
	 * @param supplyQty
	 */
	private CPSSupplyStatNode initStatNode(IMRPEnvProvider ctx, Integer supplyRowIdx, BigDecimal supplyQty) {
		// Same as initOnWorkStatNode: the quantity only becomes the maximum for a new node.
		CPSSupplyStatNode node = this.allUsedSupplys.get(supplyRowIdx);
		if (node != null) {
			return node;
		}
		node = new CPSSupplyStatNode(supplyRowIdx);

		this.allUsedSupplys.put(supplyRowIdx, node);
		node.setMaxQty(supplyQty);
		return node;
	}

	/**
	 * 生成bom下阶
	 * 
	 * @param ctx
	 * @param reqData 父需求
	 * @param bomIdx BOM所在行
	 * @param qty 需求量
	 * @param isReplace 是否替代
	 * @return
	 */
	private List<RequireRowData> initBOMEntrys(IMRPEnvProvider ctx, RequireRowData reqData, int bomIdx,
			BigDecimal qty,boolean isReplace) {
		// Builds one requirement row per BOM child for the given parent and quantity.
		BOMStructDataTable bomTbl = ctx.bomDatas();
		List<RequireRowData> bomEntrys = new ArrayList<>(5);
		String bomFID = String.valueOf((Object) bomTbl.getValue(DefaultField.BOMField.BOMID.getName(), bomIdx));
		List<Integer> bomIdxs = DataMatchUtils.findBOMChildren(ctx, this.bomChildrenCache, bomFID);
		// A BOM without children tags the parent and returns an empty list.
		if (bomIdxs.isEmpty()) {
			// BOM不存在子件，构建BOM未找到标记
			CPSUtil.tagBOMEntrysNotFound(reqData);
		} else {
			// Dates are calculated before the children are created.
			dateUtil.calcDate(reqData, qty);
			HashMap<Integer, Integer> parentBalancePeriod = new HashMap<>(16);
			HashMap<Integer, BigDecimal> parentQuota = new HashMap<>(16);
			HashMap<Integer, BigDecimal> rQtyMap = new HashMap<>(16);
			// 构建BOM主父件字段
			reqData.update(DefaultField.RequireField.__BOM_IDX__.getName(), bomIdx);
			// Each child is built in its own pass through createChildrenStruct.
			for (int j = 0; j < bomIdxs.size(); j++) {
				this.bomChildrenCycleCount++;
				createChildrenStruct(dateUtil, bomEntrys, ctx, reqData, rQtyMap, parentQuota, parentBalancePeriod,
						 new HashMap<>(), bomIdxs, bomIdxs.get(j).intValue(), bomFID, j,isReplace,this.existKeyPartMap);
			}
			
			//存储计划订单的父需求日期
			String []parts = path.split("");
			// When the path has enough segments, the parent requirement date is cached under a key
			// built from pieces of the path and the top index.
			if(parts.length>=14){
				int i = parts.length-1;
				String usagePathReqDateKey = CPSUtil.buildUsagePathReqDateKey(parts[i-12], parts[i-5], String.valueOf(topReqIdx), parts[i-4],parts[i-3],parts[i-2]);
				CPSUtil.cacheParentReqDate(ctx, usagePathReqDateKey,reqData.getLong(DefaultField.RequireField.DATE.getName()));
			}
		}
		// Key-part mode flags the new children before they are returned.
		if (((KDCloudCPSEnv) ctx).isKeyPart()) {
			// 仅在关键件模式下
			targetKeyPart((KDCloudCPSEnv) ctx, qty, bomEntrys, reqData);
		}

		return bomEntrys;
	}


	/**
	 * Builds the dependent requirement rows for one BOM child by swapping a temporary requirement
	 * table into the environment, calling createDependentRequire with a parent quantity of one,
	 * and restoring the original table and replacement setting at the end.
	 */
	public static void createChildrenStruct(MRPMDependentReqNewStep dateUtil, List<RequireRowData> bomEntrys,
			IMRPEnvProvider ctx, RequireRowData rData, HashMap<Integer, BigDecimal> rQtyMap,
			HashMap<Integer, BigDecimal> parentQuota, HashMap<Integer, Integer> parentBalancePeriod,
			Map<String, ReplaceStruct> repStructs, List<Integer> bomIdxs, int childIdx, String bomFID,
			int childrenListIdx, boolean isReplace,Map<Integer,Boolean> existKeyPartMap) {
		DataBalanceTable.RSMapping mapping = new DataBalanceTable.RSMapping();
		mapping.setChildren(new ArrayList<>(0));

		KDCloudCPSEnv env = (KDCloudCPSEnv) ctx;
		// 备份需求行进行操作
		boolean replace = ctx.isReplace();
		// The replacement setting is forced to the requested value for the build and reset at the
		// end.
		env.forceChangeReplace(isReplace);
		RequirementDataTable requireTbl = env.requireDatas();
		// The temporary table receives the created rows; the original is kept in requireTbl and
		// restored before returning.
		RequirementDataTable tmpTbl = env.reInitRequireTbl();
		List<Integer> list  = ctx.bomDatas().getCol(DefaultField.BOMField.BOMID.getName()).get(bomFID);
		RowData fetchRow = ctx.bomDatas().fetchRow(list.get(0));
		
		mapping.setBom(fetchRow);

		// The child's replace flag is remembered so it can be written back and copied to the built
		// rows.
		Boolean rp = MRPUtil.convert(ctx.bomDatas().getValue(DefaultField.BOMField.ISREPLACE.getName(), childIdx),false);
		// With replacement on, the child's replace flag is switched off while the row is built.
		if(replace){
			ctx.bomDatas().updateValue(DefaultField.BOMField.ISREPLACE.getName(), childIdx, Boolean.FALSE);
		}
		/**
		 * 临时放开单位精度，计算后恢复
		 */
		CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
		RowData bomEntryRow = ctx.bomDatas().fetchRow(childIdx);
		Map<String, HashMap<String, Object>> id2ObjCache = cacheDatas.getId2ObjCache();
		Object unitId = bomEntryRow.getValue(DefaultField.BOMField.CHILDUNIT.getName());
		HashMap<Integer, String> unit = ctx.getUnit(unitId);
		// The unit's precision and rounding values are saved so they can be restored after the
		// build.
		String precision = unit.get(1);
		String roundingMode = unit.get(2);
		
		HashMap<String, Object> unit1 = new HashMap<>();
		// The cache entry for the unit is replaced with a precision of twelve places so per-unit
		// quantities are not rounded away during the build.
		unit1.put("precision", "12");
		unit1.put("precisionaccount", "1");
		id2ObjCache.put(String.valueOf(unitId), unit1);
		// A parent quantity of one makes each created row's quantity equal to its per-unit use.
		dateUtil.createDependentRequire(mapping, rData, BigDecimal.ONE, rQtyMap, parentQuota, parentBalancePeriod,
				repStructs, bomIdxs, childIdx, bomFID, childrenListIdx);
		/**
		 * 替代标记恢复
		 */
		ctx.bomDatas().updateValue(DefaultField.BOMField.ISREPLACE.getName(), childIdx, rp);
		// The unit cache entry is given back its saved precision and rounding values.
		unit1.put("precision", precision);
		unit1.put("precisionaccount", roundingMode);
		id2ObjCache.put(String.valueOf(unitId), unit1);
		// Supply-org quantities are calculated on the temporary table before the rows are copied
		// out.
		new MRPCalQty4SupplyOrgStep(ctx).calQty4SupplyOrg(ctx, tmpTbl);
		for (int i = 0; i < tmpTbl.size(); i++) {
			RequireRowData reqData = tmpTbl.fetchRow(i);
			// 虚拟件不处理
			if(MaterialAttribute.PHANTOMPART.getValue()==MRPUtil.convert(reqData.get(DefaultField.RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue())){
				continue;
			}
			// 此处仅为了计算因素设置，并非真实的需求，设置为-1
			reqData.setRowIdx(-1);
			// 消耗率默认为需求数量
			BigDecimal qty = (BigDecimal) reqData.getValue(DefaultField.RequireField.QTY.getName());
			// Unit use is the row's quantity, which is per parent unit because the parent quantity
			// was one.
			reqData.update(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName(), qty);
			// Starts the unused received quantity at zero.
			reqData.update(DefaultField.RequireField.__UNUSED_REC_QTY__.getName(), BigDecimal.ZERO);
			if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
				logger.warn(String.format("mmc-cps-mrprunner, CPSRequireStatNode,qty:%s,isScrapRation:%s,reqData:%s", qty,
						ctx.isScrapRation(), reqData));
			}
			// 沿用父需求的跟踪号
			reqData.update(DefaultField.RequireField.TRACKNUMBER.getName(), rData.getValue(DefaultField.RequireField.TRACKNUMBER.getName()));
			// Fixed scrap is taken out of unit use because the callers add it back once; quantity
			// 2.5 with scrap 0.5 gives unit use 2.
			if (ctx.isScrapRation()) {
				BigDecimal fixScrap = MRPUtil
						.convert(reqData.getBigDecimal(DefaultField.RequireField.__CHILDFIXSCRAP__.getName()),
								BigDecimal.ZERO);
				qty = qty.subtract(fixScrap);
				reqData.update(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName(), qty);
			}
			
			// A child sharing its parent's BOM index inherits the key-part result stored for that
			// index.
			if (((KDCloudCPSEnv) ctx).isKeyPart()) {
				Integer parentBomIdx = MRPUtil.convert(rData.getValue(DefaultField.RequireField.__BOM_IDX__.getName()), -1);
				Integer childBomIdx = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.__BOM_IDX__.getName()), -1);
				if(childBomIdx != -1 && parentBomIdx.equals(childBomIdx)){
					reqData.update(DefaultField.BOMField.__EXIST_KEYPART__.getName(), existKeyPartMap.get(parentBomIdx));	
				}
			}
			// 当前是否为替料
			reqData.update(DefaultField.RequireField.ISREPLACE.getName(), rp);	
			//扩展属性补充到子层
			ctx.loadRequireMaterialExtProps(reqData);
			bomEntrys.add(reqData);
		}
		// Restores the original table and the environment's replacement setting after the
		// temporary table is emptied.
		tmpTbl.clear();
		env.restoreRequireTbl(requireTbl);
		env.resetReplace();
	}

	/**
	 * 计算子件所需要的数量
	 * 
	 * @param ctx
	 * @param tmpBomChildren
	 * @param targetQty
	 * @param supplyRowIdx
	 * @return
	 */
	private BigDecimal calcQtyByChildrenReceive(IMRPEnvProvider ctx, List<RequireRowData> tmpBomChildren,
			BigDecimal targetQty, Integer supplyRowIdx) {
		// Starts at the target and is lowered by each linked child that limits it.
		BigDecimal completeQty = targetQty;
		// Without a supply nothing can be spread.
		if (supplyRowIdx == null || supplyRowIdx.intValue() == -1) {
			return BigDecimal.ZERO;
		}
		// 走对应关系
		RequirementDataTable requireTbl = ctx.requireDatas();
		SupplymentDataTable supplyTbl = ctx.supplyDatas();
		// Requirements whose supply bill id equals this supply's entry id are its linked children.
		Long billEntryId = MRPUtil
				.convert(supplyTbl.getValue(DefaultField.SupplyField.BILLENTRYID.getName(), supplyRowIdx.intValue()), Long.valueOf(0L));
		List<Integer> subRows = requireTbl.getCol(DefaultField.RequireField.SUPPLYBILLID.getName())
				.get(billEntryId);

		if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
			logger.warn(String.format("mmc-cps-mrprunner, CPSRequireStatNode,billid:%s,subRows:%s", billEntryId, subRows));
		}
		boolean isKeyPart = ((KDCloudCPSEnv) ctx).isKeyPart();
		// A supply without linked requirements completes zero here; its BOM entries are still
		// built for this requirement unless it is a purchased part.
		if (subRows.isEmpty()) {
			// 有供应，但供应没有需求
			completeQty = BigDecimal.ZERO;
			if(MaterialAttribute.PURCHASEDPART.getValue()!=MRPUtil.convert(reqData.get(DefaultField.RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue())){
				int bomIdx = this.dateUtil.findBOM(reqData, targetQty);
				if (bomIdx < 0) {
					if(!"".equals(((KDCloudCPSEnv)ctx).getCPSType())){
						CPSUtil.tagBOMNotFound(reqData);
					}
				}else{
					tmpBomChildren = initBOMEntrys(ctx, this.reqData, bomIdx, targetQty,false);
					tmpBomChildren.sort(new MaterialAttrCmp2());
				}
			}
		} else {
			// Linked rows are added to the caller's list, which then serves as the MFT children.
			tmpBomChildren.addAll(requireTbl.fetchRow(subRows));
			if (((KDCloudCPSEnv) ctx).isKeyPart()) {
				// 更新到父上，在顶层用掉的时候需要标注关键件的非同步量
				targetKeyPart((KDCloudCPSEnv) ctx, targetQty, tmpBomChildren, reqData);
			}
			for (RequireRowData rowData : tmpBomChildren) {
				BigDecimal qty = MRPUtil
						.convert(rowData.getValue(DefaultField.RequireField.QTY.getName()), BigDecimal.ZERO);
				BigDecimal unitUseQty = MRPUtil
						.convert(rowData.getBigDecimal((DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName())),
								BigDecimal.ZERO);
				// Zero unit use is written back as zero and the child is skipped.
				if (BigDecimal.ZERO.compareTo(unitUseQty) == 0) {
					rowData.update((DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName()), BigDecimal.ZERO);
					continue;
				}
				// 未关联供应则完成量为0
				if (rowData.getValue(DefaultField.RequireField.__SUPPLY_IDX__.getName()) == null) {
					completeQty = BigDecimal.ZERO;
					continue;
				}
				// In key-part mode only children with a key part below limit the result.
				if (isKeyPart && !(boolean) MRPUtil.convert(rowData.getValue(DefaultField.RequireField.__EXIST_KEYPART__.getName()), false)) {
					continue;
				}
				CPSSupplyStatNode node = this.allUsedSupplys
						.get(rowData.getInteger(DefaultField.RequireField.__SUPPLY_IDX__.getName()));
				// The child's supply offers its maximum minus both kinds of dependent consumption;
				// nothing left means zero.
				BigDecimal recQty = node.getMaxQty().subtract(node.getConsumeQty4Dep())
						.subtract(node.getConsumeQty4DepSupply());
				if (recQty.compareTo(BigDecimal.ZERO) <= 0) {
					completeQty = BigDecimal.ZERO;
					continue;
				}
				Object unit = rowData.getValue(DefaultField.RequireField.BASEUNIT.getName());
				// 为0时直接取父的、取小
				if (qty.compareTo(BigDecimal.ZERO) <= 0) {
					completeQty = CPSUtil.min(completeQty, targetQty);
				} else {
					completeQty = CPSUtil.min(completeQty, MRPUtil.divide(ctx, unit, recQty, unitUseQty, RoundingMode.FLOOR));
				}
			}
		}
		// In key-part mode a result above the target marks in-transit reliance and is then capped
		// at the target.
		if (isKeyPart) {
			if (completeQty.compareTo(targetQty) > 0) {
				this.isWayFullSet = true;
			}
			// 关键件传递问题
			completeQty = CPSUtil.min(completeQty, targetQty);
		}
		return completeQty;
	}

	/**
	 * 当存在与父物料的需求时-补全父物料对子物料的CPS生成计划订单所需要的数量
	 * 当多对多情况下，需要加到此供应上
	 */

	private void addCompleteDatas(KDCloudCPSEnv ctx, BigDecimal completeQty) {

		// Books consumption on the supplies of the rows linked to this node's supply.
		boolean isKeyPart = ctx.isKeyPart();

		Long billEntryId = MRPUtil
				.convert(ctx.supplyDatas().getValue(DefaultField.SupplyField.BILLENTRYID.getName(), this.supplyRowIdx.intValue()), Long.valueOf(0L));
		List<Integer> subRows = ctx.requireDatas().getCol(DefaultField.RequireField.SUPPLYBILLID.getName())
				.get(billEntryId);
		List<RequireRowData> tmpBomChildren = ctx.requireDatas().fetchRow(subRows);
		for (RequireRowData rowData : tmpBomChildren) {

			// Rows without a supply, or without a key part in key-part mode, get nothing.
			if ((isKeyPart && !(boolean) MRPUtil.convert(rowData.getValue(DefaultField.RequireField.__EXIST_KEYPART__.getName()), false))
					|| rowData.getValue(DefaultField.RequireField.__SUPPLY_IDX__.getName()) == null) {
				continue;
			}
			BigDecimal unitUseQty = MRPUtil.convert(
					rowData.getValue(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName()), BigDecimal.ZERO);
			// Zero unit use books nothing.
			if (BigDecimal.ZERO.compareTo(unitUseQty) == 0) {
				continue;
			}
			Object unit = rowData.getValue(DefaultField.RequireField.BASEUNIT.getName());
			CPSSupplyStatNode node = this.allUsedSupplys
					.get(rowData.getInteger(DefaultField.RequireField.__SUPPLY_IDX__.getName()));
			// Snapped into both lists so the booking can be rolled back.
			node.doSnap(this.changedNodes);
			// 供应也是需要快照的
			node.doSnap(this.subChangedNodes);
			// The booked quantity is completed quantity times unit use; 5 completed with unit use
			// 2 books 10.
			node.setConsumeQty4DepSupply(this.topReqIdx, this.llc + 1,
					MRPUtil.multiply2(ctx, unit, completeQty, unitUseQty), rowData, this.path);
		}
	}
}
