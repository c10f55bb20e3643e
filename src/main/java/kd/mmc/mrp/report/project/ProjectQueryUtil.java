/*
 * Builds the ORM select lists, filters and month/week date columns used by the project
 * material-shortage reports, and sends batched work to the MRP cache and message queue. Each query
 * method pairs a private select-list builder with QueryServiceHelper.queryDataSet (or an OrmInput
 * on an algox JobSession) and aliases entry and sub-entry fields to flat column names kept as
 * constants here. Date helpers turn a base date into "yyyy/MM" month labels and a map from yyyyMM
 * keys to week ranges. initColumnList and initColumnListN read that map back, Base64-serialized,
 * from the report's custom parameters and build columns whose field keys match those from
 * parseDateFieldKey. setCreqsourcebillnoRedis and its KD twin run an entry query, then a sub-entry
 * query, and write the rows per material into the MRP Redis store; createEvent and
 * createMaterialEvent split material ids into batches and publish one event per batch. The only
 * mutable shared state is the static _REFS cache of week maps per MRP context id.
 */
package kd.mmc.mrp.report.project;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.event.ass.ASSCreateProjectRPTEvent;
import kd.mmc.mrp.framework.mq.event.ass.ASSMaterialRPTEvent;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

public class ProjectQueryUtil {

    //需求接口表
    public static final String ENTITYNAME_DEMANDBILL = "mrp_demandbill_record";

    /**
     * Default number of month columns; getAllShowDateColumns(Date) passes it to generateMonths.
     */
    public static final int MONTHCOUNT = 9;
    /**
     * Larger month count for callers that pass explicit counts to the three-argument
     * getAllShowDateColumns.
     */
    public static final int KDMONTHCOUNT = 18;
    /**
     * Default number of week ranges (not months) that getAllShowDateColumns(Date) asks
     * generateWeeks for; 50 ranges reach well past the 9 default months.
     */
    public static final int WEEKCOUNT = 50;
    /**
     * Larger week-range count for callers that pass explicit counts.
     */
    public static final int KDWEEKCOUNT = 90;
    //算法用
    private static final String ALGO_KEY = ProjectQueryUtil.class.getName();

    /**
     * Custom-parameter key on ReportQueryParam; its value must be a Base64-serialized Map holding
     * SHOW_MONTH_COLUMNS and SHOW_WEEK_COLUMNS entries, as initColumnList expects.
     */
    static final String ALL_SHOW_DATE_COLUMNS = "allShowDateColumns";
    /**
     * Prefix on every generated date field key, e.g. "date202405" for a month or
     * "date2024050620240512" for a week range.
     */
    static final String DATE_COLUMN_PRE_FIX = "date";
    /**
     * Map key for the List of "yyyy/MM" month strings built by generateMonths.
     */
    public static final String SHOW_MONTH_COLUMNS = "showMonthColumns";
    /**
     * Map key for the Map from Integer yyyyMM keys to lists of "yyyy/MM/dd~yyyy/MM/dd" week ranges
     * built by generateWeeks.
     */
    public static final String SHOW_WEEK_COLUMNS = "showWeekColumns";
    //物料明细BOS
    static final String FLOGNUMBER = "f_lognumber";
    static final String FREQUIREORG = "f_requireorg";
    static final String FPROJECT = "f_project";
    static final String FPRODUCTLINE = "f_productline";
    static final String FREQUIREMATERIAL = "f_requirematerial";
    static final String FSUMTYPE = "f_sumtype";
    static final String ENTITYNAME = "f_entityname";
    static final String TYPE = "f_type";// 非链路 非聚合 0  非链路 聚合 1 链路 非聚合 2 链路聚合 3
    static final String FSTOCKMATERIAL = "f_stockmaterial";// 备货物料
    static final String FSHOWDATA = "f_showdata";// 是否有数据
    public static final String SHOWDATA = "showdata";// 是否有数据
    //物控设置 BOS
    public static final String FPRODUCTFAMILY = "f_productfamily";
    public static final String FPRODUCTSERIES = "f_productseries";
    public static final String FPRODUCTMODEL = "f_productmodel";
    //物料明细
    public static final String ENTRY_ENTITY = "entryentity";
    /**
     * Header field holding the run log id; buildParamFilter and buildSubEntryFilter both match it
     * against the log id passed in.
     */
    public static final String RUN_LOG = "runlog";
    static final String ID = "id";
    static final String MADEITAILD = "materialdetailid";
    /**
     * Alias given to entryentity.id in every select list here, so entry ids arrive under one
     * column name whichever query produced the row.
     */
    public static final String KEY_ENTRY_ID = "materialdetailentryid";
    public static final String DJI_DEMANDPROJECT = "dji_demandproject";
    public static final String PROJECT = "project";
    public static final String REQUIREORG = "requireorg";
    public static final String DJI_PRODUCTLINE = "dji_productline";
    public static final String PRODUCTLINE = "productline";
    public static final String REQUIREMATERIAL = "requirematerial";

    public static final String DJI_PRODUCTHIERARCHY = "dji_producthierarchy";
    public static final String PRODUCTHIERARCHY = "producthierarchy";

    public static final String TOTALCPSQTY = "totalcpsqty";
    public static final String TOTALCPSQTY1 = "totalcpsqty1";
    public static final String REQUIREBILLNO = "requirebillno";
    public static final String REQUIRESEQ = "requireseq";
    static final String REQSOURCEBILLNO = "reqsourcebillno";
    public static final String REQUIREQTY = "requireqty";
    public static final String SUB_ENTRY_ENTITY = "subentryentity";
    static final String CLEVEL = "clevel";//层级
    public static final String CMATERIALATTR = "cmaterialattr";//存货属性
    public static final String CMATERIALID = "cmaterial";//物料id
    static final String CLEADTIME = "cleadtime";//提前期
    public static final String REQUIREDATE = "requiredate";//需求时间
    public static final String CREQUIREDATE = "crequiredate";//需求时间
    public static final String CREQUIREQTY = "crequireqty";//需求数量
    public static final String CSUPPLYTYPEF7 = "csupplytypef7";//供应类型
    public static final String CSUPPLYQTY = "csupplyqty";//供应情况
    public static final String CSUPPLYDATE = "csupplydate";//供应情况
    public static final String CCPSQTY = "ccpsqty";//计划订单量
    public static final String CCPSDATE = "ccpsdate";//计划订单时间
    static final String CADJUSTSOURCEBILLNO = "cadjustsourcebillno";//业务id
    static final String CSUPADJUSTSOURCEBILLNO = "csupadjustsourcebillno";//上级业务id
    public static final String CREQSOURCEBILLNO = "creqsourcebillno";//需求业务id
    public static final String CISSHORTAGE = "cisshortage";//存货短缺
    static final String CSHORTAGETYPE = "cshortagetype";//短缺类型
    static final String CSHORTAGEQTY = "cshortageqty";//短缺数量
    static final String CCPSTYPE = "ccpstype";//计划订单转化类型
    public static final String CISINCREQ = "cisincreq";//存货短缺
    public static final String CPURSHORTAGE="cpurshortage";//存货短缺

    //物料明细主表字段
    //主表
    public static final String CPSDATE = "cpsdate";//供需分析产生时间
    //物料明细子表字段
    public static final String INDEPENDREQUIRE = "independrequire";//独立需求 true
    public static final String STOCKMATERIAL = "stockmaterial";//备货物料


    //创建项目物料短缺的字段

    public static final String RECPSDATE = "recpsdate";
    public static final String RECPSQTY = "recpsqty";
    public static final String ISINCREMENT = "isincrement";


    //需求平台接口字段
    public static final String ISDEPENDENT = "isdependent";//独立相关0-否, 1-是
    public static final String MATERIAL = "material";//物料
    public static final String PRODUCTIONORGUNIT = "productionorgunit";//需求组织
    public static final String PROJECTNUMBER = "projectnumber";//项目编码
    public static final String MRP_DJI_PRODUCTLINE = "mrp_productline";//产品线
    public static final String MRP_ISINCREMENT = "mrp_isincrement";//剩余期间需求标记0-否, 1-是
    public static final String BILLDATE = "billdate";//单据时间
    public static final String DEMANDQTY = "demandqty";//需求数量
    public static final String BILLID = "billid";//业务单据ID
    public static final String BILLENTRYID = "billentryid";//单据分录ID
    public static final String BILLENTRYSEQ = "billentryseq";//单据分录序号
    public static final String BILLNUMBER = "billnumber";//单据编号
    public static final String MRP_BILLID = "mrp_billid";//业务单据ID
    public static final String INCREMENTTYPE = "dji_incrementtype";//需求类别
    public static final String MRP_INCREMENTTYPE = "incrementtype";//需求类别
    public static final String MRP_BILLENTRYID = "mrp_billentryid";//单据分录ID

    //物控设置
    public static final String PRODUCTFAMILY = "productfamily";
    public static final String PRODUCTSERIES = "productseries";
    public static final String PRODUCTMODEL = "productmodel";


