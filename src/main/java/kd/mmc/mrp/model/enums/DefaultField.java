/*
 * Column names of the requirement, supply and BOM tables. getName() is the column key the tables
 * index their columns by: the internal columns (names starting with "_") keep their own name,
 * every other column is "entryentity." plus its lower-case name, except the requirement date and
 * quantity, which the requirement record entity stores as billdate and demandqty. CommonField
 * names (name()) are columns every table carries.
 */
package kd.mmc.mrp.model.enums;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Holds no state of its own: the four field enums, the column-name rule they share, and two
 * lookups that tell a column's value type. The private constructor keeps it from being
 * instantiated.
 */
public final class DefaultField {
    /**
     * Prefix for every derived entry column. The explicit keys of RequireField.DATE and QTY start
     * with it too, so every key that is not internal shares it. As a compile-time constant it is
     * inlined, so columnName can use it while the enums are still being built.
     */
    private static final String ENTRY_PREFIX = "entryentity.";

    private DefaultField() {
    }

    /**
     * The quantity columns: their values are BigDecimal. A holder class, so the set is built after
     * the field enums (whose names it reads) are.
     */
    private static final class DecimalColumns {
        /**
         * Holds getName() keys, not enum names, so RequireField.QTY adds entryentity.demandqty
         * while SupplyField.QTY adds entryentity.qty. Keys that two tables share collapse into one
         * entry: RequireField.YIELD and SupplyField.YIELD both map to entryentity.yield, as does
         * BOMField.YIELD. The check therefore answers for the column string, whichever table it
         * came from. The set is built on the first isDecimalColumn call, when the holder class
         * loads.
         */
        static final Set<String> NAMES = new HashSet<>(Arrays.asList(RequireField.QTY.getName(),
                RequireField.STAND_QTY.getName(), RequireField.MAX.getName(), RequireField.MIN.getName(),
                RequireField.REORDERPOINT.getName(), RequireField.ONWORKQTY.getName(), RequireField.PICKEDQTY.getName(),
                RequireField.REPLACERATIO.getName(), RequireField.YIELD.getName(), RequireField.__CHILDQTY__.getName(),
                RequireField.__CHILDFIXSCRAP__.getName(), RequireField.__DEPENDENT_UNIT_QTY__.getName(),
                RequireField.__DYNAMICSCRAPRATIO__.getName(), RequireField.__FIXSCRAP__.getName(),
                RequireField.__INTERNAL_SURPLUS_QTY__.getName(), RequireField.__MERGE_REQQTY_.getName(),
                RequireField.__REAL_QUATA__.getName(), RequireField.__REPLACE_QTY__.getName(),
                RequireField.__SUPPLY_QTY__.getName(), RequireField.__UNUSED_REC_QTY__.getName(),
                SupplyField.QTY.getName(), SupplyField.ORIGINQTY.getName(), SupplyField.YIELD.getName(),
                SupplyField.__ADJUST_QTY__.getName(), SupplyField.__INTERNALE_SRC_QTY__.getName(),
                BOMField.CHILDQTY.getName(), BOMField.CHILDNUMERATOR.getName(), BOMField.CHILDDENOMINATOR.getName(),
                BOMField.CHILDFIXEDSCRAP.getName(), BOMField.CHILDSCRAPRATE.getName()));
    }

    /** Whether the column holds quantities (BigDecimal values). */
    public static boolean isDecimalColumn(String column) {
        // Matches the full key exactly. The bare enum name "QTY", an upper-case key or null all
        // give false. A new quantity column must have its getName() added to the set above, or
        // this returns false for it.
        return DecimalColumns.NAMES.contains(column);
    }

    /** The day-count columns: their values are Integer (the steps cast them so). */
    private static final class IntegerColumns {
        /**
         * Loaded on the first isIntegerColumn call, independently of the decimal set. As listed,
         * no key is in both sets, so a column is at most one of the two kinds. Example:
         * BOMField.CHILDPRODUCEDELAYTIME contributes entryentity.childproducedelaytime.
         */
        static final Set<String> NAMES = new HashSet<>(Arrays.asList(BOMField.CHILDPRODUCEDELAYTIME.getName(),
                RequireField.FIXEDLEADDAYS.getName(), RequireField.DYNAMICLEADDAYS.getName(),
                RequireField.PREPROCESSDAYS.getName(), RequireField.POSTPROCESSDAYS.getName()));
    }

    /** Whether the column holds day counts (Integer values). */
    public static boolean isIntegerColumn(String column) {
        // Same exact-key rule as isDecimalColumn. A column in neither set gives false from both
        // checks.
        return IntegerColumns.NAMES.contains(column);
    }

