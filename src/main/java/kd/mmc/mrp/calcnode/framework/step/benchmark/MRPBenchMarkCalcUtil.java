package kd.mmc.mrp.calcnode.framework.step.benchmark;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.id.ID;
import kd.mmc.mrp.calcnode.framework.step.MRPMDependentReqStep;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.replace.BenchType;
import kd.mmc.mrp.model.enums.replace.ReplaceMethod;
import kd.mmc.mrp.model.struct.BenchMarkBalanceStruct;
import kd.mmc.mrp.model.struct.BenchMarkMaterialStruct;
import kd.mmc.mrp.model.struct.Fraction;
import kd.mmc.mrp.model.struct.ReplaceDataBalanceStruct;
import kd.mmc.mrp.model.struct.ReplaceMaterialStruct;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.utils.ReplaceUtil;
import kd.mmc.mrp.utils.EnhancedFractionConverter;
import kd.mmc.mrp.utils.MRPUtil;

import org.apache.commons.lang.math.NumberUtils;

public class MRPBenchMarkCalcUtil {

    public static class BenchMarkRequireFillParam {
        private IMRPEnvProvider ctx;
        private MRPMDependentReqStep mrpmDependentReqStep;
        private ReplaceDataBalanceStruct replaceDataBalanceStruct;
        private BenchMarkBalanceStruct benchMarkBalanceStruct;
        private BenchMarkBalanceStruct normalBenchMarkBalanceStruct;
        private Map<String, String> replaceKey2benchMarkKey;
        private boolean isBenchMarkBalance;
        private Set<String> calcMaterialGroups;
        private Set<Long> byQtymIds;

        public BenchMarkRequireFillParam(IMRPEnvProvider ctx, MRPMDependentReqStep mrpmDependentReqStep,
                                         ReplaceDataBalanceStruct replaceDataBalanceStruct, BenchMarkBalanceStruct benchMarkBalanceStruct,
                                         BenchMarkBalanceStruct normalBenchMarkBalanceStruct, Map<String, String> replaceKey2benchMarkKey,
                                         boolean isBenchMarkBalance, Set<String> calcMaterialGroups, Set<Long> byQtymIds) {
            this.ctx = ctx;
            this.mrpmDependentReqStep = mrpmDependentReqStep;
            this.replaceDataBalanceStruct = replaceDataBalanceStruct;
            this.benchMarkBalanceStruct = benchMarkBalanceStruct;
            this.normalBenchMarkBalanceStruct = normalBenchMarkBalanceStruct;
            this.replaceKey2benchMarkKey = replaceKey2benchMarkKey;
            this.isBenchMarkBalance = isBenchMarkBalance;
            this.calcMaterialGroups = calcMaterialGroups;
            this.byQtymIds = byQtymIds;
        }

        public IMRPEnvProvider getCtx() {
            return ctx;
        }

        public MRPMDependentReqStep getMrpmDependentReqStep() {
            return mrpmDependentReqStep;
        }

        public ReplaceDataBalanceStruct getReplaceDataBalanceStruct() {
            return replaceDataBalanceStruct;
        }

        public BenchMarkBalanceStruct getBenchMarkBalanceStruct() {
            return benchMarkBalanceStruct;
        }

        public BenchMarkBalanceStruct getNormalBenchMarkBalanceStruct() {
            return normalBenchMarkBalanceStruct;
        }

        public Map<String, String> getReplaceKey2benchMarkKey() {
            return replaceKey2benchMarkKey;
        }

        public boolean isBenchMarkBalance() {
            return isBenchMarkBalance;
        }

        public Set<String> getCalcMaterialGroups() {
            return calcMaterialGroups;
        }

        public Set<Long> getByQtymIds() {
            return byQtymIds;
        }
    }

    public static boolean isToIndependentRequire(RequireRowData requireData, Set<String> calcMaterialGroups) {
        boolean isDepend = MRPUtil.convert(requireData.getValue(RequireField.ISDEPENDENT.getName()), Boolean.FALSE);

        if (MRPUtil.convert(requireData.getValue(RequireField.__ISDEPENDENT__.getName()), Boolean.FALSE)) {
            isDepend = false;
        }

        String product = MRPUtil.convert(requireData.getValue(RequireField.PRODUCT.getName()), "0");

        return isDepend && calcMaterialGroups.contains(product);
    }

    public static Long getRequireSrcBillId(RequireRowData requireData) {
        Long billId = MRPUtil.convert(requireData.getValue(RequireField.SUPPLYBILLID.getName()), 0L);
        if (billId == 0L) {
            billId = MRPUtil.convert(requireData.getValue(RequireField.BILLID.getName()), 0L);

            if (billId == 0L) {
                billId = MRPUtil.convert(requireData.getValue(RequireField.BILLENTRYID.getName()), 0L);
            }
        }

        return billId;
    }