    /**
     * Builds the comma-joined select list for the full sub-entry query: entry fields plus
     * subentryentity fields, each aliased to a flat name. This variant reads hierarchy, project
     * and product line from the dji_-prefixed entry fields but aliases them to producthierarchy,
     * project and productline, so rows look like those from getSubEntrySelectFields for those
     * columns.
     */
    private static String getdDJSubEntrySelectFields() {
        List<String> selectFields = new ArrayList<>(40);
        selectFields.add("entryentity.id as " + "materialdetailentryid");
        selectFields.add("entryentity.requireorg as " + "requireorg");//核算组织
        selectFields.add("entryentity.dji_producthierarchy as " + "producthierarchy");//产品族
        selectFields.add("entryentity.dji_demandproject as " + "project");//项目编码
        selectFields.add("entryentity.dji_productline as " + "productline");//产品线
        selectFields.add("entryentity.requirematerial as " + "requirematerial");//需求物料
        selectFields.add("entryentity.independrequire as " + "independrequire");//独立需求
        selectFields.add("entryentity.cpsdate as " + "cpsdate");//供需分析产生时间
        selectFields.add("entryentity.totalcpsqty as " + "totalcpsqty");//总计划订单数量 跟
        selectFields.add("entryentity.reqsourcebillno as " + "reqsourcebillno");//需求业务id
        selectFields.add("entryentity.requireqty as " + "requireqty");//需求数量
        selectFields.add("entryentity.recpsdate as " + "recpsdate");//建议订单时间
        selectFields.add("entryentity.recpsqty as " + "recpsqty");//建议订单数量
        selectFields.add("entryentity.isincrement as " + "isincrement");//剩余期间需求0-否, 1-是
        selectFields.add("entryentity.requiredate as " + "requiredate");//需求时间 跟
        selectFields.add("entryentity.totalcpsqty1 as " + "totalcpsqty1");//总计划订单数量1 跟

        selectFields.add("entryentity.billid as " + "billid");//业务单据ID
        selectFields.add("entryentity.billentryid as " + "billentryid");//单据分录ID
        selectFields.add("entryentity.requirebillno as " + "requirebillno");//需求业务单据号
        selectFields.add("entryentity.requireseq as " + "requireseq");//需求记录行号
        //子entry
        selectFields.add("entryentity.subentryentity.clevel as " + "clevel");//层级
        selectFields.add("entryentity.subentryentity.cmaterialattr as " + "cmaterialattr");//存货属性
        selectFields.add("entryentity.subentryentity.cmaterial as " + "cmaterial");//物料id
        selectFields.add("entryentity.subentryentity.cleadtime as " + "cleadtime");//提前期
        selectFields.add("entryentity.subentryentity.crequiredate as " + "crequiredate");//需求时间
        selectFields.add("entryentity.subentryentity.crequireqty as " + "crequireqty");//需求数量
        selectFields.add("entryentity.subentryentity.csupplytypef7 as " + "csupplytypef7");//供应类型
        selectFields.add("entryentity.subentryentity.csupplyqty as " + "csupplyqty");//供应情况
        selectFields.add("entryentity.subentryentity.csupplydate as " + "csupplydate");//供应时间
        selectFields.add("entryentity.subentryentity.ccpsqty as " + "ccpsqty");//计划订单量
        selectFields.add("entryentity.subentryentity.ccpsdate as " + "ccpsdate");//计划订单时间
        selectFields.add("entryentity.subentryentity.cadjustsourcebillno as " + "cadjustsourcebillno");//业务id
        selectFields.add("entryentity.subentryentity.csupadjustsourcebillno as " + "csupadjustsourcebillno");//上级业务id
        selectFields.add("entryentity.subentryentity.creqsourcebillno as " + "creqsourcebillno");//需求业务id
        selectFields.add("entryentity.subentryentity.cisshortage as " + "cisshortage");             //存货短缺
        selectFields.add("entryentity.subentryentity.cshortagetype as " + "cshortagetype");             //存货短缺
        selectFields.add("entryentity.subentryentity.cshortageqty as " + "cshortageqty");             //存货短缺数量
        selectFields.add("entryentity.subentryentity.ccpstype as " + "ccpstype");         //计划订单转化类型
        selectFields.add("entryentity.subentryentity.cisincreq as " + "cisincreq");             //存货短缺
        selectFields.add("entryentity.subentryentity.cpurshortage as " + "cpurshortage");

        // String.join puts commas only between items, giving the single select string
        // QueryServiceHelper and OrmInput take.
        return String.join(",", selectFields);
    }

    /**
     * Same sub-entry columns as the dji_ variant, but product line comes from
     * entryentity.productline and the product family, series and model fields take the place of
     * the dji_ hierarchy and project fields.
     */
    private static String getSubEntrySelectFields() {
        List<String> selectFields = new ArrayList<>(40);
        selectFields.add("entryentity.id as " + "materialdetailentryid");
        selectFields.add("entryentity.requireorg as " + "requireorg");//核算组织
        selectFields.add("entryentity.requirematerial as " + "requirematerial");//需求物料
        selectFields.add("entryentity.independrequire as " + "independrequire");//独立需求
        selectFields.add("entryentity.cpsdate as " + "cpsdate");//供需分析产生时间
        selectFields.add("entryentity.totalcpsqty as " + "totalcpsqty");//总计划订单数量 跟
        selectFields.add("entryentity.reqsourcebillno as " + "reqsourcebillno");//需求业务id
        selectFields.add("entryentity.requireqty as " + "requireqty");//需求数量
        selectFields.add("entryentity.recpsdate as " + "recpsdate");//建议订单时间
        selectFields.add("entryentity.recpsqty as " + "recpsqty");//建议订单数量
        selectFields.add("entryentity.isincrement as " + "isincrement");//剩余期间需求0-否, 1-是
        selectFields.add("entryentity.requiredate as " + "requiredate");//需求时间 跟
        selectFields.add("entryentity.totalcpsqty1 as " + "totalcpsqty1");//总计划订单数量1 跟
        selectFields.add("entryentity.productline as " + "productline");//产品线
        selectFields.add("entryentity.productfamily as " + "productfamily");//产品族
        selectFields.add("entryentity.productseries as " + "productseries");//产品系列
        selectFields.add("entryentity.productmodel as " + "productmodel");//产品型号

        selectFields.add("entryentity.billid as " + "billid");//业务单据ID
        selectFields.add("entryentity.billentryid as " + "billentryid");//单据分录ID
        selectFields.add("entryentity.requirebillno as " + "requirebillno");//需求业务单据号
        selectFields.add("entryentity.requireseq as " + "requireseq");//需求记录行号
        //子entry
        selectFields.add("entryentity.subentryentity.clevel as " + "clevel");//层级
        selectFields.add("entryentity.subentryentity.cmaterialattr as " + "cmaterialattr");//存货属性
        selectFields.add("entryentity.subentryentity.cmaterial as " + "cmaterial");//物料id
        selectFields.add("entryentity.subentryentity.cleadtime as " + "cleadtime");//提前期
        selectFields.add("entryentity.subentryentity.crequiredate as " + "crequiredate");//需求时间
        selectFields.add("entryentity.subentryentity.crequireqty as " + "crequireqty");//需求数量
        selectFields.add("entryentity.subentryentity.csupplytypef7 as " + "csupplytypef7");//供应类型
        selectFields.add("entryentity.subentryentity.csupplyqty as " + "csupplyqty");//供应情况
        selectFields.add("entryentity.subentryentity.csupplydate as " + "csupplydate");//供应时间
        selectFields.add("entryentity.subentryentity.ccpsqty as " + "ccpsqty");//计划订单量
        selectFields.add("entryentity.subentryentity.ccpsdate as " + "ccpsdate");//计划订单时间
        selectFields.add("entryentity.subentryentity.cadjustsourcebillno as " + "cadjustsourcebillno");//业务id
        selectFields.add("entryentity.subentryentity.csupadjustsourcebillno as " + "csupadjustsourcebillno");//上级业务id
        selectFields.add("entryentity.subentryentity.creqsourcebillno as " + "creqsourcebillno");//需求业务id
        selectFields.add("entryentity.subentryentity.cisshortage as " + "cisshortage");             //存货短缺
        selectFields.add("entryentity.subentryentity.cshortagetype as " + "cshortagetype");             //存货短缺
        selectFields.add("entryentity.subentryentity.cshortageqty as " + "cshortageqty");             //存货短缺数量
        selectFields.add("entryentity.subentryentity.ccpstype as " + "ccpstype");         //计划订单转化类型
        selectFields.add("entryentity.subentryentity.cisincreq as " + "cisincreq");             //存货短缺
        selectFields.add("entryentity.subentryentity.cpurshortage as " + "cpurshortage");

        return String.join(",", selectFields);
    }