    /**
     * Derives the column key from an enum name. A leading underscore marks an internal column,
     * which is kept verbatim: __BOMID__ and _LAST_DATE_ stay as they are, while MATERIAL becomes
     * entryentity.material.
     */
    private static String columnName(String name) {
        return name.startsWith("_") ? name : ENTRY_PREFIX + name.toLowerCase(Locale.ENGLISH);
    }

    /**
     * 需求字段
     */
    public enum RequireField {
        /**
         * Constants without an argument use the no-arg constructor, so columnName supplies their
         * key: ADJUST_SOURCE_BILLNO gives entryentity.adjust_source_billno.
         */
        ADJUST_SOURCE_BILLNO,
        BASEUNIT,
        BATCHPOLICY,
        BATCHPOLICYRICHDATE,
        BENCHMARK,
        BILLENTRYID,
        BILLENTRYSEQ,
        BILLID,
        BILLNUMBER,
        BILL_ENTITY,
        BOMNUMBER,
        CONFIGPROPERTIES,
        CONFIGUREDCODE,
        CONSISTSUPPLIERS,
        CPSREPLACETYPE,
        /**
         * The explicit key bypasses columnName, which would give entryentity.date.
         * SupplyField.DATE has no such override and keeps entryentity.date, so the same constant
         * name means different columns in the two tables.
         */
        DATE("entryentity.billdate"),
        DEFAULT_PLAN_STRATEGY,
        DEMANDMERGERULE,
        DEMAND_CATEGORY,
        DEMAND_SUPPLY_STRATEGY,
        DEPEND_SOURCE_BILLNO,
        DYNAMICBATCH,
        DYNAMICCYCLE,
        DYNAMICLEADDAYS,
        ECN,
        ENTRYREQUIRETYPE,
        EXCEPTIONMESSAGE,
        EXCEPTIONNUMBER,
        FIXEDLEADDAYS,
        FIXEDPERIOD,
        FLEXMETRICID,
        FLEXMETRICVALUE,
        GROUPREPCLASS,
        INSPECTLEADDAYS,
        INVALIDDATE,
        ISBYQTY,
        ISDEPENDENT,
        ISDEPENTREQ,
        ISINCREMENT,
        ISJUMPSUPPLY,
        ISMPSREQUIRE,
        ISRATIOSPLIT,
        ISREPLACE,
        ISREPLACEPLANMM,
        ISSTOCK,
        ISSTOCKALLOT,
        ISVARIANT,
        IS_GEN_RESERVE,
        IS_INV_WATER_LEVEL,
        IS_PROJECT_MATCH,
        IS_TRACK_MATCH,
        IS_VIRTUAL_REQUIRE,
        IS_WBS_MATCH,
        LEADTYPE,
        LOT,
        MATERIAL,
        MATERIALATTR,
        MATERIALFLEXPROPS,
        MATERIALMFTINFO,
        MAX,
        MFTVERSION,
        MIN,
        ONWORKQTY,
        OWNER,
        PARENT_BOMNUMBER,
        PARENT_REQUIRETYPE,
        PARENT_STRATEGY,
        PICKEDQTY,
        PLANMODE,
        PLANSCOPE,
        PLAN_STRATEGY,
        POSTPROCESSDAYS,
        PREPROCESSDAYS,
        PRODUCT,
        PRODUCTIONORGUNIT,
        PRODUCT_FAMILY,
        PRODUCT_LINE,
        PRODUCT_MODEL,
        PRODUCT_SERIES,
        PROJECTNUMBER,
        /**
         * Overridden the same way. The decimal set holds both this key, entryentity.demandqty, and
         * entryentity.qty from SupplyField.QTY.
         */
        QTY("entryentity.demandqty"),
        REORDERPOINT,
        REPLACEGROUP,
        REPLACEMETHOD,
        REPLACEPLAN,
        REPLACEPRIORITY,
        REPLACERATIO,
        REPLACESTRA,
        REQUIREOPERAOTR,
        REQUIRETYPE,
        RESERVEDTYPE,
        RESERVE_BILLENTRYID,
        RESERVE_BILLENTRYSEQ,
        RESERVE_BILLID,
        RESERVE_BILLNO,
        SAFEINVTYPE,
        SOURCEENTITY,
        SPECIFIEDPERIOD,
        STAND_QTY,
        SUPLEADDAY,
        SUPPLIER,
        SUPPLIER_ORG,
        SUPPLIER_SHIPPING,
        SUPPLIER_WAREHOUSE,
        SUPPLYBILLID,
        SUPPLYORGUNIT,
        SUPPLY_MATERIALFLEXPROPS,
        SUPPLY_NETWORK,
        SUPPLY_STRATEGY,
        SUPPLY_TRACKNUMBER,
        SUPPLY_WBS,
        TOP_REQUIRE_DATE,
        TRACKNUMBER,
        WAREHOUSE,
        WBS,
        WORKCENTER,
        YIELD,
        /**
         * A single leading underscore is enough for columnName to treat the name as internal, so
         * this key is _LAST_DATE_ with no prefix.
         */
        _LAST_DATE_,
        __BALANCE_CALC_SEQ__,
        __BATCHPOLICY_BILLNUMBER__,
        __BENCHMARK_CHILD_REQUIRE_KEY__,
        __BENCHMARK_REQUIRE_KEY__,
        __BENCHMARK_STRUCT__,
        __BENCHMARK_SUB_REQUIRE_KEY__,
        __BENCH_OLD_MATERIAL__,
        __BENCH_TYPE__,
        __BOMID__,
        __BOM_ENTRYID__,
        __BOM_IDX__,
        __BOM_VERSION__,
        __CHILDAMTTYPE__,
        __CHILDDENOMINATOR__,
        __CHILDFIXSCRAP__,
        __CHILDINVALIDDATE__,
        __CHILDMATERIALPLAN__,
        __CHILDNUMERATOR__,
        __CHILDQTY__,
        __CHILDSUPPLYTYPE__,
        __CHILDTYPE__,
        __CHILDVALIDDATE__,
        __CHILD_IS_INC_REQ__,
        __COMBINATION_REPLACE_SUB_REQUIRE__,
        __COPOPERATION__,
        __COPTYPE__,
        __DEPENDENT_UNIT_QTY__,
        __DYNAMICSCRAPFORMULA__,
        __DYNAMICSCRAPRATIO__,
        __END_DATE__,
        __ENTRYAUXPROPERTY__,
        __EXIST_KEYPART__,
        __FIXSCRAP__,
        __INTERNAL_OCCUPY_SUPPLY__,
        __INTERNAL_SURPLUS_QTY__,
        __INTERNAL_TRANSFER_UUID__,
        __INVLEVEL_BILLNUMBER__,
        __INVLEVEL_REQUIRE__,
        __INV_PO_QTY__,
        __ISDEPENDENT__,
        __ISONWORK__,
        __IS_CALC_REQUIRE__,
        __IS_EXPANDABLE__,
        __IS_INTERNAL_GROSS_DEMAND__,
        __IS_KEYPART__,
        __IS_MERGE_,
        __IS_SRC_INTERNAL_,
        __IS_SUB_INTERNAL_,
        __LEADTIME__,
        __MAIN_REPLACE_RATIO__,
        __MATERIALPLAN__,
        __MERGE_REQBILL_ENTRYID_,
        __MERGE_REQBILL_ENTRYSEQ_,
        __MERGE_REQBILL_ID_,
        __MERGE_REQBILL_NUM_,
        __MERGE_REQQTY_,
        __ORDER_DATE__,
        __ORIGIN_DEMAND_DATE__,
        __ORIGIN_REQUIRE_ORG__,
        __PARENT_BOMID__,
        __PARENT_MATERIAL__,
        __PARENT_REPLACE_KEY__,
        __PLAN_TAG__,
        __PO_ID__,
        __PRIORITY_LEVEL__,
        __QUOTA_SUPPLIER__,
        __REAL_PARENT_MATERIAL__,
        __REAL_QUATA__,
        __REMARK__,
        __REPLACE_KEY__,
        __REPLACE_QTY__,
        __REPLACE_REQUIRE_KEY__,
        __REPLACE_STRUCT__,
        __REPLACE_SUB_REQUIRE_KEY__,
        __REQUIRE_ORG_CHAIN__,
        __REQUIRE_SOURCE__,
        __SCRAPRATIO__,
        __SRC_DATE__,
        __START_DATE__,
        __SUPPLY_IDX__,
        __SUPPLY_QTY__,
        __TOP_REQ_SOURCE_BILL_NO__,
        __UNUSED_REC_QTY__;