    public static void addNormalRequireChildNode(IMRPEnvProvider ctx, RequireRowData splitRequire,
                                                 BenchMarkBalanceStruct.BenchMarkBalanceSubStruct normalSubStruct,
                                                 Map<String, List<Integer>> addAdjustRequires) {
        BenchMarkMaterialStruct.Node node = normalSubStruct.getNodeByRequire(splitRequire.getRowIdx());

        if (node != null) {
            List<BenchMarkMaterialStruct.Node> nodeList = new ArrayList<>(node.getAllChildren());

            while (!nodeList.isEmpty()) {
                List<BenchMarkMaterialStruct.Node> nodes = new ArrayList<>(nodeList);
                nodeList.clear();

                for (BenchMarkMaterialStruct.Node childNode : nodes) {
                    if (childNode.getRequireIdx() >= 0) {
                        String material = String.valueOf((Object) ctx.requireDatas()
                                .getValue(RequireField.MATERIAL.getName(), childNode.getRequireIdx()));

                        List<Integer> list = addAdjustRequires.computeIfAbsent(material, k -> new ArrayList<>(2));

                        list.add(childNode.getRequireIdx());

                        nodeList.addAll(childNode.getAllChildren());
                    }
                }

            }
        }

    }

    public static BenchMarkBalanceStruct.BenchMarkBalanceSubStruct fillNormalBenchMarkRequire(
            BenchMarkRequireFillParam benchMarkRequireFillParam, RequireRowData requireData) {

        String key = ID.genStringId();

        BenchMarkMaterialStruct benchMarkMaterialStruct = normalRequireCreateBenchMarkMaterialStruct(
                benchMarkRequireFillParam, requireData, false, key);

        benchMarkMaterialStruct.getRequireNode().setRequireIdx(requireData.getRowIdx());
        benchMarkMaterialStruct.getRequireNode().setRequireData(null);

        BenchMarkBalanceStruct.BenchMarkBalanceSubStruct benchMarkBalanceSubStruct =
                new BenchMarkBalanceStruct.BenchMarkBalanceSubStruct(benchMarkMaterialStruct, new ArrayList<>(0));

        benchMarkRequireFillParam.getNormalBenchMarkBalanceStruct().setSubStruct(key, benchMarkBalanceSubStruct);
        return benchMarkBalanceSubStruct;
    }

    private static BenchMarkMaterialStruct normalRequireCreateBenchMarkMaterialStruct(
            BenchMarkRequireFillParam benchMarkRequireFillParam, RequireRowData requireData,
            boolean isReplaceRequire, String key) {

        requireData.update(RequireField.__BENCHMARK_REQUIRE_KEY__.getName(), key);

        Long replacePlanId =
                isReplaceRequire ? MRPUtil.convert(requireData.getValue(RequireField.REPLACEPLAN.getName()), 0L) : 0L;

        Integer priority =
                isReplaceRequire ? MRPUtil.convert(requireData.getValue(RequireField.REPLACEPRIORITY.getName()), 0)
                        : 0;

        BenchMarkMaterialStruct benchMarkMaterialStruct = new BenchMarkMaterialStruct(key, replacePlanId,
                requireData.getString(RequireField.MATERIAL.getName()), false);

        BenchMarkMaterialStruct.Node requireNode = new BenchMarkMaterialStruct.Node(requireData);

        benchMarkMaterialStruct.setRequireNode(requireNode);

        Queue<BenchMarkMaterialStruct.Node> queue = new LinkedList<>();
        queue.add(requireNode);
        requireNode.setPriority(priority);
        requireNode.setReplaceNode(isReplaceRequire);
        benchMarkRequireFillParam.getMrpmDependentReqStep()
                .createDependRequireByBenchMark(queue, new HashMap<>(0), new ArrayList<>(0),
                        benchMarkRequireFillParam.getCalcMaterialGroups(), priority, true);

        List<BenchMarkMaterialStruct.Node> benchMarkNodes = new ArrayList<>(1);
        benchMarkNodes.add(requireNode);
        while (!benchMarkNodes.isEmpty()) {
            List<BenchMarkMaterialStruct.Node> nodeList = new ArrayList<>(benchMarkNodes);
            benchMarkNodes.clear();

            for (BenchMarkMaterialStruct.Node node : nodeList) {
                if (benchMarkRequireFillParam.getCalcMaterialGroups()
                        .contains(MRPUtil.convert(node.getRequireData().getValue(RequireField.MATERIAL.getName()), ""))) {
                    node.setBenchMarkLink(true);
                    benchMarkNodes.addAll(node.getAllChildren());
                }
            }
        }
        return benchMarkMaterialStruct;
    }

    public static void fillBenchMarkRequire(BenchMarkRequireFillParam benchMarkRequireFillParam,
                                            BenchMarkBalanceStruct benchMarkBalanceStruct, boolean isFillRequire) {
        fillBenchMarkRequire(benchMarkRequireFillParam, benchMarkBalanceStruct, isFillRequire, false);
    }

    public static void fillBenchMarkRequire(BenchMarkRequireFillParam benchMarkRequireFillParam,
                                            BenchMarkBalanceStruct benchMarkBalanceStruct, boolean isFillRequire,
                                            boolean calcOldMaterial) {
        for (BenchMarkBalanceStruct.BenchMarkBalanceSubStruct balanceSubStruct : benchMarkBalanceStruct
                .getAllBenchMarkBalanceSubStruct()) {
            fillBenchMarkRequireByBenchMarkStruct(benchMarkRequireFillParam, balanceSubStruct, isFillRequire, false,
                    calcOldMaterial, benchMarkBalanceStruct);
        }
    }