    /**
     * Narrower list for the ASS material query: only the core entry fields plus product line,
     * family, series and model, and the sub-entry fields except cisincreq; no bill id, bill entry
     * or suggested-order columns.
     */
    private static String getSubEntryASSMaterialSelectFields() {
        List<String> selectFields = new ArrayList<>(30);
        selectFields.add("entryentity.id as " + "materialdetailentryid");
        selectFields.add("entryentity.requireorg as " + "requireorg");//核算组织
        selectFields.add("entryentity.requirematerial as " + "requirematerial");//需求物料
        selectFields.add("entryentity.independrequire as " + "independrequire");//独立需求
        selectFields.add("entryentity.cpsdate as " + "cpsdate");//供需分析产生时间
        selectFields.add("entryentity.totalcpsqty as " + "totalcpsqty");//总计划订单数量 跟
        selectFields.add("entryentity.requiredate as " + "requiredate");//需求时间 跟

        selectFields.add("entryentity.productline as " + "productline");//产品线
        selectFields.add("entryentity.productfamily as " + "productfamily");//产品族
        selectFields.add("entryentity.productseries as " + "productseries");//产品系列
        selectFields.add("entryentity.productmodel as " + "productmodel");//产品型号

        //子entry
        selectFields.add("entryentity.subentryentity.clevel as " + "clevel");//层级
        selectFields.add("entryentity.subentryentity.cmaterialattr as " + "cmaterialattr");//存货属性
        selectFields.add("entryentity.subentryentity.cmaterial as " + "cmaterial");//物料id
        selectFields.add("entryentity.subentryentity.cleadtime as " + "cleadtime");//提前期
        selectFields.add("entryentity.subentryentity.crequiredate as " + "crequiredate");//需求时间
        selectFields.add("entryentity.subentryentity.crequireqty as " + "crequireqty");//需求数量
        selectFields.add("entryentity.subentryentity.csupplytypef7 as " + "csupplytypef7");//供应类型
        selectFields.add("entryentity.subentryentity.csupplyqty as " + "csupplyqty");//供应情况
        selectFields.add("entryentity.subentryentity.csupplydate as " + "csupplydate");//供应时间
        selectFields.add("entryentity.subentryentity.ccpsqty as " + "ccpsqty");//计划订单量
        selectFields.add("entryentity.subentryentity.ccpsdate as " + "ccpsdate");//计划订单时间
        selectFields.add("entryentity.subentryentity.cadjustsourcebillno as " + "cadjustsourcebillno");//业务id
        selectFields.add("entryentity.subentryentity.csupadjustsourcebillno as " + "csupadjustsourcebillno");//上级业务id
        selectFields.add("entryentity.subentryentity.creqsourcebillno as " + "creqsourcebillno");//需求业务id
        selectFields.add("entryentity.subentryentity.cisshortage as " + "cisshortage");             //存货短缺
        selectFields.add("entryentity.subentryentity.cshortagetype as " + "cshortagetype");             //存货短缺
        selectFields.add("entryentity.subentryentity.cshortageqty as " + "cshortageqty");             //存货短缺数量
        selectFields.add("entryentity.subentryentity.ccpstype as " + "ccpstype");         //计划订单转化类型
        selectFields.add("entryentity.subentryentity.cpurshortage as " + "cpurshortage");

        return String.join(",", selectFields);
    }

    /**
     * Narrow entry fields plus the dji_ hierarchy, project and product line; this is the list
     * querySubEntryASSDate uses, so it must keep every column initCreqsourcebillnoMap2 reads
     * (cmaterial, cmaterialattr, creqsourcebillno, csupplytypef7, the quantities and the three
     * dates).
     */
    private static String getSubEntryASSSelectFields() {
        List<String> selectFields = new ArrayList<>(30);
        selectFields.add("entryentity.id as " + "materialdetailentryid");
        selectFields.add("entryentity.requireorg as " + "requireorg");//核算组织
        selectFields.add("entryentity.dji_producthierarchy as " + "producthierarchy");//产品族
        selectFields.add("entryentity.dji_demandproject as " + "project");//项目编码
        selectFields.add("entryentity.dji_productline as " + "productline");//产品线
        selectFields.add("entryentity.requirematerial as " + "requirematerial");//需求物料
        selectFields.add("entryentity.independrequire as " + "independrequire");//独立需求
        selectFields.add("entryentity.cpsdate as " + "cpsdate");//供需分析产生时间
        selectFields.add("entryentity.totalcpsqty as " + "totalcpsqty");//总计划订单数量 跟
        selectFields.add("entryentity.requiredate as " + "requiredate");//需求时间 跟

        //子entry
        selectFields.add("entryentity.subentryentity.clevel as " + "clevel");//层级
        selectFields.add("entryentity.subentryentity.cmaterialattr as " + "cmaterialattr");//存货属性
        selectFields.add("entryentity.subentryentity.cmaterial as " + "cmaterial");//物料id
        selectFields.add("entryentity.subentryentity.cleadtime as " + "cleadtime");//提前期
        selectFields.add("entryentity.subentryentity.crequiredate as " + "crequiredate");//需求时间
        selectFields.add("entryentity.subentryentity.crequireqty as " + "crequireqty");//需求数量
        selectFields.add("entryentity.subentryentity.csupplytypef7 as " + "csupplytypef7");//供应类型
        selectFields.add("entryentity.subentryentity.csupplyqty as " + "csupplyqty");//供应情况
        selectFields.add("entryentity.subentryentity.csupplydate as " + "csupplydate");//供应时间
        selectFields.add("entryentity.subentryentity.ccpsqty as " + "ccpsqty");//计划订单量
        selectFields.add("entryentity.subentryentity.ccpsdate as " + "ccpsdate");//计划订单时间
        selectFields.add("entryentity.subentryentity.cadjustsourcebillno as " + "cadjustsourcebillno");//业务id
        selectFields.add("entryentity.subentryentity.csupadjustsourcebillno as " + "csupadjustsourcebillno");//上级业务id
        selectFields.add("entryentity.subentryentity.creqsourcebillno as " + "creqsourcebillno");//需求业务id
        selectFields.add("entryentity.subentryentity.cisshortage as " + "cisshortage");             //存货短缺
        selectFields.add("entryentity.subentryentity.cshortagetype as " + "cshortagetype");             //存货短缺
        selectFields.add("entryentity.subentryentity.cshortageqty as " + "cshortageqty");             //存货短缺数量
        selectFields.add("entryentity.subentryentity.ccpstype as " + "ccpstype");         //计划订单转化类型
        selectFields.add("entryentity.subentryentity.cpurshortage as " + "cpurshortage");

        return String.join(",", selectFields);
    }

    /**
     * Same columns as getSubEntryASSSelectFields without the dji_ hierarchy, project and product
     * line fields; feeds queryKDSubEntryASSDate and so initCreqsourcebillnoMap2 for the KD path.
     */
    private static String getKDSubEntryASSSelectFields() {
        List<String> selectFields = new ArrayList<>(30);
        selectFields.add("entryentity.id as " + "materialdetailentryid");
        selectFields.add("entryentity.requireorg as " + "requireorg");//核算组织
        selectFields.add("entryentity.requirematerial as " + "requirematerial");//需求物料
        selectFields.add("entryentity.independrequire as " + "independrequire");//独立需求
        selectFields.add("entryentity.cpsdate as " + "cpsdate");//供需分析产生时间
        selectFields.add("entryentity.totalcpsqty as " + "totalcpsqty");//总计划订单数量 跟
        selectFields.add("entryentity.requiredate as " + "requiredate");//需求时间 跟

        //子entry
        selectFields.add("entryentity.subentryentity.clevel as " + "clevel");//层级
        selectFields.add("entryentity.subentryentity.cmaterialattr as " + "cmaterialattr");//存货属性
        selectFields.add("entryentity.subentryentity.cmaterial as " + "cmaterial");//物料id
        selectFields.add("entryentity.subentryentity.cleadtime as " + "cleadtime");//提前期
        selectFields.add("entryentity.subentryentity.crequiredate as " + "crequiredate");//需求时间
        selectFields.add("entryentity.subentryentity.crequireqty as " + "crequireqty");//需求数量
        selectFields.add("entryentity.subentryentity.csupplytypef7 as " + "csupplytypef7");//供应类型
        selectFields.add("entryentity.subentryentity.csupplyqty as " + "csupplyqty");//供应情况
        selectFields.add("entryentity.subentryentity.csupplydate as " + "csupplydate");//供应时间
        selectFields.add("entryentity.subentryentity.ccpsqty as " + "ccpsqty");//计划订单量
        selectFields.add("entryentity.subentryentity.ccpsdate as " + "ccpsdate");//计划订单时间
        selectFields.add("entryentity.subentryentity.cadjustsourcebillno as " + "cadjustsourcebillno");//业务id
        selectFields.add("entryentity.subentryentity.csupadjustsourcebillno as " + "csupadjustsourcebillno");//上级业务id
        selectFields.add("entryentity.subentryentity.creqsourcebillno as " + "creqsourcebillno");//需求业务id
        selectFields.add("entryentity.subentryentity.cisshortage as " + "cisshortage");             //存货短缺
        selectFields.add("entryentity.subentryentity.cshortagetype as " + "cshortagetype");             //存货短缺
        selectFields.add("entryentity.subentryentity.cshortageqty as " + "cshortageqty");             //存货短缺数量
        selectFields.add("entryentity.subentryentity.ccpstype as " + "ccpstype");         //计划订单转化类型
        selectFields.add("entryentity.subentryentity.cpurshortage as " + "cpurshortage");

        return String.join(",", selectFields);
    }

    /**
     * 按条件查询关联项目子分录数据
     *
     * @param filters
     * @return
     */
    public static DataSet queryDJSubEntryDate(QFilter[] filters, String entityname) {
        // Filters and entity name come from the caller; the last argument of queryDataSet is a
        // null order-by, so row order is whatever the store returns, and the caller owns the
        // DataSet and should close it as getReqsourceBillNoSet does.
        String selectFields = getdDJSubEntrySelectFields();
        return QueryServiceHelper.queryDataSet(ALGO_KEY, entityname, selectFields, filters, null);
    }