        /**
         * The column key, fixed for each constant when the enum class initializes; getName returns
         * it unchanged.
         */
        private final String name;

        /**
         * Runs once per constant during enum initialization. Constants declared with an argument
         * use the other constructor instead.
         */
        RequireField() {
            // An enum constructor may call DefaultField's static columnName; only the enum's own
            // static fields are off limits here.
            this.name = columnName(name());
        }

        /**
         * Only DATE and QTY use this constructor. The key is stored as given, with no prefix or
         * lower-casing, so it must already be the full key.
         */
        RequireField(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * 供应字段
     */
    public enum SupplyField {
        ADJUST_SOURCE_BILLNO,
        BASEUNIT,
        BILLENTRYID,
        BILLENTRYSEQ,
        BILLID,
        BILLNUMBER,
        BILL_ENTITY,
        CONFIGUREDCODE,
        COPSUPPLY,
        DATE,
        DYNAMIC_PLANSCOPE,
        FLEXMETRICID,
        FLEXMETRICVALUE,
        INNERSUPPLYORG,
        ISONWORK,
        ISSTORAGEDATA,
        IS_PROJECT_MATCH,
        IS_TRACK_MATCH,
        IS_WBS_MATCH,
        LOCATIONNAME,
        LOCKSUPPLY,
        MATERIAL,
        MATERIALATTR,
        MATERIALFLEXPROPS,
        ONWORKQTY,
        ORIGINQTY,
        OWNER,
        PICKEDQTY,
        PLANSCOPE,
        PROJECTNUMBER,
        QTY,
        SOURCEENTITY,
        STOCKLOT,
        STOCKSTATUS,
        STOCKTYPE,
        SUPPLANTAG,
        SUPPLIER,
        SUPPLYOPERATOR,
        SUPPLYORGUNIT,
        TRACKNUMBER,
        WAREHOUSE,
        WAREHOUSENAME,
        WBS,
        YIELD,
        _IS_INV_LEVEL_OCCUPIED_,
        _IS_RESERVE_SUPPLY_,
        __ADJUST_FLAG__,
        __ADJUST_PLAN_DATE__,
        __ADJUST_QTY__,
        __BALANCE_CALC_SEQ__,
        __EXCEPTIONMESSAGE__,
        __EXCEPTIONNUMBER__,
        __HAS_WHOLE_ADJUST__,
        __INNER_PURCHASE__,
        __INTERNALE_SRC_QTY__,
        __INV_REQUIRE_KEY_,
        __IS_OCCUPIED__,
        __IS_REPLACE__,
        __MANUAL_CREATE_COP__,
        __MARK_SUPPLY_OPT__,
        __PRIORITY_LEVEL__,
        __SPLIT_SRC_ID__,
        __SUPPLY_PRIORITY__,
        __VIRTUAL_SUPPLY__,
        __WASTE_STORAGE_DEAL_TIME__,
        __WHOLE_ADJUST_FIRST_SPLIT__;

        /**
         * SupplyField has only the deriving constructor, so every key here follows columnName.
         * This includes _IS_INV_LEVEL_OCCUPIED_ and _IS_RESERVE_SUPPLY_, which stay unprefixed.
         */
        private final String name;

        SupplyField() {
            this.name = columnName(name());
        }

        public String getName() {
            return name;
        }
    }

    /**
     * BOM字段
     */
    public enum BOMField {
        BENCHMARK,
        BOMENTRYSEQ,
        BOMID,
        BOMNUMBER,
        BOMVERSION,
        CHILDAMTTYPE,
        CHILDBOMVERSION,
        CHILDDENOMINATOR,
        CHILDECN,
        CHILDFIXEDSCRAP,
        CHILDINVALIDDATE,
        CHILDLOCATION,
        CHILDMATERIAL,
        CHILDMATERIALATTR,
        CHILDNUMERATOR,
        CHILDPRODUCEDELAYTIME,
        CHILDPRODUCTORGUNIT,
        CHILDQTY,
        CHILDSCRAPRATE,
        CHILDSUPPLYORGUNIT,
        CHILDSUPPLYTYPE,
        CHILDTYPE,
        CHILDUNIT,
        CHILDVALIDDATE,
        CHILDWAREHOUSE,
        CONFIGUREDCODE,
        COPOPERATION,
        COPTYPE,
        CPSREPLACETYPE,
        ECN,
        ENTRYCONFIGUREDCODE,
        ENTRYID,
        ENTRYMATERIALFLEXPROP,
        FEATURETYPE,
        GROUPREPCLASS,
        ISBYQTY,
        ISJUMP,
        ISPASSREQ,
        ISRATIOSPLIT,
        ISREPLACE,
        ISREPLACEPLANMM,
        ISSUPERBOM,
        ISTIEREDQTY,
        MATERIAL,
        MATERIALFLEXPROPS,
        PRODUCTORGUNIT,
        REMARK,
        REPLACEGROUP,
        REPLACEMETHOD,
        REPLACEPLAN,
        REPLACEPRIORITY,
        REPLACERATIO,
        REPLACESTRA,
        SUPPLYORGUNIT,
        WASTAGERATE,
        WASTAGERATEFORMULA,
        WBS,
        YIELD,
        __EXIST_KEYPART__,
        __IS_KEY_MATERIAL__,
        __SUPER_BOMID__;

        /**
         * Same rule as SupplyField: every key derives from name(). For example, CHILDQTY gives
         * entryentity.childqty and __SUPER_BOMID__ stays unchanged.
         */
        private final String name;

        BOMField() {
            this.name = columnName(name());
        }

        public String getName() {
            return name;
        }
    }

    /**
     * 各表共有的内部列（按name()使用）
     */
    public enum CommonField {
        /**
         * CommonField has no getName, so callers use name(). For these double-underscore names
         * that equals what columnName would give, so both ways produce the same key.
         */
        __MODEL_ID__,
        __MODEL_NUMBER__
    }
}