    public static void fillBenchMarkRequireByBenchMarkStruct(BenchMarkRequireFillParam benchMarkRequireFillParam,
                                                             BenchMarkBalanceStruct.BenchMarkBalanceSubStruct balanceSubStruct,
                                                             boolean isFillRequire, boolean isLoadPlanInfo) {
        fillBenchMarkRequireByBenchMarkStruct(benchMarkRequireFillParam, balanceSubStruct, isFillRequire, isLoadPlanInfo,
                false, null);
    }

    public static void fillBenchMarkRequireByBenchMarkStruct(BenchMarkRequireFillParam benchMarkRequireFillParam,
                                                             BenchMarkBalanceStruct.BenchMarkBalanceSubStruct balanceSubStruct,
                                                             boolean isFillRequire, boolean isLoadPlanInfo, boolean calcOldMaterial,
                                                             BenchMarkBalanceStruct benchMarkBalanceStruct) {

        IMRPEnvProvider ctx = benchMarkRequireFillParam.getCtx();
        RequirementDataTable requireTbl = ctx.requireDatas();

        BenchMarkMaterialStruct mBenchMarkMaterialStruct = balanceSubStruct.getmBenchMarkMaterialStruct();
        List<BenchMarkMaterialStruct> benchMarkMaterialStructList = new ArrayList<>(2);

        benchMarkMaterialStructList.add(mBenchMarkMaterialStruct);
        benchMarkMaterialStructList.addAll(balanceSubStruct.getBenchMarkMaterialStructList());

        balanceSubStruct.setQty(MRPUtil.convert(
                ctx.requireDatas().getValue(RequireField.QTY.getName(), mBenchMarkMaterialStruct.getRequireNode()
                        .getRequireIdx()), BigDecimal.ZERO));

        if (balanceSubStruct.getOrigQty().compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }

        List<Set<String>> levelOldMaterials = null;
        if (calcOldMaterial && benchMarkBalanceStruct != null &&
                balanceSubStruct.getmBenchMarkMaterialStruct().getReplaceId() > 0L) {
            levelOldMaterials = benchMarkBalanceStruct.getLevelOldMaterialsById(
                    balanceSubStruct.getmBenchMarkMaterialStruct().getReplaceId());
        }

        Integer subPriority = null;
        if (levelOldMaterials != null) {
            String replaceRequireKey = MRPUtil.convert(
                    ctx.requireDatas().getValue(RequireField.__REPLACE_REQUIRE_KEY__.getName(),
                            mBenchMarkMaterialStruct.getRequireNode().getRequireIdx()), "");
            ReplaceDataBalanceStruct.ReplaceDataBalanceSubStruct replaceDataBalanceSubStruct =
                    benchMarkRequireFillParam.getReplaceDataBalanceStruct().getSubStruct(replaceRequireKey);

            if (replaceDataBalanceSubStruct != null) {
                ReplaceStruct replaceStruct = replaceDataBalanceSubStruct.getReplaceStruct();
                ReplaceMaterialStruct materialStruct = replaceStruct.getMainReplaceM();

                if (ReplaceMethod.SUBSTITUTE.getValue().equals(materialStruct.getReplaceMethod())
                        && !ReplaceUtil.isByQtySub(materialStruct.getRequireRowData())) {
                    subPriority = materialStruct.getPriority();
                }

            }
        }

        List<BenchMarkMaterialStruct.Node> allRequireNodes = new ArrayList<>(benchMarkMaterialStructList.size());

        for (BenchMarkMaterialStruct benchStruct : benchMarkMaterialStructList) {
            allRequireNodes.add(benchStruct.getRequireNode());
        }

        for (BenchMarkMaterialStruct benchStruct : benchMarkMaterialStructList) {
            allRequireNodes.addAll(benchStruct.getAllSubRequireNode());
        }

        int levle = 0;

        List<List<Integer>> levelRequires = new ArrayList<>(4);

        while (!allRequireNodes.isEmpty()) {
            List<BenchMarkMaterialStruct.Node> nodes = new ArrayList<>(allRequireNodes);
            allRequireNodes.clear();

            List<Integer> requires = new ArrayList<>(4);
            levelRequires.add(requires);

            Set<String> oldMaterials = getOldMaterialsByLevel(levelOldMaterials, levle);

            for (BenchMarkMaterialStruct.Node node : nodes) {
                RequireRowData rowData = ctx.requireDatas().fetchRow(node.getRequireIdx());

                requires.add(node.getRequireIdx());
                node.setLevel(levle);

                balanceSubStruct.putNodeByRequire(node.getRequireIdx(), node);

                setRatio(ctx, balanceSubStruct, node, rowData);

                if (isLoadPlanInfo) {
                    ctx.loadRequireMaterialExtProps(rowData);

                    rowData.update(RequireField.SUPPLYORGUNIT.getName(),
                            rowData.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
                }

                if (oldMaterials != null && node.isBenchMarkLink() && Objects.equals(node.getPriority(), subPriority)) {
                    oldMaterials.add(
                            MRPUtil.convert(rowData.getValue(RequireField.MATERIAL.getName()), ""));
                } else if (node.isBenchMarkLink() && !Objects.equals(node.getPriority(),
                        subPriority) && benchMarkBalanceStruct != null) {
                    benchMarkBalanceStruct.addOtherMaterials(
                            MRPUtil.convert(rowData.getValue(RequireField.MATERIAL.getName()), ""));
                }

                for (BenchMarkMaterialStruct.ChildNode childNodeStruct : node.getAllChildNodes()) {

                    List<BenchMarkMaterialStruct.Node> children = childNodeStruct.getChildren();

                    children.sort((o1, o2) -> {
                        if (o1.isBenchMarkLink() && !o2.isBenchMarkLink()) {
                            return -1;
                        }

                        if (!o1.isBenchMarkLink() && o2.isBenchMarkLink()) {
                            return 1;
                        }

                        if (!o1.isReplaceNode() && o2.isReplaceNode()) {
                            return -1;
                        }

                        if (o1.isReplaceNode() && !o2.isReplaceNode()) {
                            return 1;
                        }

                        if (o1.isReplaceNode() && o2.isReplaceNode()) {
                            Long rId1 = MRPUtil.convert(
                                    o1.getRequireData().getValue(RequireField.REPLACEPLAN.getName()), 0L);
                            Long rId2 = MRPUtil.convert(
                                    o2.getRequireData().getValue(RequireField.REPLACEPLAN.getName()), 0L);

                            if (rId1.equals(rId2)) {
                                Integer p1 = MRPUtil.convert(
                                        o1.getRequireData().getValue(RequireField.REPLACEPRIORITY.getName()), 0);
                                Integer p2 = MRPUtil.convert(
                                        o2.getRequireData().getValue(RequireField.REPLACEPRIORITY.getName()), 0);
                                if (!p1.equals(p2)) {
                                    return p1.compareTo(p2);
                                } else {
                                    boolean isMain1 = MRPUtil.convert(
                                            o1.getRequireData().getValue(RequireField.ISREPLACEPLANMM.getName()),
                                            Boolean.FALSE);

                                    boolean isMain2 = MRPUtil.convert(
                                            o2.getRequireData().getValue(RequireField.ISREPLACEPLANMM.getName()),
                                            Boolean.FALSE);

                                    if (isMain1 && !isMain2) {
                                        return -1;
                                    }

                                    if (!isMain1 && isMain2) {
                                        return 1;
                                    }
                                }
                            }
                        }

                        return 0;
                    });

                    Map<Long, Map<String, Integer>> rep2idx = new HashMap<>(2);
                    for (BenchMarkMaterialStruct.Node childNode : children) {
                        RequireRowData chiildRequire = childNode.getRequireData();

                        if (chiildRequire != null) {
                            String m = String.valueOf(
                                    (Object) chiildRequire.getValue(RequireField.MATERIAL.getName()));

                            if (benchMarkRequireFillParam.getCalcMaterialGroups().contains(m)) {
                                Long rid = MRPUtil.convert(
                                        chiildRequire.getValue(RequireField.REPLACEPLAN.getName()), 0L);

                                int idx = rep2idx.getOrDefault(rid, new HashMap<>(0))
                                        .getOrDefault(ReplaceUtil.getReplaceKey(ctx, chiildRequire), -1);

                                if (idx < 0) {
                                    chiildRequire = !isFillRequire && chiildRequire.getRowIdx() >= 0 ? chiildRequire :
                                            requireTbl.fetchRow(requireTbl.fill(chiildRequire));
                                } else {
                                    chiildRequire = requireTbl.fetchRow(idx);
                                }

                                chiildRequire.update(RequireField.__ORIGIN_DEMAND_DATE__.getName(),
                                        chiildRequire.getValue(RequireField.DATE.getName()));

                                chiildRequire.update(RequireField.__BENCHMARK_REQUIRE_KEY__.getName(),
                                        mBenchMarkMaterialStruct.getKey());

                                childNode.setRequireIdx(chiildRequire.getRowIdx());
                                childNode.setRequireData(null);

                                allRequireNodes.add(childNode);

                                ReplaceStruct replaceStruct = ReplaceUtil.getReplaceStructByRequire(chiildRequire);

                                fillReplaceRequireByReplaceStruct(benchMarkRequireFillParam, chiildRequire,
                                        replaceStruct, false, isFillRequire);

                                String idxStr = chiildRequire.getString(
                                        RequireField.__REPLACE_SUB_REQUIRE_KEY__.getName());

                                if (StringUtils.isNotBlank(idxStr)) {
                                    for (String i : idxStr.split("\u0001")) {
                                        if (NumberUtils.isNumber(i)) {
                                            int ridx = Integer.parseInt(i);
                                            RequireRowData rData = requireTbl.fetchRow(ridx);
                                            rep2idx.computeIfAbsent(
                                                    MRPUtil.convert(
                                                            rData.getValue(RequireField.REPLACEPLAN.getName()), 0L),
                                                    k -> new HashMap<>()).put(ReplaceUtil.getReplaceKey(ctx, rData), ridx);

                                        }
                                    }
                                }
                            } else {
                                chiildRequire.setRowIdx(-1);

                                childNode.setLevel(levle + 1);

                                setRatio(ctx, balanceSubStruct, childNode, chiildRequire);
                            }
                        }
                    }
                }
            }

            levle++;
        }

        StringBuilder sb = new StringBuilder();

        StringBuilder childSb = new StringBuilder();

        int benchFirst = -1;
        for (List<Integer> requires : levelRequires) {
            sb.setLength(0);
            if (!requires.isEmpty()) {
                Integer first = requires.get(0);

                if (benchFirst < 0) {
                    benchFirst = first;
                } else {
                    if (childSb.length() > 0) {
                        childSb.append('\u0001');
                    }

                    childSb.append(first);
                }

                for (int i = 1; i < requires.size(); i++) {
                    if (sb.length() > 0) {
                        sb.append('\u0001');
                    }

                    sb.append(requires.get(i));
                }

                requireTbl.updateValue(RequireField.__BENCHMARK_SUB_REQUIRE_KEY__.getName(), first, sb.toString());
            }
        }

        if (benchFirst >= 0) {
            requireTbl.updateValue(RequireField.__BENCHMARK_CHILD_REQUIRE_KEY__.getName(), benchFirst,
                    childSb.toString());
        }
    }

    private static Set<String> getOldMaterialsByLevel(List<Set<String>> levelOldMaterials, int levle) {

        if (levelOldMaterials != null) {
            for (int i = levelOldMaterials.size(); i <= levle; i++) {
                levelOldMaterials.add(new HashSet<>(2));
            }

            return levelOldMaterials.get(levle);
        }
        return null;
    }

    private static void setRatio(IMRPEnvProvider ctx,
                                 BenchMarkBalanceStruct.BenchMarkBalanceSubStruct balanceSubStruct,
                                 BenchMarkMaterialStruct.Node node, RequireRowData rowData) {
        Fraction ratio = EnhancedFractionConverter.convertToFraction(
                MRPUtil.convert(rowData.getValue(RequireField.QTY.getName()), BigDecimal.ZERO),
                balanceSubStruct.getOrigQty());

        node.setRatio(ratio);

        BenchMarkMaterialStruct.Node parentNode = node.getParent();

        BigDecimal parentQty = MRPUtil.convert(rowData.getValue(RequireField.QTY.getName()), BigDecimal.ZERO);

        if (parentNode != null) {
            parentQty = parentNode.getRequireData() != null ? MRPUtil.convert(
                    parentNode.getRequireData().getValue(RequireField.QTY.getName()), BigDecimal.ZERO) :
                    MRPUtil.convert(
                            ctx.requireDatas().fetchRow(parentNode.getRequireIdx()).getValue(RequireField.QTY.getName()),
                            BigDecimal.ZERO);
        }

        Fraction parentRatio = EnhancedFractionConverter.convertToFraction(
                MRPUtil.convert(rowData.getValue(RequireField.QTY.getName()),
                        BigDecimal.ZERO), parentQty);

        node.setParentRatio(parentRatio);
    }

    public static void fillReplaceRequireByReplaceStruct(BenchMarkRequireFillParam benchMarkRequireFillParam,
                                                         RequireRowData requireData, ReplaceStruct replaceStruct,
                                                         boolean isInitBenchMark, boolean isFillRequire) {
        IMRPEnvProvider ctx = benchMarkRequireFillParam.getCtx();
        RequirementDataTable requireTbl = ctx.requireDatas();

        if (replaceStruct != null) {
            requireData.update(RequireField.__REPLACE_STRUCT__.getName(), null);
            BigDecimal mainQty = MRPUtil.convert(requireData.getValue(RequireField.QTY.getName()), BigDecimal.ZERO);

            if (mainQty.compareTo(BigDecimal.ZERO) <= 0) {
                return;
            }

            ReplaceUtil.removeInvalidationData(replaceStruct);

            List<ReplaceMaterialStruct> repList = replaceStruct.getReplaceMs();

            if (repList != null) {

                repList.removeIf(struct -> {
                    RequireRowData row = struct.getRequireRowData();

                    BigDecimal repQty = MRPUtil.convert(row.getValue(RequireField.QTY.getName()), BigDecimal.ONE);
                    return repQty.compareTo(BigDecimal.ZERO) <= 0;
                });

                repList.sort((o1, o2) -> o1.getPriority() - o2.getPriority());

                if (isInitBenchMark && (replaceStruct.isBenchMarkReplace() || replaceStruct.isVirReplace())) {
                    benchMarkRequireFillParam.getMrpmDependentReqStep()
                            .initBenchMarkMaterialStruct(requireData, replaceStruct, repList);
                }

                String key;

                boolean useUuid = MRPUtil.convert(ctx.getCfgValue(EnvCfgItem.REPLACE_KEY_USE_UUID), Boolean.FALSE);

                if (useUuid) {
                    key = UUID.randomUUID().toString();
                } else {
                    key = String.valueOf(requireData.getRowIdx());
                }

                ReplaceDataBalanceStruct.ReplaceDataBalanceSubStruct replaceDataBalanceSubStruct =
                        new ReplaceDataBalanceStruct.ReplaceDataBalanceSubStruct();

                benchMarkRequireFillParam.getReplaceDataBalanceStruct().setSubStruct(key, replaceDataBalanceSubStruct);

                Fraction ratio = Fraction.ONE;

                // 主替代需求和主替代计划的比例为1
                requireData.update(RequireField.__MAIN_REPLACE_RATIO__.getName(), ratio);

                replaceDataBalanceSubStruct.setQty(
                        MRPUtil.convert(requireData.getValue(RequireField.QTY.getName()), BigDecimal.ZERO));
                replaceDataBalanceSubStruct.setReplaceStruct(replaceStruct);

                ReplaceMaterialStruct mainReplaceM = replaceStruct.getMainReplaceM();

                List<Integer> subRequires = new ArrayList<>(1);

                initReplaceMaterialStruct(ctx, requireData, mainReplaceM, key, subRequires, isFillRequire);

                if (isInitBenchMark) {
                    initBenchMarkBalanceStruct(benchMarkRequireFillParam, requireData, subRequires, key);
                }

                if (ReplaceMethod.SUBSTITUTE.getValue().equals(mainReplaceM.getReplaceMethod())
                        && MRPUtil.convert(requireData.getValue(RequireField.ISBYQTY.getName()), Boolean.FALSE)) {
                    Long parentMId = MRPUtil.convert(
                            requireData.getValue(RequireField.__PARENT_MATERIAL__.getName()), 0L);

                    benchMarkRequireFillParam.getByQtymIds().add(parentMId);
                }

                StringBuilder sb = new StringBuilder();

                // 处理替代件
                for (ReplaceMaterialStruct struct : repList) {
                    RequireRowData row = struct.getRequireRowData();
                    BigDecimal repQty = MRPUtil.convert(row.getValue(RequireField.QTY.getName()), BigDecimal.ONE);

                    ratio = EnhancedFractionConverter.convertToFraction(mainQty, repQty);

                    row.update(RequireField.__MAIN_REPLACE_RATIO__.getName(), ratio);

                    row.update(RequireField.__ORIGIN_DEMAND_DATE__.getName(),
                            row.getValue(RequireField.DATE.getName()));

                    int idx = !isFillRequire && row.getRowIdx() >= 0 ? row.getRowIdx() : requireTbl.fill(row);

                    row = requireTbl.fetchRow(idx);
                    List<Integer> subs = new ArrayList<>(1);

                    initReplaceMaterialStruct(ctx, row, struct, key, subs, isFillRequire);

                    if (isInitBenchMark) {
                        initBenchMarkBalanceStruct(benchMarkRequireFillParam, row, subs, key);
                    }

                    subRequires.addAll(subs);

                    if (ReplaceMethod.SUBSTITUTE.getValue().equals(struct.getReplaceMethod())
                            && MRPUtil.convert(row.getValue(RequireField.ISBYQTY.getName()), Boolean.FALSE)) {
                        Long parentMId = MRPUtil.convert(
                                row.getValue(RequireField.__PARENT_MATERIAL__.getName()), 0L);

                        benchMarkRequireFillParam.getByQtymIds().add(parentMId);
                    }

                    if (sb.length() > 0) {
                        sb.append('\u0001');
                    }

                    sb.append(idx);
                }

                for (Integer subIdx : subRequires) {
                    if (sb.length() > 0) {
                        sb.append('\u0001');
                    }

                    sb.append(subIdx);
                }

                requireData.update(RequireField.__REPLACE_SUB_REQUIRE_KEY__.getName(), sb.toString());

                boolean isCombination = !subRequires.isEmpty();

                replaceStruct.setCombination(isCombination);
            }
        }
    }

    private static void initBenchMarkBalanceStruct(BenchMarkRequireFillParam benchMarkRequireFillParam,
                                                   RequireRowData requireData, List<Integer> subRequires, String replaceKey) {
        IMRPEnvProvider ctx = benchMarkRequireFillParam.getCtx();
        RequirementDataTable requireTbl = ctx.requireDatas();

        BenchMarkMaterialStruct benchMarkMaterialStruct = getBenchMarkMaterialStructByCacheKey(requireData);

        BenchMarkBalanceStruct balanceStruct = benchMarkRequireFillParam.getBenchMarkBalanceStruct();

        if (benchMarkMaterialStruct == null && benchMarkRequireFillParam.isBenchMarkBalance()) {
            String key = benchMarkRequireFillParam.getReplaceKey2benchMarkKey()
                    .getOrDefault(replaceKey, ID.genStringId());

            benchMarkMaterialStruct = normalRequireCreateBenchMarkMaterialStruct(benchMarkRequireFillParam,
                    requireData, true, key);

            benchMarkRequireFillParam.getReplaceKey2benchMarkKey().put(replaceKey, key);

            balanceStruct = benchMarkRequireFillParam.getNormalBenchMarkBalanceStruct();
        }

        if (benchMarkMaterialStruct != null) {
            requireData.update(RequireField.__BENCHMARK_STRUCT__.getName(), null);

            String key = benchMarkMaterialStruct.getKey();

            benchMarkMaterialStruct.getRequireNode().setRequireIdx(requireData.getRowIdx());
            benchMarkMaterialStruct.getRequireNode().setRequireData(null);
            benchMarkMaterialStruct.setReplaceKey(replaceKey);

            for (Integer subIdx : subRequires) {
                RequireRowData rowData = ctx.requireDatas().fetchRow(subIdx);

                BenchMarkMaterialStruct.Node node =
                        benchMarkMaterialStruct.getSubRequireNode(ReplaceUtil.getReplaceKey(ctx, rowData));

                if (node != null) {
                    node.setRequireIdx(subIdx);

                    node.setRequireData(null);

                    requireTbl.updateValue(RequireField.__BENCHMARK_REQUIRE_KEY__.getName(), subIdx, key);
                }
            }

            BenchMarkBalanceStruct.BenchMarkBalanceSubStruct benchMarkBalanceSubStruct =
                    balanceStruct.getSubStruct(key);

            requireData.update(RequireField.__BENCHMARK_REQUIRE_KEY__.getName(), key);

            if (benchMarkBalanceSubStruct == null) {
                benchMarkBalanceSubStruct = new BenchMarkBalanceStruct.BenchMarkBalanceSubStruct(benchMarkMaterialStruct,
                        new ArrayList<>(2));

                balanceStruct.setSubStruct(key, benchMarkBalanceSubStruct);
            } else {
                benchMarkBalanceSubStruct.getBenchMarkMaterialStructList().add(benchMarkMaterialStruct);
            }
        }
    }

    public static void initReplaceMaterialStruct(IMRPEnvProvider ctx, RequireRowData requireData,
                                                 ReplaceMaterialStruct struct, String key,
                                                 List<Integer> subRequires, boolean isFillRequire) {
        RequirementDataTable requireTbl = ctx.requireDatas();

        struct.setRequireRowData(requireData);

        requireData.update(RequireField.__REPLACE_REQUIRE_KEY__.getName(), key);

        if (struct.getRepMaterials() != null && !struct.getRepMaterials().isEmpty()) {

            for (Map.Entry<String, RequireRowData> entry : struct.getRepMaterials().entrySet()) {
                RequireRowData subRequire = entry.getValue();

                if (subRequire != null) {
                    subRequire.update(RequireField.__COMBINATION_REPLACE_SUB_REQUIRE__.getName(),
                            requireData.getRowIdx());

                    subRequire.update(RequireField.__REPLACE_REQUIRE_KEY__.getName(), key);

                    subRequire.update(RequireField.__ORIGIN_DEMAND_DATE__.getName(),
                            subRequire.getValue(RequireField.DATE.getName()));

                    int idx =
                            !isFillRequire && subRequire.getRowIdx() >= 0 ? subRequire.getRowIdx()
                                    : requireTbl.fill(
                                            subRequire);
                    subRequire = requireTbl.fetchRow(idx);

                    subRequires.add(idx);

                    entry.setValue(subRequire);
                }
            }

        }
    }

    public static boolean isVirRequireMatchSupply(IMRPEnvProvider ctx) {
        return ReplaceUtil.isVirRequireMatchSupply(ctx);
    }

    public static BenchMarkMaterialStruct getBenchMarkMaterialStructByCacheKey(RequireRowData requireData) {
        Object obj = requireData.getValue(RequireField.__BENCHMARK_STRUCT__.getName());

        return obj instanceof BenchMarkMaterialStruct ? (BenchMarkMaterialStruct) obj : null;
    }

    public static List<BenchMarkMaterialStruct.Node> findBenchMarkNodeByMaterial(
            IMRPEnvProvider ctx, Map<Long, Set<String>> org2benchMark, Long requireOrgId,
            BenchMarkMaterialStruct.Node rNode, Set<String> calcMaterials) {
        List<BenchMarkMaterialStruct.Node> benchMarkNodes = new ArrayList<>(1);

        if (!org2benchMark.isEmpty()) {

            for (Map.Entry<Long, BenchMarkMaterialStruct.ChildNode> entry : rNode.getOrg2Children().entrySet()) {

                Long org = entry.getKey();
                BenchMarkMaterialStruct.ChildNode cNode = entry.getValue();

                Set<String> benchMark = org2benchMark.getOrDefault(org, new HashSet<>(0));

                if (benchMark.isEmpty() && org.equals(requireOrgId)) {
                    benchMark = org2benchMark.getOrDefault(0L, new HashSet<>(0));
                }

                if (!benchMark.isEmpty()) {
                    Queue<BenchMarkMaterialStruct.Node> nodeQueue = new LinkedList<>(cNode.getChildren());

                    while (!nodeQueue.isEmpty()) {
                        BenchMarkMaterialStruct.Node n = nodeQueue.poll();

                        if (n.getRequireIdx() < 0 && n.getRequireData() == null) {
                            continue;
                        }

                        RequireRowData requireRowData = n.getRequireIdx() >= 0
                                ? ctx.requireDatas().fetchRow(n.getRequireIdx())
                                : n.getRequireData();

                        String material = String
                                .valueOf((Object) requireRowData.getValue(RequireField.MATERIAL.getName()));

                        if (!calcMaterials.contains(material)) {
                            continue;
                        }

                        if (benchMark.contains(material)) {
                            if (requireRowData.getValue(RequireField.__BENCH_TYPE__.getName()) == null) {
                                requireRowData
                                        .update(RequireField.__BENCH_TYPE__.getName(),
                                                BenchType.BENCH_MATERIAL.getValue());
                            }

                            benchMarkNodes.add(n);
                        } else {
                            nodeQueue.addAll(n.getAllChildren());
                        }
                    }
                }
            }
        }

        if (benchMarkNodes.isEmpty()) {
            benchMarkNodes.add(rNode);
        }
        return benchMarkNodes;
    }

    public static int rewriteBenchMarkLink(IMRPEnvProvider ctx, MRPMDependentReqStep mrpmDependentReqStep,
                                           List<BenchMarkMaterialStruct.Node> benchMarkNodes,
                                           Set<String> calcMaterials, BenchMarkMaterialStruct.Node rNode,
                                           IBenchMarkNodeWriteBack iBenchMarkNodeWriteBack) {
        int maxLevele = -1;

        Set<BenchMarkMaterialStruct.Node> useNode = new HashSet<>(2);
        Map<BenchMarkMaterialStruct.Node, List<BenchMarkMaterialStruct.Node>> node2benchNode = new HashMap<>(2);

        while (!benchMarkNodes.isEmpty()) {
            List<BenchMarkMaterialStruct.Node> nodes = new ArrayList<>(benchMarkNodes);
            benchMarkNodes.clear();

            for (BenchMarkMaterialStruct.Node c : nodes) {
                if (useNode.add(c)) {
                    iBenchMarkNodeWriteBack.writeBackNode(c);

                    maxLevele = Math.max(maxLevele, c.getLevel());

                    BenchMarkMaterialStruct.Node p = c.getParent();

                    RequireRowData rowData =
                            c.getRequireIdx() >= 0 ? ctx.requireDatas().fetchRow(c.getRequireIdx()) :
                                    c.getRequireData();

                    if (rowData.getValue(RequireField.__BENCH_TYPE__.getName()) == null) {
                        rowData.update(RequireField.__BENCH_TYPE__.getName(),
                                BenchType.BENCH_LINK_MATERIAL.getValue());
                    }

                    if (p != null && c != rNode) {
                        if (c.isReplaceNode()) {
                            Long org = MRPUtil.convert(
                                    rowData.getValue(RequireField.PRODUCTIONORGUNIT.getName()), 0L);

                            Long repId = MRPUtil.convert(rowData.getValue(RequireField.REPLACEPLAN.getName()), 0L);

                            BenchMarkMaterialStruct.ChildNode childNode = p.getChildNodeByOrg(org);

                            if (childNode != null) {
                                Map<Integer, List<BenchMarkMaterialStruct.Node>> repNodes =
                                        childNode.getReplaceChildById(repId);

                                if (repNodes != null) {
                                    for (Map.Entry<Integer, List<BenchMarkMaterialStruct.Node>> entry : repNodes.entrySet()) {
                                        for (BenchMarkMaterialStruct.Node node : entry.getValue()) {
                                            iBenchMarkNodeWriteBack.writeBackNode(node);

                                            if (node2benchNode.containsKey(node)) {
                                                benchMarkNodes.addAll(node2benchNode.get(node));
                                            } else {
                                                List<BenchMarkMaterialStruct.Node> nodeList =
                                                        findChildBenchMarkNode(ctx, mrpmDependentReqStep,
                                                                node, calcMaterials);

                                                benchMarkNodes.addAll(nodeList);

                                                node2benchNode.put(node, nodeList);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        benchMarkNodes.add(p);
                    }
                }
            }
        }

        return maxLevele;
    }

    private static List<BenchMarkMaterialStruct.Node> findChildBenchMarkNode(IMRPEnvProvider ctx,
                                                                             MRPMDependentReqStep mrpmDependentReqStep,
                                                                             BenchMarkMaterialStruct.Node node,
                                                                             Set<String> calcMaterials) {
        RequireRowData child = node.getRequireIdx() >= 0 ? ctx.requireDatas().fetchRow(
                node.getRequireIdx()) : node.getRequireData();

        Map<Long, Set<String>> org2benchMark = mrpmDependentReqStep.getOrgBenchMarkByRequire(child);

        Long requireOrgId = MRPUtil.convert(
                child.getValue(RequireField.PRODUCTIONORGUNIT.getName()), 0L);

        return findBenchMarkNodeByMaterial(ctx, org2benchMark, requireOrgId, node, calcMaterials);
    }

    public interface IBenchMarkNodeWriteBack {
        public void writeBackNode(BenchMarkMaterialStruct.Node node);
    }
}