    /**
     * Runs the product-line/family/series/model variant of the sub-entry query with the caller's
     * filters.
     */
    public static DataSet querySubEntryDate(QFilter[] filters, String entityname) {
        String selectFields = getSubEntrySelectFields();
        return QueryServiceHelper.queryDataSet(ALGO_KEY, entityname, selectFields, filters, null);
    }

    /**
     * Sub-entry query with the dji_ columns; setCreqsourcebillnoRedis passes its result straight
     * into initCreqsourcebillnoMap2, which closes it.
     */
    public static DataSet querySubEntryASSDate(QFilter[] filters, String entityname) {
        String selectFields = getSubEntryASSSelectFields();
        return QueryServiceHelper.queryDataSet(ALGO_KEY, entityname, selectFields, filters, null);
    }

    /**
     * KD counterpart of querySubEntryASSDate, used by setKDCreqsourcebillnoRedis.
     */
    public static DataSet queryKDSubEntryASSDate(QFilter[] filters, String entityname) {
        String selectFields = getKDSubEntryASSSelectFields();
        return QueryServiceHelper.queryDataSet(ALGO_KEY, entityname, selectFields, filters, null);
    }

    /**
     * Material-oriented sub-entry query using getSubEntryASSMaterialSelectFields.
     */
    public static DataSet querySubEntryASSMaterialData(QFilter[] filters, String entityname) {
        String selectFields = getSubEntryASSMaterialSelectFields();
        return QueryServiceHelper.queryDataSet(ALGO_KEY, entityname, selectFields, filters, null);
    }

    /**
     * Algox counterpart of querySubEntryASSDate: same entity, select list and filters, but read as
     * a DataSetX inside the given JobSession instead of a local DataSet.
     */
    public static DataSetX querySubEntryASSDateAlgox(JobSession session, QFilter[] filters, String entityname) {
        String selectFields = getSubEntryASSSelectFields();
        // OrmInput takes no order-by argument here, unlike the queryDataSet calls.
        OrmInput input = new OrmInput(ALGO_KEY, entityname, selectFields, filters);

        return session.fromInput(input);
    }

    /**
     * Entry-level query: header id as materialdetailid, runlog, and entry fields including
     * reqsourcebillno, which getReqsourceBillNoSet reads.
     */
    public static DataSet queryEntryData(QFilter[] filters, String entityname) {
        String selectFields = getEntrySelectFields();
        return QueryServiceHelper.queryDataSet(ALGO_KEY, entityname, selectFields, filters, null);
    }

    /**
     * KD entry-level query; same shape as queryEntryData without the dji_ fields.
     */
    public static DataSet queryKDEntryData(QFilter[] filters, String entityname) {
        String selectFields = getKDEntrySelectFields();
        return QueryServiceHelper.queryDataSet(ALGO_KEY, entityname, selectFields, filters, null);
    }

    /**
     * Header id and runlog plus core entry fields; reqsourcebillno must stay in this list because
     * setKDCreqsourcebillnoRedis collects it from the result.
     */
    private static String getKDEntrySelectFields() {
        List<String> selectFields = new ArrayList<>();
        selectFields.add("id as " + "materialdetailid");
        selectFields.add("runlog");
        selectFields.add("entryentity.id as " + "materialdetailentryid");
        selectFields.add("entryentity.requireorg as " + "requireorg");//核算组织
        selectFields.add("entryentity.requirematerial as " + "requirematerial");//需求物料
        selectFields.add("entryentity.independrequire as " + "independrequire");//独立需求
        selectFields.add("entryentity.cpsdate as " + "cpsdate");//供需分析产生时间
        selectFields.add("entryentity.totalcpsqty as " + "totalcpsqty");//总计划订单数量 跟
        selectFields.add("entryentity.reqsourcebillno as " + "reqsourcebillno");//需求ID
        return String.join(",", selectFields);
    }


    /**
     * Like getKDEntrySelectFields with the dji_ hierarchy, project and product line added, aliased
     * to their plain names.
     */
    private static String getEntrySelectFields() {
        List<String> selectFields = new ArrayList<>();
        selectFields.add("id as " + "materialdetailid");
        selectFields.add("runlog");
        selectFields.add("entryentity.id as " + "materialdetailentryid");
        selectFields.add("entryentity.requireorg as " + "requireorg");//核算组织
        selectFields.add("entryentity.dji_producthierarchy as " + "producthierarchy");//产品族
        selectFields.add("entryentity.dji_demandproject as " + "project");//项目编码
        selectFields.add("entryentity.dji_productline as " + "productline");//产品线
        selectFields.add("entryentity.requirematerial as " + "requirematerial");//需求物料
        selectFields.add("entryentity.independrequire as " + "independrequire");//独立需求
        selectFields.add("entryentity.cpsdate as " + "cpsdate");//供需分析产生时间
        selectFields.add("entryentity.totalcpsqty as " + "totalcpsqty");//总计划订单数量 跟
        selectFields.add("entryentity.reqsourcebillno as " + "reqsourcebillno");//需求ID
        return String.join(",", selectFields);
    }

    /**
     * 生成对应查询日期的FieldKey
     *
     * @param dateStr
     * @return
     */
    public static String parseDateFieldKey(String dateStr) {
        // Removes every "/" and "~" and adds the "date" prefix, e.g. "2024/05" gives "date202405"
        // and "2024/05/06~2024/05/12" gives "date2024050620240512"; createReportColumn uses this
        // key, so the data rows must use the same one.
        String fieldKey = dateStr.replace("/", "").replace("~", "");
        return DATE_COLUMN_PRE_FIX + fieldKey;
    }

    /**
     * LocalDate
     *
     * @param date
     * @return
     */
    static LocalDate getLocalDate(Date date) {
        //这里使用系统默认时区
        Instant instant = date.toInstant();
        // The calendar day is taken in the JVM's default time zone, so one Date can land on a
        // different day, and so a different month or week column, on servers in other zones; a
        // null date throws at toInstant, which is why the callers below check for null first.
        ZoneId zoneId = ZoneId.systemDefault();
        LocalDate localDate = instant.atZone(zoneId).toLocalDate();
        return localDate;
    }

    /**
     * Returns null for a null date; otherwise gives the month column key for the date.
     */
    static String parseDateFieldKeyMonth(Date date) {
        if (date == null) {
            return null;
        }
        LocalDate localDate = getLocalDate(date);
        // year*100+month gives a six-digit yyyyMM number, e.g. 2024-05-17 becomes 202405 and
        // "date202405", the same key parseDateFieldKey makes from the "2024/05" label of
        // generateMonths.
        String fieldKey = String.valueOf(localDate.getYear() * 100 + localDate.getMonth().getValue());
        return DATE_COLUMN_PRE_FIX + fieldKey;
    }

    /**
     * Finds the week column key for a date using the same Map<Integer, List<String>> shape that
     * generateWeeks builds; returns null for a null date, a null or empty map, or a date outside
     * every range, e.g. after the last generated week.
     */
    static String parseDateFieldKeyWeek(Date date, Map<Integer, List<String>> weekColumnMap) {
        if (date == null) {
            return null;
        }
        LocalDate localDate = getLocalDate(date);
        // Months are scanned in the map's iteration order and the first range holding the date
        // wins; findCurrentPeriod returns the range string, which parseDateFieldKey turns into the
        // same key createReportColumn gives that week.
        if (weekColumnMap != null && !weekColumnMap.isEmpty()) {
            for (Map.Entry<Integer, List<String>> entry : weekColumnMap.entrySet()) {
                String datestr = findCurrentPeriod(entry.getValue(), localDate);
                if (datestr != null) {
                    return parseDateFieldKey(datestr);
                }
            }
        }
        return null;
    }

    /**
     * Per-process cache from MRP context id to the week map loaded from that context's Redis
     * store; a WeakHashMap entry can go away once the key string is no longer strongly reachable,
     * after which the next call reloads it from Redis.
     */
    private static WeakHashMap<String, Map<Integer, List<String[]>>> _REFS = new WeakHashMap<>();

    /**
     * Overload for week maps whose ranges are two-element String arrays of yyyyMMdd start and end
     * dates, looked up by MRP context id rather than passed in.
     */
    static String parseDateFieldKeyWeek(Date date,String mrpContextId) {
        if (date == null) {
            return null;
        }
        LocalDate localDate = getLocalDate(date);
        // Checks the local cache first, so Redis is read only when this context has no cached map.
        Map<Integer, List<String[]>> weekColumnMap = _REFS.get(mrpContextId);
        if(weekColumnMap==null){
            MRPRedisStore dStore = MRPCacheManager.getDStore(mrpContextId);
            // The value stored under "weekColumnMap" must be a Map<Integer, List<String[]>>; the
            // unchecked cast only fails later, when entries are used.
            weekColumnMap = (Map<Integer, List<String[]>>) dStore.get("weekColumnMap");
            // The loaded map is cached even when Redis returned null; since a null value looks the
            // same as a missing key to get, the next call reads Redis again.
            _REFS.put(mrpContextId,weekColumnMap);
        }
        if (weekColumnMap != null && !weekColumnMap.isEmpty()) {
            for (Map.Entry<Integer, List<String[]>> entry : weekColumnMap.entrySet()) {
                String datestr = findCurrentPeriodLocal(entry.getValue(), localDate);
                if (datestr != null) {
                    return DATE_COLUMN_PRE_FIX +datestr;
                }
            }
        }
        return null;
    }

