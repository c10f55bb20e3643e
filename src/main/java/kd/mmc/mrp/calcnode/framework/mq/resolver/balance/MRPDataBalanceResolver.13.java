/*
 * Turns one supply row from an MRP balance run into a flat map of output columns, one key per
 * column. putSupplyDetail is the entry point: it writes the benchmark or replacement group number,
 * lets the static putSupply copy and derive the supply fields, then gives an optional net-demand
 * plugin the last word on the map. putSupply uses services from the environment provider:
 * RequireDataModel for a default bill entity, the BOM data for low-level codes, and plan-tag
 * lookup. buildSupplyDetail and appendValue build a readable summary string from the row's bill
 * type and key fields.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.balance;

import java.math.BigDecimal;
import java.util.HashMap;
import kd.bos.dataentity.resource.ResManager;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.strategy.BillAdjustStrategy;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.utils.MRPUtil;
import kd.sdk.mmc.mrp.extpoint.IMRPCalcNetDemandPlugin;

public class MRPDataBalanceResolver implements IEventResolver {

    //store benchMark information
    protected boolean isBenchMarkBalance = false;
    /**
     * Shared state that putSupplyDetail writes into every entry. Both are protected and never
     * changed in this class, so anything that changes them must do so before putSupplyDetail runs;
     * by default the empty group number goes under "replace_packageno".
     */
    protected String benchMarkGroupNo = "";
    /**
     * The order matters: the group key and the putSupply fields are written first, so the plugin
     * sees a complete entry and can overwrite any key.
     */
    protected void putSupplyDetail(IMRPEnvProvider ctx, HashMap<String, Object> entry, RowData supply, int llc) {
        entry.put(isBenchMarkBalance ? "benchmarkgroup" : "replace_packageno", benchMarkGroupNo);

        putSupply(ctx, entry, supply, llc);

        // 供需项是否计算净需求
        IMRPCalcNetDemandPlugin imrpCalcNetDemandPlugin = ctx.getMRPCalcNetDemandPlugin();
        // The plugin is optional; without one, the entry holds only the fields set here.
        if (imrpCalcNetDemandPlugin != null) {
            imrpCalcNetDemandPlugin.putSupplyDetail(ctx.getMrpSdkEnv(), entry, supply, llc);
        }
    }

    /**
     * Static, so it can be called without a resolver instance; llc is the low-level code of the
     * current calculation and is stored both raw and resolved.
     */
    public static void putSupply(IMRPEnvProvider ctx, HashMap<String, Object> entry, RowData supply, int llc) {
        RequireDataModel requireDataModel = (RequireDataModel) ctx.getService(RequireDataModel.class);
        String outputType = requireDataModel.getOutputType();
        // Kept non-null for the co-product label comparison further down.
        String supplyType = "";
        if (null != supply.getValue(DefaultField.CommonField.__MODEL_NUMBER__.name())) {
            supplyType = (String) supply.getValue(DefaultField.CommonField.__MODEL_NUMBER__.name());
        }
        entry.put("supplybilltype", supply.getValue(DefaultField.CommonField.__MODEL_NUMBER__.name()));
        // A row without a bill entity falls back to the output type of the RequireDataModel
        // service.
        if (supply.getValue(DefaultField.SupplyField.BILL_ENTITY.getName()) != null) {
            entry.put("supplybillf7", supply.getValue(DefaultField.SupplyField.BILL_ENTITY.getName()));
        } else {
            entry.put("supplybillf7", outputType);
        }
        entry.put("ishandle", Boolean.FALSE);
        entry.put("supmaterial", supply.getValue(DefaultField.SupplyField.MATERIAL.getName()));
        entry.put("suppriority", supply.getValue(DefaultField.SupplyField.__PRIORITY_LEVEL__.getName()));

        entry.put("supplyqty", supply.getValue(DefaultField.SupplyField.QTY.getName()));
        entry.put("originsupplyqty", supply.getValue(DefaultField.SupplyField.ORIGINQTY.getName()));
        entry.put("supplybillid", supply.getValue(DefaultField.SupplyField.BILLID.getName()));
        entry.put("supplybillno", supply.getValue(DefaultField.SupplyField.BILLNUMBER.getName()));
        entry.put("supplydate", supply.getValue(DefaultField.SupplyField.DATE.getName()));
        entry.put("supplybillentryid", supply.getValue(DefaultField.SupplyField.BILLENTRYID.getName()));
        // A missing flag counts as false. When the supply is occupied at inventory level, all
        // adjustment output is suppressed: no adjust date, the NONE alias, and zero quantity.
        Boolean isInvOccupy = MRPUtil
                .convert(supply.getValue(DefaultField.SupplyField._IS_INV_LEVEL_OCCUPIED_.getName()), Boolean.FALSE);

        entry.put("adjustdate", isInvOccupy ? null : supply.getValue(DefaultField.SupplyField.__ADJUST_PLAN_DATE__
                .name()));
        // A missing adjust flag defaults to NONE's value, so a row with no adjust data gets the
        // NONE suggestion and zero adjustqty.
        int flag = (Integer) MRPUtil.convert(supply.getValue(DefaultField.SupplyField.__ADJUST_FLAG__.name()),
                BillAdjustStrategy.NONE.getValue());
        entry.put("adjustsuggest", isInvOccupy ? BillAdjustStrategy.NONE.getAlias() : BillAdjustStrategy
                .parseInt(flag).getAlias());
        // Both conditions must hold. For example, a non-NONE flag with isInvOccupy true still
        // writes BigDecimal.ZERO.
        if (flag != BillAdjustStrategy.NONE.getValue() && !isInvOccupy) {
            entry.put("adjustqty", supply.getValue(DefaultField.SupplyField.__ADJUST_QTY__.name()));
        } else {
            entry.put("adjustqty", BigDecimal.ZERO);
        }

        entry.put("supplybillentryseq", supply.getValue(DefaultField.SupplyField.BILLENTRYSEQ.getName()));
        entry.put("sexpmsg", supply.getValue(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName()));
        entry.put("sexpnumber", supply.getValue(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName()));

        entry.put("supplydetail", buildSupplyDetail(supply));

        entry.put("warehouse", supply.getValue(DefaultField.SupplyField.WAREHOUSE.getName()));
        entry.put("location", supply.getValue(DefaultField.SupplyField.STOCKLOT.getName()));
        entry.put("invpriority", supply.getValue(DefaultField.SupplyField.__SUPPLY_PRIORITY__.getName()));

        entry.put("supplyorg", supply.getValue(DefaultField.SupplyField.SUPPLYORGUNIT.getName()));
        // "llc" holds, as a string, what bomDatas().getMaterialOrigLLc returns for the material
        // and the passed llc. "calc_llc" keeps the calculation's own level as an int.
        entry.put("llc", String.valueOf(ctx.bomDatas().getMaterialOrigLLc(String.valueOf((Object) supply
                .getValue(DefaultField.SupplyField.MATERIAL.getName())), llc)));
        entry.put("calc_llc", llc);
        entry.put("supplyoperator", supply.getValue(DefaultField.SupplyField.SUPPLYOPERATOR.getName()));
        // Two forms of the plan tag: "supplantag" gets the value from setPlanTag, and
        // "cache_supplantag" keeps the raw tag as a long, 0 when the row has none.
        entry.put("supplantag", setPlanTag(ctx, supply.getValue(DefaultField.SupplyField.SUPPLANTAG.getName())));
        long planTag = 0;
        if (supply.getValue(DefaultField.SupplyField.SUPPLANTAG.getName()) != null) {
            planTag = (Long) MRPUtil.convert(supply.getValue(DefaultField.SupplyField.SUPPLANTAG.getName()), 0L);
        }
        entry.put("cache_supplantag", planTag);
        entry.put("suptracknumber", supply.getValue(DefaultField.SupplyField.TRACKNUMBER.getName()));
        entry.put("supplystorage", supply.getValue(DefaultField.SupplyField.OWNER.getName()));
        entry.put("supplyauxpty", supply.getValue(DefaultField.SupplyField.MATERIALFLEXPROPS.getName()));
        // A null value becomes the text "null" here. Rows whose model number equals the localized
        // label under key MRPDataBalanceResolver_5 then have it replaced with the char '1'.
        entry.put("copsupply", String.valueOf((Object) supply.getValue(DefaultField.SupplyField.COPSUPPLY.getName())));
        if (ResManager.loadKDString("新建计划订单（联副产品）", "MRPDataBalanceResolver_5", "mmc-mrp-mservice-calcnode").equals(supplyType)) {
            entry.put("copsupply", '1');
        }

        entry.put("supflexmetricid", supply.getValue(DefaultField.SupplyField.FLEXMETRICID.getName()));
        entry.put("supflexmetricval", supply.getValue(DefaultField.SupplyField.FLEXMETRICVALUE.getName()));
        entry.put("supplyproject", supply.getValue(DefaultField.SupplyField.PROJECTNUMBER.getName()));

        entry.put("supplysupplier", supply.getValue(DefaultField.SupplyField.SUPPLIER.getName()));
        // A positive plan scope wins; 0 or a missing value (converted to 0L) falls back to the
        // dynamic plan scope.
        Long planScope = (Long) MRPUtil.convert(supply.getValue(DefaultField.SupplyField.PLANSCOPE.getName()), 0L);
        entry.put("supplyplanscope",
                planScope > 0L ? planScope : supply.getValue(DefaultField.SupplyField.DYNAMIC_PLANSCOPE.getName()));

        // Read through getBigDecimal rather than getValue, unlike most fields above.
        entry.put("onworkqty4sup", supply.getBigDecimal(DefaultField.SupplyField.ONWORKQTY.getName()));
        entry.put("receiveqty4sup", supply.getBigDecimal(DefaultField.SupplyField.PICKEDQTY.getName()));
        entry.put("calc_seq", supply.getValue(DefaultField.SupplyField.__BALANCE_CALC_SEQ__.getName()));

        entry.put("supplyadjustsourcebillno", supply.getValue(DefaultField.SupplyField.ADJUST_SOURCE_BILLNO
                .getName()));
        entry.put("supplysourceentity", supply.getValue(DefaultField.SupplyField.SOURCEENTITY.getName()));

        // lock supply
        entry.put("locksupply", supply.getValue(DefaultField.SupplyField.LOCKSUPPLY.getName()));
        // init supply innersupplyorg
        entry.put("innersupplyorg", supply.getValue(DefaultField.SupplyField.INNERSUPPLYORG.getName()));
        // WBS维度
        entry.put("supplywbs", MRPUtil
                .convert(supply.getValue(DefaultField.SupplyField.WBS.getName()), (Long) 0L));
    }

    /**
     * Looks up the plan-tag info for the string form of the tag (a null tag is looked up as
     * "null") and returns element 1 of the result array.
     */
    private static Object setPlanTag(IMRPEnvProvider ctx, Object obj) {
        String[] strs = ctx.getPlanTagInfo(String.valueOf(obj));
        return strs[1];
    }

    /**
     * 拼接供给明细文本，列出主要的依据数据
     */
    public static String buildSupplyDetail(RowData supply) {
        // A missing bill entity becomes the text "null", which matches no branch, so such rows
        // fall through to the storage check or the plain bill-number form.
        String bt = String.valueOf((Object) supply.getValue(DefaultField.SupplyField.BILL_ENTITY.getName()));
        StringBuilder sb = new StringBuilder();
        // Each known bill type gets a short prefix and two segments. For example, a purchase order
        // numbered PO01 with entry seq 3 gives "PO_PO01_3".
        if ("pm_purapplybill".equals(bt)) {
            sb.append("PR");
            appendValue(supply, DefaultField.SupplyField.BILLNUMBER, sb);
            appendValue(supply, DefaultField.SupplyField.BILLENTRYSEQ, sb);
        } else if ("pm_purorderbill".equals(bt)) {
            sb.append("PO");
            appendValue(supply, DefaultField.SupplyField.BILLNUMBER, sb);
            appendValue(supply, DefaultField.SupplyField.BILLENTRYSEQ, sb);
        } else if ("im_inv_realbalance".equals(bt)) {
            sb.append("OH");
            appendValue(supply, DefaultField.SupplyField.WAREHOUSENAME, sb);
            appendValue(supply, DefaultField.SupplyField.LOCATIONNAME, sb);
        } else if ("pom_mftorder".equals(bt)) {
            sb.append("WIP");
            appendValue(supply, DefaultField.SupplyField.BILLNUMBER, sb);
            appendValue(supply, DefaultField.SupplyField.BILLENTRYSEQ, sb);
        } else if ("pom_mftstock".equals(bt)) {
            sb.append("WIP_R");
            appendValue(supply, DefaultField.SupplyField.BILLNUMBER, sb);
            appendValue(supply, DefaultField.SupplyField.BILLENTRYSEQ, sb);
        } else if (MRPUtil.convert(supply.getValue(DefaultField.SupplyField.ISSTORAGEDATA.getName()), Boolean.FALSE)) {
            //balance may have supply which is empty and which from onhand storages
            sb.append("OH");
            // Rows flagged as storage data are summarized like on-hand balances even when their
            // bill entity is not the balance entity, for example "OH_WH1_A1".
            appendValue(supply, DefaultField.SupplyField.WAREHOUSENAME, sb);
            appendValue(supply, DefaultField.SupplyField.LOCATIONNAME, sb);
        } else {
            // Unknown types get no prefix: the bill number is appended directly ("null" when
            // absent), for example "B01_2".
            sb.append((Object) supply.getValue(DefaultField.SupplyField.BILLNUMBER.getName()));
            appendValue(supply, DefaultField.SupplyField.BILLENTRYSEQ, sb);
        }
        return sb.toString();
    }

    /**
     * Always appends one underscore before the segment, so each field adds exactly one "_value"
     * part. A missing value is shown as the localized placeholder loaded under key
     * MRPDataBalanceResolver_4, never as "null".
     */
    private static void appendValue(RowData supply, DefaultField.SupplyField field, StringBuilder sb) {
        sb.append('_');
        String value;
        if (supply.getValue(field.getName()) != null) {
            value = String.valueOf((Object) supply.getValue(field.getName()));
            sb.append(value);
        } else {
            sb.append(ResManager.loadKDString("未设置", "MRPDataBalanceResolver_4", "mmc-mrp-mservice-calcnode"));
        }
    }

}
