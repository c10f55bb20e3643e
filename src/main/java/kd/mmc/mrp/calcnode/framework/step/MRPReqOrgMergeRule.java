/*
 * Merges requirement rows per production organization using the merge rule set up for that
 * organization. It first groups valid rows by organization, skipping rows with no material or
 * organization, rows with an exception number, and stock-replenishment rows. For each group it
 * loads the rule, builds a merge table from it, merges the rows by attribute, then by split batch.
 * Each merge of one bill entry into another is also recorded in a JSON map kept in the MRP cache.
 */
package kd.mmc.mrp.calcnode.framework.step;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.table.MergeDataTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.utils.MRPUtil;

public class MRPReqOrgMergeRule extends MRPMergeRule {
    private static final Log logger = LogFactory.getLog(MRPReqOrgMergeRule.class);

    public MRPReqOrgMergeRule(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    protected IMRPResult executeImpl() {
        requireDataMerge();
        // Counted after requireDataMerge, so it reflects the source rows as they stand once
        // merging is done.
        dataAmount = ctx.requireDatas().getSrcDatas().getDatas().size();
        return null;
    }

    @Override
    public String getDesc() {
        return Tips.getApplyMergeRule();
    }

    @Override
    protected void requireDataMerge() {
        //需求数据表
        RequirementDataTable requireTbl = ctx.requireDatas();
        int size = requireTbl.getSrcDatas().getDatas().size();
        // With no requirement rows there is nothing to group, and no rule is loaded.
        if (size <= 0){
            return;
        }
        // Keys are organization ids as strings; each list holds row indexes in ascending order,
        // because rows are scanned from 0.
        Map<String, List<Integer>> allMap = new HashMap<>(size);
        for (int i=0; i < size; i++) {
            RequireRowData requireRowData = requireTbl.fetchRow(i);
            Object mId = requireRowData.getValue(DefaultField.RequireField.MATERIAL.getName());
            String mIdStr = String.valueOf(mId);
            // String.valueOf turns a null material into "null", so both a missing material and
            // material 0 are excluded.
            if ("null".equals(mIdStr) || "0".equals(mIdStr)) {
                continue;
            }

            Object org = requireRowData.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName());
            String orgStr = String.valueOf(org);
            if (org == null || StringUtils.isBlank(orgStr)) {
                continue;
            }

            String exp = MRPUtil.convert(requireRowData.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()), "");
            if (!StringUtils.isEmpty(exp) && MRPUtil.hasException(exp) ){
                continue;
            }

            //是否按库存补货的
            if (MRPUtil.convert(requireRowData.getValue(DefaultField.RequireField.ISSTOCK.getName()), Boolean.FALSE)) {
                continue;
            }

            // getOrDefault followed by put acts like computeIfAbsent: the new list is stored only
            // when the organization is first seen.
            List<Integer> list = allMap.getOrDefault(orgStr, new ArrayList<>());
            list.add(i);
            allMap.put(orgStr, list);
        }

        for(Map.Entry<String, List<Integer>> entry : allMap.entrySet()){
            List<Integer> list = entry.getValue();
            //存储合并的需求数据，key为选择的字段拼出来的字符串，value为需求数据下标
            Map<String, Integer> newDataMap = new HashMap<>();

            //存储同一组需求日期（需求日期合并时有用）
            Long[] reqDateSortArray = new Long[list.size()+1];
            // The array has one slot more than the group size; the int it returns is passed on
            // with the array to requireDataMergeByGroupAttr.
            int i = getReqDateSortArray(list, reqDateSortArray);

            Object ruleId = loadReqOrgMergeRule(entry.getKey());
            // The log labels the value "mid", but it holds the organization key of the group.
            logger.warn(String.format("ctxid: %s, mrprunner mid: %s, ruleid: %s", ctx.getMRPContextId(), entry.getKey(), ruleId));
            // An organization with no rule, or with rule id 0, keeps its rows unmerged.
            if (ruleId == null || "0".equals(ruleId.toString())) {
                continue;
            }
            MergeDataTable mergeDataTable = ctx.createMergeTable(String.valueOf(ruleId));
            BigDecimal splitBatch = mergeDataTable.getSplitBatch();

            //满足一个合并规则的分组需求数据
            requireDataMergeByGroupAttr(list, mergeDataTable, newDataMap, reqDateSortArray, i);

            //按拆分批量合并数据
            requireDataMergeBySplitBatch(newDataMap, splitBatch);
        }
    }

    @Override
    protected void saveMergeBillNum(RequireRowData fromRow, RequireRowData toRow) {
        int billIdx = ctx.requireDatas().getColIdx().get(DefaultField.RequireField.BILLID.getName());
        int billEntryIdx = ctx.requireDatas().getColIdx().get(DefaultField.RequireField.BILLENTRYID.getName());
        // Each key has the form "billId_entryId" and names the row that was merged away; vKey
        // names the row it was merged into.
        String key = fromRow.get(billIdx)+"_"+fromRow.get(billEntryIdx);
        String vKey = toRow.get(billIdx)+"_"+toRow.get(billEntryIdx);

        Map<String, List<String>> merges = null;
        final String cache_merge_key = "allocationMergeBills";
        // Every call reads the whole map from the cache, adds one pair and writes the whole map
        // back.
        String mergeStr = MRPCacheManager.getInst().getData(ctx,cache_merge_key);
        if(mergeStr == null){
            merges = new HashMap<>();
        } else {
            merges = JSON.parseObject(mergeStr,Map.class);
        }
        // A source row merged more than once adds each target to its list, in call order.
        List<String> list = merges.computeIfAbsent(key, k -> new ArrayList<>());
        list.add(vKey);
        MRPCacheManager.getInst().putData(ctx, cache_merge_key, JSON.toJSONString(merges));
    }

    private Object loadReqOrgMergeRule(String orgId){
        if(orgId != null) {
            // Long.valueOf expects the group key to be numeric; only records that are enabled and
            // have status "C" are loaded.
            DynamicObject[] doc = BusinessDataServiceHelper.load("mrp_orgmerge", "createorg,mergerule", new QFilter[]{
                    new QFilter("createorg", "=", Long.valueOf(orgId)),
                    new QFilter("enable", "=", "1"),
                    new QFilter("status", "=", "C")
            });
            if (doc != null && doc.length > 0) {
                // When several records match, only the first one's merge rule is used.
                return doc[0].getDynamicObject("mergerule").getPkValue();
            }
        }
        return null;
    }
}