    /**
     * Returns start+end for the first period containing the date, both ends inclusive, or null if
     * none does. Each array needs at least two elements: a shorter one throws
     * ArrayIndexOutOfBoundsException, which the catch below does not handle.
     */
    public static String findCurrentPeriodLocal(List<String[]> periods, LocalDate currentDate) {
        // 定义日期格式化器，严格使用 yyyyMMdd 格式
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");

        // 遍历所有日期区间
        for (String[] period : periods) {
            try {
                // 解析区间日期
                LocalDate startDate = LocalDate.parse(period[0], formatter);
                // Only DateTimeParseException is caught, so a period whose strings are not
                // yyyyMMdd is skipped and the scan goes on.
                LocalDate endDate = LocalDate.parse(period[1], formatter);

                // 检查当前日期是否在区间内（包含边界）
                boolean isAfterOrEqualStart = !currentDate.isBefore(startDate);  // 等效于 currentDate >= startDate
                boolean isBeforeOrEqualEnd = !currentDate.isAfter(endDate);     // 等效于 currentDate <= endDate

                // 返回第一个匹配成功的区间
                if (isAfterOrEqualStart && isBeforeOrEqualEnd) {
                    // Joins the raw strings, e.g. {"20240506","20240512"} gives
                    // "2024050620240512", so the key the caller builds, "date2024050620240512",
                    // equals parseDateFieldKey("2024/05/06~2024/05/12").
                    return period[0] + period[1];
                }

            } catch (DateTimeParseException e) {
                // 忽略日期解析异常
                continue;
            }
        }
        // No period matched or every period failed to parse.
        return null;
    }

    /**
     * 组装期间的FieldKey
     *
     * @param periods
     * @param currentDate
     * @return
     */
    public static String findCurrentPeriod(List<String> periods, LocalDate currentDate) {
        // Parses "yyyy/MM/dd~yyyy/MM/dd" ranges as written by formatWeekRange and returns the
        // first one holding the date, unchanged, e.g. 2024-05-08 matches "2024/05/06~2024/05/12".
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy/MM/dd");

        for (String period : periods) {
            // Splitting on "~" is what separates week ranges from other strings: "2024/05" gives
            // one part and is skipped by the length check.
            String[] dates = period.split("~");
            // A range needs exactly one "~"; anything else is not a period and is passed over.
            if (dates.length != 2) {
                continue;
            }
            try {
                // Parts are trimmed, so spaces around "~" are allowed; a part that is not
                // yyyy/MM/dd throws DateTimeParseException, which the catch swallows before the
                // next period is tried.
                LocalDate startDate = LocalDate.parse(dates[0].trim(), formatter);
                LocalDate endDate = LocalDate.parse(dates[1].trim(), formatter);

                boolean isAfterOrEqualStart = !currentDate.isBefore(startDate);
                boolean isBeforeOrEqualEnd = !currentDate.isAfter(endDate);

                if (isAfterOrEqualStart && isBeforeOrEqualEnd) {
                    // Returns the original string, not a reformatted one, so the caller's
                    // parseDateFieldKey gives the key createReportColumn built from that same
                    // string.
                    return period;
                }
            } catch (DateTimeParseException e) {
                //非LocalDate 跳过
            }
        }
        return null;
    }

    /**
     * 组装Week 列表Group对像
     *
     * @param dateStr
     * @return
     */
    private static ReportColumnGroup craeteGroupReportColumn(String dateStr) {
        // Builds the header group for one month of week columns from a yyyyMM key such as
        // "202405"; the key needs at least two characters or substring throws.
        ReportColumnGroup reportColumnGroup = new ReportColumnGroup();
        // Puts "/" before the last two characters: "202405" gives the caption "2024/05".
        String name = dateStr.substring(0, dateStr.length() - 2) + "/" + dateStr.substring(dateStr.length() - 2);
        reportColumnGroup.setCaption(new LocaleString(name));
        // Group keys get "group" after the prefix, e.g. "dategroup202405", so they never equal a
        // month column key like "date202405".
        reportColumnGroup.setFieldKey(parseDateFieldKey("group" + dateStr));
        return reportColumnGroup;
    }

    /**
     * 组装Week/Month列
     *
     * @param dateStr
     * @return
     */
    private static ReportColumn createReportColumn(String dateStr, String type, Boolean isLink) {
        // Builds one numeric date column; the field key comes from the full date string through
        // parseDateFieldKey, before the caption is shortened.
        ReportColumn reportColumn = new ReportColumn();
        // Key is set from the untouched string; the caption trimming below must not change it, or
        // data rows keyed by the full range would not line up.
        reportColumn.setFieldKey(parseDateFieldKey(dateStr));
        // 格式化dateStr
        if (dateStr.indexOf('~') > 0) {
            // Drops the year from both ends of a week range, assuming the "yyyy/MM/dd~yyyy/MM/dd"
            // layout: "2024/05/06~2024/05/12" has "~" at index 10, so the caption is
            // "05/06~05/12"; month strings have no "~" and keep "2024/05".
            dateStr = dateStr.substring(5, dateStr.indexOf("~")) + "~" + dateStr.substring(dateStr.indexOf("~") + 6, dateStr.length());
        }
        reportColumn.setCaption(new LocaleString(dateStr));
        reportColumn.setFieldType(type);
        reportColumn.setHyperlink(isLink);
        //设置精度
        reportColumn.setScale(2);
        // Two decimal places, and trailing zero decimals are not shown.
        reportColumn.setNoDisplayScaleZero(true);
        return reportColumn;
    }

    /**
     * 组装Week/Month列
     *
     * @param dateStr
     * @return
     */
    private static ReportColumn createReportColumn(String dateStr, String type, Boolean isLink, String key) {
        // Same as the three-argument createReportColumn except the caller picks the field key, so
        // initColumnListN can use positional keys like "month1" or "week3" instead of date keys.
        ReportColumn reportColumn = new ReportColumn();
        reportColumn.setFieldKey(key);
        // 格式化dateStr
        if (dateStr.indexOf('~') > 0) {
            // Same caption shortening as the other overload: "2024/05/06~2024/05/12" becomes
            // "05/06~05/12".
            dateStr = dateStr.substring(5, dateStr.indexOf("~")) + "~" + dateStr.substring(dateStr.indexOf("~") + 6, dateStr.length());
        }
        reportColumn.setCaption(new LocaleString(dateStr));
        reportColumn.setFieldType(type);
        reportColumn.setHyperlink(isLink);
        //设置精度
        reportColumn.setScale(2);
        reportColumn.setNoDisplayScaleZero(true);
        return reportColumn;
    }

    /**
     * 初始化
     *
     * @param columnList
     * @param queryParam
     * @param type
     * @param isLink
     */
    public static void initColumnList(List<AbstractReportColumn> columnList, ReportQueryParam queryParam, String type, Boolean isLink) {
        // Appends month columns, then one group per month of week columns, to columnList in place;
        // nothing is added when the custom parameter is missing or empty.
        String showDateStr = (String) queryParam.getCustomParam().get(ALL_SHOW_DATE_COLUMNS);
        // Missing or empty show-column data leaves columnList unchanged.
        if (StringUtils.isEmpty(showDateStr)) {
            return;
        }
        // The Base64 value must deserialize to the Map shape getAllShowDateColumns returns; the
        // casts here and below are unchecked.
        Map<String, Object> showDateFieldMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(showDateStr);

        // Month columns come first, in list order, keyed by date, e.g. "date202405".
        List<String> monthColumnList = (List<String>) showDateFieldMap.get(SHOW_MONTH_COLUMNS);
        if (monthColumnList != null && !monthColumnList.isEmpty()) {
            for (String dateStr : monthColumnList) {
                columnList.add(createReportColumn(dateStr, type, isLink));
            }
        }
        // The map may be absent or empty, in which case only month columns are added.
        Map<Integer, List<String>> weekColumnMap = (Map<Integer, List<String>>) showDateFieldMap.get(SHOW_WEEK_COLUMNS);
        if (weekColumnMap != null && !weekColumnMap.isEmpty()) {
            // Groups are added in ascending yyyyMM key order, which is also chronological across
            // years (202412 before 202501), whatever order the deserialized map keeps.
            weekColumnMap.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .forEach(entry -> {
                        ReportColumnGroup groupColumn = craeteGroupReportColumn(String.valueOf(entry.getKey()));
                        List<AbstractReportColumn> recColumns = groupColumn.getChildren();
                        for (String dateStr : entry.getValue()) {
                            recColumns.add(createReportColumn(dateStr, type, isLink));
                        }
                        columnList.add(groupColumn);
                    });
        }
    }

    /**
     * 初始化
     *
     * @param columnList
     * @param queryParam
     * @param type
     * @param isLink
     */
    public static void initColumnListN(List<AbstractReportColumn> columnList, ReportQueryParam queryParam, String type, Boolean isLink) {
        // Like initColumnList but with positional field keys, and week groups are added only for
        // months that also have a month column; if the month list is missing, no columns at all
        // are added, weeks included.
        String showDateStr = (String) queryParam.getCustomParam().get(ALL_SHOW_DATE_COLUMNS);
        if (StringUtils.isEmpty(showDateStr)) {
            return;
        }
        Map<String, Object> showDateFieldMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(showDateStr);

        List<String> monthColumnList = (List<String>) showDateFieldMap.get(SHOW_MONTH_COLUMNS);
        // All week handling sits inside this block, so week groups depend on the month list being
        // present.
        if (monthColumnList != null) {
            if (!monthColumnList.isEmpty()) {
                int i = 0;
                for (String dateStr : monthColumnList) {
                    // Keys count up from month1 in list order; e.g. ["2024/05","2024/06"] gives
                    // month1 and month2.
                    columnList.add(createReportColumn(dateStr, type, isLink, "month" + (++i)));
                }
            }


            // 过滤非月折叠范围的列
            //从monthColumnList中获取相匹配的列,去/号
            Set<String> monthColumnSet = monthColumnList.stream().map(s -> s.replace("/", "")).collect(Collectors.toSet());
            // Week keys are compared with month labels minus "/", e.g. "2024/05" becomes "202405",
            // the string form of the week map key 202405.
            Map<Integer, List<String>> weekColumnMap = (Map<Integer, List<String>>) showDateFieldMap.get(SHOW_WEEK_COLUMNS);
            if (weekColumnMap != null && !weekColumnMap.isEmpty()) {
                // The lambda cannot change a local int, so an AtomicInteger carries the week
                // number across groups; numbering continues from group to group instead of
                // restarting.
                AtomicInteger count = new AtomicInteger(0);
                weekColumnMap.entrySet().stream()
                        .sorted(Map.Entry.comparingByKey())
                        .forEach(entry -> {
                            String monthStr = String.valueOf(entry.getKey());
                            // Months beyond the month list are skipped: with the default 9 months
                            // and 50 week ranges, weeks after the ninth month get no group.
                            // Example: months 2024/05 and 2024/06, weeks under 202405 (5 ranges)
                            // and 202407: group 202405 gets week1..week5 and 202407 is dropped.
                            if (monthColumnSet.contains(monthStr)) {

                                ReportColumnGroup groupColumn = craeteGroupReportColumn(monthStr);
                                List<AbstractReportColumn> recColumns = groupColumn.getChildren();
                                for (String dateStr : entry.getValue()) {
                                    count.incrementAndGet();
                                    // The counter only rises for weeks that are added, so skipped
                                    // months leave no gaps in the week numbers.
                                    recColumns.add(createReportColumn(dateStr, type, isLink, "week" + count.get()));
                                }
                                columnList.add(groupColumn);
                            }
                        });
            }
        }
    }

    /**
     * 从当前日期所在月起生成指定个数的月份
     *
     * @param currentDate
     * @return
     */
    public static List<String> generateMonths(LocalDate currentDate, int count) {
        // Returns count consecutive "yyyy/MM" labels starting at the month of currentDate, e.g.
        // 2024-11-20 with count 3 gives 2024/11, 2024/12, 2025/01; count 0 gives an empty list and
        // a negative count throws in the ArrayList constructor.
        List<String> months = new ArrayList<>(count);
        // YearMonth drops the day, so plusMonths never has to clamp to a shorter month.
        YearMonth startMonth = YearMonth.from(currentDate);
        for (int i = 0; i < count; i++) {
            YearMonth current = startMonth.plusMonths(i);
            // The "yyyy/MM" layout is what parseDateFieldKey and craeteGroupReportColumn's keys
            // rely on: "2024/05" and week key 202405 must line up.
            months.add(current.format(DateTimeFormatter.ofPattern("yyyy/MM")));
        }
        return months;
    }

    /**
     * 生成折叠区间
     *
     * @param currentDate
     * @param count
     * @return
     */
    private static Map<Integer, List<String>> generateWeeks(LocalDate currentDate, int count) {
        // Weeks start on the first of the base date's month, not on the date itself, so earlier
        // days of that month also get columns. Example for 2024-05-17: May 1 2024 is a Wednesday,
        // so ranges are 05/01~05/05, 05/06~05/12, and on to 05/27~05/31, then 06/01~06/02 under
        // key 202406.
        LocalDate startDate = currentDate.withDayOfMonth(1);
        LocalDate currentStart = startDate;
        Map<Integer, List<String>> map = new LinkedHashMap<>(8);
        for (int i = 0; i < count; i++) {
            // 找到本周日
            LocalDate weekEnd = currentStart.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY));

            // 限制在当月内
            if (weekEnd.getMonth() != currentStart.getMonth()) {
                // A week that would cross a month end is cut at the last day of the month, so each
                // range belongs to exactly one month and the next range starts on the 1st.
                weekEnd = currentStart.with(TemporalAdjusters.lastDayOfMonth());
            }
            // The key is yyyyMM of the range; because weekEnd was clamped into currentStart's
            // month, mixing currentStart's year with weekEnd's month still names one month.
            int key = currentStart.getYear() * 100 + weekEnd.getMonth().getValue();
            // Gets or creates the list for this month; the LinkedHashMap keeps months in the order
            // first seen, which is chronological.
            List<String> weeks = map.get(key);
            if (weeks == null) {
                weeks = new ArrayList<>(8);
            }
            weeks.add(formatWeekRange(currentStart, weekEnd));

            map.put(key, weeks);
            // The next range starts the day after this one ends, so ranges never overlap or leave
            // gaps.
            currentStart = weekEnd.plusDays(1);
        }
        // count is the number of ranges, not weeks of seven days: month-end splits make some
        // ranges shorter, so 50 ranges span less than 50 calendar weeks.
        return map;
    }

    /**
     * 格式化日期
     *
     * @param start
     * @param end
     * @return
     */
    private static String formatWeekRange(LocalDate start, LocalDate end) {
        // Produces the "yyyy/MM/dd~yyyy/MM/dd" layout that findCurrentPeriod parses and that
        // createReportColumn's fixed substring offsets expect.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy/MM/dd");
        return start.format(formatter) + "~" + end.format(formatter);
    }

    /**
     * 得到 统计月与周的 Map 9个月 50个周
     *
     * @param date
     * @return
     */
    public static Map<String, Object> getAllShowDateColumns(Date date) {
        // Uses the default counts, MONTHCOUNT months and WEEKCOUNT week ranges.
        return getAllShowDateColumns(date, MONTHCOUNT, WEEKCOUNT);
    }

    /**
     * 得到 统计月与周的 Map
     *
     * @param date
     * @return
     */
    public static Map<String, Object> getAllShowDateColumns(Date date, int monthCount, int weekCount) {
        // Returns a two-entry map, month list and week map, both derived from the same local date;
        // a null date throws in getLocalDate.
        Map<String, Object> showDateColumnMap = new HashMap<>(2);
        LocalDate localDate = getLocalDate(date);
        List<String> monthList = generateMonths(localDate, monthCount);
        showDateColumnMap.put(SHOW_MONTH_COLUMNS, monthList);
        // The week map starts at the first of the base month, like the month list, so the first
        // week group and the first month column share a key.
        Map<Integer, List<String>> weekList = generateWeeks(localDate, weekCount);
        showDateColumnMap.put(SHOW_WEEK_COLUMNS, weekList);
        return showDateColumnMap;
    }

    /**
     * Reads the reqsourcebillno column from every row, so the DataSet must come from a select list
     * that includes it, such as queryEntryData or queryKDEntryData.
     */
    public static Set<String> getReqsourceBillNoSet(DataSet entryDataSet) {
        Set<String> reqsourceBillNoSet = new HashSet<>(8);
        while (entryDataSet.hasNext()) {
            Row row = entryDataSet.next();
            // Duplicates collapse in the set, and a null column value is kept as a single null
            // element.
            reqsourceBillNoSet.add(row.getString(REQSOURCEBILLNO));
        }
        // Closes the DataSet after reading it fully, so the caller must not use it afterwards.
        entryDataSet.close();
        return reqsourceBillNoSet;
    }

    public static DataSet querySubEntryASSDateCmaterial(QFilter[] filters, String entityname) {
        // Only the sub-entry material id, aliased to cmaterial; one row per matching sub-entry,
        // with no de-duplication.
        String selectFields = "entryentity.subentryentity.cmaterial as " + "cmaterial";
        return QueryServiceHelper.queryDataSet(ALGO_KEY, entityname, selectFields, filters, null);
    }

    public static DataSet queryEntryCreateProjectMaterial(QFilter[] filters, String entityname) {
        // Plain field names with no aliases, so rows carry projectnumber, dji_productline and
        // material as stored.
        String selectFields = "projectnumber,dji_productline,material";
        return QueryServiceHelper.queryDataSet(ALGO_KEY, entityname, selectFields, filters, null);
    }

    // 物料规格分组查询
    private static String getMaterialdetailGroupSelectFields() {
        // Only the product classification fields and the requiring material of each entry, for
        // grouping materials by product line, family, series and model.
        List<String> selectFields = new ArrayList<>(40);

        selectFields.add("entryentity.productline as " + "productline");//产品线
        selectFields.add("entryentity.productfamily as " + "productfamily");//产品族
        selectFields.add("entryentity.productseries as " + "productseries");//产品系列
        selectFields.add("entryentity.productmodel as " + "productmodel");//产品型号

        selectFields.add("entryentity.requirematerial as " + "requirematerial");//需求物料

        return String.join(",", selectFields);
    }

    public static DataSet queryEntryMaterialGourp(QFilter[] filters, String entityname) {
        String selectFields = getMaterialdetailGroupSelectFields();
        return QueryServiceHelper.queryDataSet(ALGO_KEY, entityname, selectFields, filters, null);
    }

    /**
     * Demand bill query; the select list renames several fields with an mrp_ prefix, so rows must
     * be read by those aliases.
     */
    public static DataSet queryDemandbillData(QFilter[] filters, String entityname) {
        String selectFields = getDemandbillSelectFields();
        return  QueryServiceHelper.queryDataSet(ALGO_KEY, entityname, selectFields, filters, null);
    }

    // 产品线数据
    public static Map<Long,Long> getProductLineData(){
        // Loads every product line with no filter and maps line id to its product hierarchy id; if
        // an id repeats, the last row wins.
        DataSet dataset = QueryServiceHelper.queryDataSet(ALGO_KEY, "bd_productline", "id,producthierarchy",null, null);
        Map<Long,Long> map = new HashMap<>(200);
        // The for-each reads the DataSet to the end, after which it is closed.
        for (Row row:dataset){
            map.put(row.getLong("id"),row.getLong("producthierarchy"));
        }
        dataset.close();
        return map;
    }


    /**
     * Select list for the demand bill entity; most fields keep their names, but dji_productline
     * becomes mrp_productline, isincrement becomes mrp_isincrement, billid and billentryid get
     * mrp_ prefixes, and id becomes mrp_id.
     */
    private static String getDemandbillSelectFields() {
        List<String> selectFields = new ArrayList<>(40);
        selectFields.add(PRODUCTIONORGUNIT + " as " + PRODUCTIONORGUNIT);
        selectFields.add(PROJECTNUMBER + " as " + PROJECTNUMBER);
        // Reads dji_productline and returns it as mrp_productline.
        selectFields.add(DJI_PRODUCTLINE + " as " + MRP_DJI_PRODUCTLINE);
        selectFields.add("isincrement" + " as " + MRP_ISINCREMENT);
        selectFields.add(MATERIAL + " as " + MATERIAL);
        selectFields.add(BILLDATE + " as " + BILLDATE);
        selectFields.add(DEMANDQTY + " as " + DEMANDQTY);
        selectFields.add(BILLID + " as " + MRP_BILLID);
        selectFields.add(BILLENTRYID + " as " + MRP_BILLENTRYID);
        selectFields.add(BILLENTRYSEQ + " as " + BILLENTRYSEQ);
        selectFields.add(BILLNUMBER + " as " + BILLNUMBER);
        // The bill row's own id is returned as mrp_id.
        selectFields.add("id"+" as "+"mrp_id");
        selectFields.add(INCREMENTTYPE+" as "+INCREMENTTYPE);
        return String.join(",", selectFields);
    }

    // 产品族树
    public static Map<Long,Long> getproducthierarchyData(){
        // Maps each product hierarchy id to its parent id over the whole table, so callers can
        // walk up the tree by repeated lookups.
        DataSet dataset = QueryServiceHelper.queryDataSet(ALGO_KEY, "bd_producthierarchy", "id,parent",null, null);
        Map<Long,Long> map = new HashMap<>(200);
        // Reads to the end of the DataSet before it is closed.
        for (Row row : dataset){
            map.put(row.getLong("id"),row.getLong("parent"));
        }
        dataset.close();
        return map;
    }

    /**
     * Filters header rows by run log id and keeps only entries flagged as independent
     * requirements; for the mrp_materialdetail_after entity, only recalculated rows (isrecalc
     * true) are kept.
     */
    private static List<QFilter> buildParamFilter(long logid,String entity){
        List<QFilter> filterList = new ArrayList<>();
        filterList.add(new QFilter(RUN_LOG, "=", logid));
        filterList.add(new QFilter(ENTRY_ENTITY+
                "."+INDEPENDREQUIRE, "=", true));
        // Only this entity name adds isrecalc; any other name gets the first two conditions only.
        if ("mrp_materialdetail_after".equals(entity)) {
            filterList.add(new QFilter("isrecalc", "=", true));
        }
        return filterList;
    }

    /**
     * Array form of the run-log and independent-requirement filters, used by
     * setCreqsourcebillnoRedis and setKDCreqsourcebillnoRedis; a null logid throws when unboxed to
     * long.
     */
    private static QFilter[] buildFilter(long logid, String entity) {
        List<QFilter> filterList = buildParamFilter(logid,entity);
        filterList.add(new QFilter(ProjectQueryUtil.ENTRY_ENTITY +
                "." + ProjectQueryUtil.INDEPENDREQUIRE, "=", true));
        return filterList.toArray(new QFilter[0]);
    }

    /**
     * Two-step load into Redis: collect requirement source bill numbers from this run's
     * independent-requirement entries, then fetch the sub-entries of the same run that point to
     * those numbers and write them, grouped by material, into the context's Redis store.
     */
    public static void setCreqsourcebillnoRedis(Long logid,String entityname,IMRPEnvProvider ctx) {
        QFilter[] filters = buildFilter(logid,entityname);
        // Entry query with the dji_ columns; only its reqsourcebillno values are used.
        DataSet entryDataSet = ProjectQueryUtil.queryEntryData(filters,entityname);
        // Closes entryDataSet while reading it.
        Set<String> reqsourcebillnoSet = ProjectQueryUtil.getReqsourceBillNoSet(entryDataSet);

        // The sub-entry query is limited to the bill numbers just collected, to purchase-shortage
        // rows and to rows whose supply type is not a collaborative order.
        DataSet subEntryDataSet = ProjectQueryUtil.querySubEntryASSDate(buildSubEntryFilter(logid,entityname,reqsourcebillnoSet),entityname);
        // initCreqsourcebillnoMap2 reads and closes subEntryDataSet and writes under
        // "ASSCreateProjectAssshortStep" plus the log id.
        initCreqsourcebillnoMap2(subEntryDataSet,logid,ctx);
    }

    /**
     * Same flow as setCreqsourcebillnoRedis, but uses the entry and sub-entry lists without the
     * dji_ fields.
     */
    public static void setKDCreqsourcebillnoRedis(Long logid,String entityname,IMRPEnvProvider ctx) {
        QFilter[] filters = buildFilter(logid,entityname);
        DataSet entryDataSet = ProjectQueryUtil.queryKDEntryData(filters,entityname);
        Set<String> reqsourcebillnoSet = ProjectQueryUtil.getReqsourceBillNoSet(entryDataSet);

        DataSet subEntryDataSet = ProjectQueryUtil.queryKDSubEntryASSDate(buildSubEntryFilter(logid,entityname,reqsourcebillnoSet),entityname);
        initCreqsourcebillnoMap2(subEntryDataSet,logid,ctx);
    }

    /**
     * Sub-entry filter for the second step: same run log, isrecalc for mrp_materialdetail_after,
     * cpurshortage true, csupplytypef7 not "mrp_collaborativeorder", and creqsourcebillno in the
     * set from the entry query.
     */
    private static QFilter[] buildSubEntryFilter(long logid, String entity, Set<String> reqsourcebillnoSet) {
        QFilter qfilter = new QFilter(RUN_LOG, "=", logid);
        if ("mrp_materialdetail_after".equals(entity)) {
            qfilter.and(new QFilter("isrecalc", "=", true));
        }
        // The shortage flag and the supply-type exclusion are combined first, then joined to the
        // run-log condition.
        qfilter.and(new QFilter(ProjectQueryUtil.ENTRY_ENTITY + "." + ProjectQueryUtil.SUB_ENTRY_ENTITY +
                "." + ProjectQueryUtil.CPURSHORTAGE, "=", true)
                .and(new QFilter(ProjectQueryUtil.ENTRY_ENTITY + "." + ProjectQueryUtil.SUB_ENTRY_ENTITY +
                        "." + ProjectQueryUtil.CSUPPLYTYPEF7, "!=", "mrp_collaborativeorder")));

        // Limits sub-entries to those whose requirement source bill number was found in this run's
        // independent-requirement entries.
        qfilter.and(new QFilter(ProjectQueryUtil.ENTRY_ENTITY + "." + ProjectQueryUtil.SUB_ENTRY_ENTITY +
                "." + ProjectQueryUtil.CREQSOURCEBILLNO, "in", reqsourcebillnoSet));
        // Returns the combined condition as the array form the query helpers take.
        return qfilter.toArray();
    }

    /**
     * Reads the sub-entry rows and writes them to Redis grouped as material id, then requirement
     * source bill number, then a list of row maps; only one material's rows are held in memory at
     * a time. The DataSet must contain every column read below.
     */
    private static void initCreqsourcebillnoMap2(DataSet creqsourcebillnoDataSet,Long id,IMRPEnvProvider ctx) {

        Map<String, Map<String, List<Map<String, Object>>>> creqsourcebillnoMap = new HashMap<>(8);
        // 按物料排序，便于按物料分批写入缓存
        creqsourcebillnoDataSet = creqsourcebillnoDataSet.orderBy(new String[]{ProjectQueryUtil.CMATERIALID});

        // Material id of the rows being gathered; null until the first row.
        String lastMaterialId = null;

        while (creqsourcebillnoDataSet.hasNext()) {
            Row row = creqsourcebillnoDataSet.next();
            // The material id becomes a string map key, and is also the value compared to tell
            // when the material changes.
            String cmaterial = String.valueOf(row.getLong(ProjectQueryUtil.CMATERIALID));
            if (cmaterial == null) {
                cmaterial = "";
            }
            // 切换物料时写入上一物料的数据
            if (lastMaterialId == null) {
                lastMaterialId = cmaterial;
            } else{
                // Rows are sorted by material, so a new id means the previous material is
                // complete: its map is written and cleared before the current row is added.
                // Example: rows for 101 (bills A, A, B) then 102 (A); reading the first 102 row
                // writes {101: {A: 2 rows, B: 1 row}}, then 102 starts a fresh map.
                if (!lastMaterialId.equals(cmaterial)){
                    lastMaterialId = cmaterial;
                    MRPRedisStore dStore = MRPCacheManager.getDStore(ctx.getMRPContextId());
                    // The hash name carries the log id, so each run's data goes under its own name
                    // in this MRP context's store.
                    dStore.mapMSet("ASSCreateProjectAssshortStep"+id, creqsourcebillnoMap);
                    creqsourcebillnoMap.clear();
                }

            }
            // Gets or creates this material's map of bill number to rows.
            Map<String, List<Map<String, Object>>> billnoMap = creqsourcebillnoMap.computeIfAbsent(cmaterial, k -> new HashMap<>(8));
            String creqsourcebillno = row.getString(ProjectQueryUtil.CREQSOURCEBILLNO);
            // Rows with the same material and requirement source bill number go into one list, in
            // DataSet order.
            List<Map<String, Object>> dataList = billnoMap.computeIfAbsent(creqsourcebillno, k -> new ArrayList<>(8));
            // One map per sub-entry row, holding the material, attribute, bill number, supply
            // type, required and supplied quantities, and the supply, required and entry
            // requirement dates.
            Map<String, Object> dataMap = new HashMap<>(7);
            dataMap.put(ProjectQueryUtil.CMATERIALID,row.getLong(ProjectQueryUtil.CMATERIALID));
            dataMap.put(ProjectQueryUtil.CMATERIALATTR,row.getString(ProjectQueryUtil.CMATERIALATTR));
            dataMap.put(ProjectQueryUtil.CREQSOURCEBILLNO,row.getString(ProjectQueryUtil.CREQSOURCEBILLNO));
            dataMap.put(ProjectQueryUtil.CSUPPLYTYPEF7,row.getString(ProjectQueryUtil.CSUPPLYTYPEF7));
            dataMap.put(ProjectQueryUtil.CREQUIREQTY,row.getBigDecimal(ProjectQueryUtil.CREQUIREQTY));
            dataMap.put(ProjectQueryUtil.CSUPPLYQTY,row.getBigDecimal(ProjectQueryUtil.CSUPPLYQTY));
            dataMap.put(ProjectQueryUtil.CSUPPLYDATE,row.getDate(ProjectQueryUtil.CSUPPLYDATE));
            dataMap.put(ProjectQueryUtil.CREQUIREDATE,row.getDate(ProjectQueryUtil.CREQUIREDATE));
            dataMap.put(ProjectQueryUtil.REQUIREDATE,row.getDate(ProjectQueryUtil.REQUIREDATE));
            dataList.add(dataMap);

        }
        // 写入剩余数据
        if (!creqsourcebillnoMap.isEmpty()){
            // Writes the last material's rows, which no later material change flushed; skipped
            // when the DataSet was empty.
            MRPRedisStore dStore = MRPCacheManager.getDStore(ctx.getMRPContextId());
            dStore.mapMSet("ASSCreateProjectAssshortStep"+id, creqsourcebillnoMap);
            creqsourcebillnoMap.clear();
        }

        // Closes the sorted DataSet that replaced the one passed in.
        creqsourcebillnoDataSet.close();
    }

    /**
     * Queries org, material, common-use flag and top material from the given entity, with no
     * aliasing beyond their own names.
     */
    public static DataSet queryMaterialTop(QFilter[] filters, String entityname) {
        String selectFields = getMaterialTopSelectFields();
        return QueryServiceHelper.queryDataSet(ALGO_KEY, entityname, selectFields, filters, null);
    }

    /**
     * Uses the constants declared just below; as compile-time constants their position in the
     * class does not matter.
     */
    private static String getMaterialTopSelectFields() {
        List<String> selectFields = new ArrayList<>(40);
        selectFields.add(ProjectQueryUtil.ORG+" as "+ProjectQueryUtil.ORG);
        selectFields.add(ProjectQueryUtil.DJI_MATERIAL+" as "+ProjectQueryUtil.DJI_MATERIAL);
        selectFields.add(ProjectQueryUtil.DJI_COMMONUSED+" as "+ProjectQueryUtil.DJI_COMMONUSED);
        selectFields.add(ProjectQueryUtil.DJI_TOPMATERIAL+" as "+ProjectQueryUtil.DJI_TOPMATERIAL);

        return String.join(",", selectFields);
    }

    /**
     * Field names on the top-material entity read by getMaterialTopSelectFields.
     */
    public static final String ORG = "org";
    public static final String DJI_MATERIAL = "dji_material";
    public static final String DJI_COMMONUSED = "dji_commonused";
    public static final String DJI_TOPMATERIAL = "dji_topmaterial";
    public static final String BOMUSED = "bomused";

    /**
     * Splits the material ids into batches of the configured size and publishes one
     * ASSCreateProjectRPTEvent per batch; an empty set gives zero batches and nothing is
     * published. The config value must be a positive Integer, or the cast or the batching fails.
     */
    public static void createEvent(IMRPEnvProvider ctx, Set<Long> set,EnvCfgItem item,String sumtype) {

        // 根据分组大小进行分组
        int groupSize = (Integer) ctx.getCfgValue(item);
        // Copies the set into a list so it can be cut by index; for a hash-based set, which ids
        // share a batch follows the set's iteration order.
        List<Long> list = new ArrayList<>(set.stream().collect(Collectors.toList()));
        // 计算分组数量
        int groupsCount = (int) Math.ceil((double) list.size() / groupSize);

        // ceil(size / groupSize) batches, e.g. 25 ids with size 10 gives 3 batches of 10, 10 and
        // 5; each subList is copied into its own ArrayList so a batch does not stay a view of the
        // shared list.
        List<List<Long>> subLists = IntStream.range(0, groupsCount)
                .mapToObj(i -> list.subList(i * groupSize, Math.min((i + 1) * groupSize, list.size())))
                .map(ArrayList::new)
                .collect(Collectors.toList());

        MRPEvent event;
        // One event per batch, published in batch order through the context's MQ manager.
        for (List<Long> sublist : subLists) {
            event = createEvent(ctx, sublist,sumtype);
            // publishCalcEvent is called once per batch, so 3 batches send 3 events.
            ctx.getMQManager().publishCalcEvent(event);
        }
    }

    /**
     * Each event carries the MRP context id, the batch of material ids as a JSON string, and the
     * sum type, under the MultiThreadCacheKey parameter keys.
     */
    private static MRPEvent createEvent(IMRPEnvProvider ctx, List<Long> list,String sumtype) {
        ASSCreateProjectRPTEvent event = new ASSCreateProjectRPTEvent();
        event.setMrpContextId(ctx.getMRPContextId());
        // The id list is serialized to JSON, so receivers must parse KEY_MATERIAL_ID back into a
        // list.
        event.setParam(MultiThreadCacheKey.KEY_MATERIAL_ID, SerializationUtils.toJsonString(list));
        event.setParam(MultiThreadCacheKey.KEY_SUM_TYPE, sumtype);
        return event;
    }

    /**
     * Same batching as createEvent, but publishes ASSMaterialRPTEvent instead; the group size
     * comes from the given config item and must be a positive Integer.
     */
    public static void createMaterialEvent(IMRPEnvProvider ctx, Set<Long> set,EnvCfgItem item,String sumtype) {

        // 根据分组大小进行分组
        int groupSize = (Integer) ctx.getCfgValue(item);
        // Copies the set into an indexable list; batch membership follows the set's iteration
        // order.
        List<Long> list = new ArrayList<>(set.stream().collect(Collectors.toList()));
        // 计算分组数量
        int groupsCount = (int) Math.ceil((double) list.size() / groupSize);

        // Same ceil-based split as createEvent: 25 ids with size 10 gives batches of 10, 10 and 5,
        // each copied out of the shared list.
        List<List<Long>> subLists = IntStream.range(0, groupsCount)
                .mapToObj(i -> list.subList(i * groupSize, Math.min((i + 1) * groupSize, list.size())))
                .map(ArrayList::new)
                .collect(Collectors.toList());

        MRPEvent event;
        // One material event is published per batch, in batch order.
        for (List<Long> sublist : subLists) {
            event = createMaterialEvent(ctx, sublist,sumtype);
            ctx.getMQManager().publishCalcEvent(event);
        }
    }

    /**
     * Same parameters as the project event (context id, JSON material ids, sum type), but of type
     * ASSMaterialRPTEvent, so a different handler takes it.
     */
    private static MRPEvent createMaterialEvent(IMRPEnvProvider ctx, List<Long> list,String sumtype) {
        ASSMaterialRPTEvent event = new ASSMaterialRPTEvent();
        event.setMrpContextId(ctx.getMRPContextId());
        event.setParam(MultiThreadCacheKey.KEY_MATERIAL_ID, SerializationUtils.toJsonString(list));
        event.setParam(MultiThreadCacheKey.KEY_SUM_TYPE, sumtype);
        return event;
    }



}
