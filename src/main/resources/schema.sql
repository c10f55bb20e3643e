-- Tables and entities of the MRP calculation node, on the host stand-in's embedded H2 database.
-- Loaded once, the first time the database is used. A "-- @entity" / "-- @entry" line before a
-- table and the "-- <property>" comments of its columns define the entities (see
-- kd.bos.entity.EntityMetadataCache); flags are CHAR(1) '1'/'0'.

-- ---------------------------------------------------------------- platform
-- application parameters (SystemParamServiceHelper)
CREATE TABLE t_bas_appparam (
    fappid VARCHAR(50),
    forgid BIGINT,
    fname VARCHAR(100),
    fvalue VARCHAR(1000)
);

-- @entity bos_billmainentity
CREATE TABLE t_meta_billmainentity (
    fid VARCHAR(100) PRIMARY KEY    -- id
);

-- ---------------------------------------------------------------- base data
-- @entity bd_measureunits
CREATE TABLE t_bd_measureunits (
    fid BIGINT PRIMARY KEY,         -- id
    fnumber VARCHAR(100),           -- number
    fprecision INT,                 -- precision
    fprecisionaccount VARCHAR(10)   -- precisionaccount
);

-- @entity bd_material
CREATE TABLE t_bd_material (
    fid BIGINT PRIMARY KEY,         -- id
    fnumber VARCHAR(100),           -- number
    fname VARCHAR(255),             -- name
    fbaseunit BIGINT,               -- baseunit -> bd_measureunits
    fgroup BIGINT,                  -- group
    frelconfigmaterial BIGINT,      -- relconfigmaterial
    fisvariant CHAR(1),             -- isvariant
    ffeaturetype BIGINT,            -- featuretype
    fconfigproperties VARCHAR(10),  -- configproperties
    fflexmetric BIGINT              -- flexmetric
);

-- @entity bd_materialgroupdetail
CREATE TABLE t_bd_materialgroupdetail (
    fid BIGINT PRIMARY KEY,         -- id
    fstandard BIGINT,               -- standard
    fmaterial BIGINT,               -- material
    fgroup BIGINT                   -- group
);

-- @entity bd_materialmftinfo
CREATE TABLE t_bd_materialmftinfo (
    fid BIGINT PRIMARY KEY,         -- id
    fmasterid BIGINT,               -- masterid
    fiskeypart CHAR(1),             -- iskeypart
    fcreateorg BIGINT,              -- createorg
    fwarehouse BIGINT,              -- warehouse
    flocation BIGINT,               -- location
    finvinfosrc VARCHAR(10),        -- invinfosrc
    fisstockallot CHAR(1)           -- isstockallot
);

-- @entity bd_productline
CREATE TABLE t_bd_productline (
    fid BIGINT PRIMARY KEY,         -- id
    fproducthierarchy BIGINT        -- producthierarchy
);

-- @entity bd_producthierarchy
CREATE TABLE t_bd_producthierarchy (
    fid BIGINT PRIMARY KEY,         -- id
    fparent BIGINT                  -- parent
);

-- @entity dji_materialtop
CREATE TABLE t_dji_materialtop (
    fid BIGINT PRIMARY KEY,         -- id
    forg BIGINT,                    -- org
    fdji_material BIGINT,           -- dji_material
    fdji_commonused DECIMAL(23,10), -- dji_commonused
    fdji_topmaterial BIGINT         -- dji_topmaterial
);

-- @entity mpdm_calendar
CREATE TABLE t_mpdm_calendar (
    fid BIGINT PRIMARY KEY,         -- id
    fnumber VARCHAR(100),           -- number
    fcreateorg BIGINT               -- createorg
);

-- @entry mpdm_calendar.dateentry
CREATE TABLE t_mpdm_calendarentry (
    fentryid BIGINT PRIMARY KEY,    -- id
    fid BIGINT,
    fseq INT,                       -- seq
    fworkdate TIMESTAMP,            -- workdate
    fdatetype VARCHAR(10)           -- datetype
);

-- @entity mpdm_materialplan
CREATE TABLE t_mpdm_materialplan (
    fid BIGINT PRIMARY KEY,         -- id
    fmasterid BIGINT,               -- masterid
    fplanmode VARCHAR(10),          -- planmode
    fcreateorg BIGINT,              -- createorg
    frealplanmode VARCHAR(10),      -- realplanmode
    fmaterialattr VARCHAR(20),      -- materialattr
    fauxproperty BIGINT,            -- auxproperty
    fsupplynetwork BIGINT,          -- supplynetwork
    fisentrymanustrategy VARCHAR(10), -- isentrymanustrategy
    fmanustrategy BIGINT,           -- manustrategy
    fdemandmergerule BIGINT,        -- demandmergerule
    fbatchpolicy VARCHAR(10),       -- batchpolicy
    ffixedperiod INT,               -- fixedperiod
    fdynamiccycle INT,              -- dynamiccycle
    fspecifiedperiod BIGINT,        -- specifiedperiod
    fleadtimetype VARCHAR(10),      -- leadtimetype
    ffixedleadtime INT,             -- fixedleadtime
    fchangeleadtime INT,            -- changeleadtime
    fchangebatch DECIMAL(23,10),    -- changebatch
    finspectionleadtime INT,        -- inspectionleadtime
    fpreprocessingtime INT,         -- preprocessingtime
    fpostprocessingtime INT,        -- postprocessingtime
    fmin DECIMAL(23,10),            -- min
    fmax DECIMAL(23,10),            -- max
    freorderpoint DECIMAL(23,10),   -- reorderpoint
    finv_not_allow_strategy VARCHAR(10), -- inv_not_allow_strategy
    fwastagerateformula VARCHAR(10), -- wastagerateformula
    fcalendar BIGINT,               -- calendar
    fminlotsize DECIMAL(23,10),     -- minlotsize
    flotincrement DECIMAL(23,10),   -- lotincrement
    fmaxlotsize DECIMAL(23,10),     -- maxlotsize
    ffixedlotsize DECIMAL(23,10),   -- fixedlotsize
    fadvanceadjust INT,             -- advanceadjust
    fdelayadjust INT,               -- delayadjust
    ftolerofdelay INT,              -- tolerofdelay
    ftoleroforward INT              -- toleroforward
);

-- @entity msplan_matplanscop
CREATE TABLE t_msplan_matplanscop (
    fid BIGINT PRIMARY KEY,         -- id
    fmaterial BIGINT                -- material
);

-- @entry msplan_matplanscop.entrymatplanscop
CREATE TABLE t_msplan_matplanscopentry (
    fentryid BIGINT PRIMARY KEY,    -- id
    fid BIGINT,
    fseq INT,                       -- seq
    fplantype VARCHAR(10)           -- plantype
);

-- @entity mpdm_replacebyqty
CREATE TABLE t_mpdm_replacebyqty (
    fid BIGINT PRIMARY KEY,         -- id
    fcreateorg BIGINT,              -- createorg
    fmaterial BIGINT,               -- material
    fctrlstrategy VARCHAR(10),      -- ctrlstrategy
    fstatus VARCHAR(1),             -- status
    fenable CHAR(1)                 -- enable
);

-- @entry mpdm_replacebyqty.entryentity
CREATE TABLE t_mpdm_replacebyqtyentry (
    fentryid BIGINT PRIMARY KEY,    -- id
    fid BIGINT,
    fseq INT,                       -- seq
    freplacemateriel BIGINT,        -- replacemateriel
    funallocatedqty DECIMAL(23,10), -- unallocatedqty
    fqty DECIMAL(23,10)             -- qty
);


-- @entity mpdm_manustrategy
CREATE TABLE t_mpdm_manustrategy (
    fid BIGINT PRIMARY KEY,         -- id
    frequiretype BIGINT             -- requiretype
);

-- @entity mpdm_mftversion
CREATE TABLE t_mpdm_mftversion (
    fid BIGINT PRIMARY KEY,         -- id
    fcreateorg BIGINT,              -- createorg
    fmaterial BIGINT,               -- material
    fmaterialmftinfo BIGINT,        -- materialmftinfo
    fconfigure BIGINT,              -- configure
    fauxproperty BIGINT,            -- auxproperty
    fwarehouse BIGINT,              -- warehouse
    flocation BIGINT,               -- location
    fworkcenter BIGINT,             -- workcenter
    fbom BIGINT,                    -- bom
    feffectdate TIMESTAMP,          -- effectdate
    fexpdate TIMESTAMP,             -- expdate
    fminqty DECIMAL(23,10),         -- minqty
    fmaxqty DECIMAL(23,10)          -- maxqty
);

-- @entity mpdm_specifiedperiod
CREATE TABLE t_mpdm_specifiedperiod (
    fid BIGINT PRIMARY KEY          -- id
);

-- @entry mpdm_specifiedperiod.entryentity
CREATE TABLE t_mpdm_specifiedperiodentry (
    fentryid BIGINT PRIMARY KEY,    -- id
    fid BIGINT,
    fseq INT,                       -- seq
    fstartdate TIMESTAMP,           -- startdate
    fenddate TIMESTAMP,             -- enddate
    fmergedate TIMESTAMP            -- mergedate
);

-- @entity msplan_planscope
CREATE TABLE t_msplan_planscope (
    fid BIGINT PRIMARY KEY          -- id
);

-- @entry msplan_planscope.entryentity
CREATE TABLE t_msplan_planscopeentry (
    fentryid BIGINT PRIMARY KEY,    -- id
    fid BIGINT,
    fseq INT,                       -- seq
    forg BIGINT,                    -- org
    fwarehouse BIGINT               -- warehouse
);

-- supply network: supplystrategy "A" from inventory, "B" receive
-- @entity msplan_supplynetwork
CREATE TABLE t_msplan_supplynetwork (
    fid BIGINT PRIMARY KEY          -- id
);

-- @entry msplan_supplynetwork.entryentity
CREATE TABLE t_msplan_supplynetworkentry (
    fentryid BIGINT PRIMARY KEY,    -- id
    fid BIGINT,
    fseq INT,                       -- seq
    fmaterial BIGINT,               -- material
    fdemandorg BIGINT,              -- demandorg
    fsupplyorg BIGINT,              -- supplyorg
    fratio DECIMAL(23,10),          -- ratio
    fsupplystrategy VARCHAR(1),     -- supplystrategy
    ftransdays INT                  -- transdays
);

-- @entity mrp_supplierquota
CREATE TABLE t_mrp_supplierquota (
    fid BIGINT PRIMARY KEY,         -- id
    fmaterial BIGINT,               -- material
    forg BIGINT,                    -- org
    fenable CHAR(1)                 -- enable
);

-- @entry mrp_supplierquota.entryentity
CREATE TABLE t_mrp_supplierquotaentry (
    fentryid BIGINT PRIMARY KEY,    -- id
    fid BIGINT,
    fseq INT,                       -- seq
    fsupplier BIGINT,               -- supplier
    fratio DECIMAL(23,10),          -- ratio
    fleadday INT,                   -- leadday
    fpriority INT                   -- priority
);

-- supplier capacity of an ASS run
-- @entity mrp_supcapacity
CREATE TABLE t_mrp_supcapacity (
    fid BIGINT PRIMARY KEY,         -- id
    fnumber VARCHAR(100),           -- number
    fmaterial BIGINT,               -- material
    forg BIGINT,                    -- org
    fcalendar BIGINT,               -- calendar
    fsupplier BIGINT,               -- supplier
    fqty DECIMAL(23,10),            -- qty
    fenable CHAR(1)                 -- enable
);

-- ---------------------------------------------------------------- plan settings
-- @entity mrp_plantag
CREATE TABLE t_mrp_plantag (
    fid BIGINT PRIMARY KEY,         -- id
    fnumber VARCHAR(100)            -- number
);

-- @entity mrp_plansetting
CREATE TABLE t_mrp_plansetting (
    fid BIGINT PRIMARY KEY,         -- id
    fplanmode VARCHAR(20),          -- planmode
    fisyield CHAR(1),               -- isyield
    fisreplace CHAR(1),             -- isreplace
    fisscrapration CHAR(1),         -- isscrapration
    fisspecialplan CHAR(1),         -- isspecialplan
    fisallowpast CHAR(1),           -- isallowpast
    fisreserve CHAR(1),             -- isreserve
    focpweakreserve VARCHAR(1),     -- ocpweakreserve
    fisenableplanscope CHAR(1),     -- isenableplanscope
    fisbatchpolicy CHAR(1),         -- isbatchpolicy
    fisrecalcmps CHAR(1),           -- isrecalcmps
    fisconsideradvdays CHAR(1),     -- isconsideradvdays
    fisreplaceoptimum CHAR(1),      -- isreplaceoptimum
    fisfirstcalcindepend CHAR(1),   -- isfirstcalcindepend
    fissplitdepend CHAR(1),         -- issplitdepend
    fispurchaseopt CHAR(1),         -- ispurchaseopt
    fisautodropplanbill CHAR(1),    -- isautodropplanbill
    fiskeypart CHAR(1),             -- iskeypart
    fisbyflex CHAR(1),              -- isbyflex
    fisr2snullmatch CHAR(1),        -- isr2snullmatch
    fisvirmatchsupply CHAR(1),      -- isvirmatchsupply
    fplanoutlook INT,               -- planoutlook
    fgenbatch INT,                  -- genbatch
    fprioritylevelapplytype VARCHAR(20), -- prioritylevelapplytype
    fprioritylevelcalcmode VARCHAR(20), -- prioritylevelcalcmode
    foorstrategy VARCHAR(30),       -- oorstrategy
    freplacesppriority VARCHAR(255), -- replacesppriority
    fcenterwaresppriority VARCHAR(255), -- centerwaresppriority
    fprioritymodel BIGINT,          -- prioritymodel -> msplan_priority_model
    fauditordertype VARCHAR(255),   -- auditordertype
    foutputtype VARCHAR(100),       -- outputtype
    foutputcollaborativeorder VARCHAR(100) -- outputcollaborativeorder
);

-- @entry mrp_plansetting.orgentry
CREATE TABLE t_mrp_plansettingorg (
    fentryid BIGINT PRIMARY KEY,    -- id
    fid BIGINT,
    fseq INT,                       -- seq
    forg BIGINT,                    -- org
    fisrequireorg CHAR(1),          -- isrequireorg
    fissupplyorg CHAR(1),           -- issupplyorg
    fdemandgroup BIGINT,            -- demandgroup
    fplanscope BIGINT,              -- planscope
    fisonwaytransfer CHAR(1)        -- isonwaytransfer
);

-- @entry mrp_plansetting.modelentry
CREATE TABLE t_mrp_plansettingmodel (
    fentryid BIGINT PRIMARY KEY,    -- id
    fid BIGINT,
    fseq INT,                       -- seq
    fresmodel BIGINT,               -- resmodel -> mrp_resource_dataconfig
    fpriority INT,                  -- priority
    fiscascadeadjust CHAR(1),       -- iscascadeadjust
    fistorequirespmark CHAR(1)      -- istorequirespmark
);

-- @entry mrp_plansetting.wipentry
CREATE TABLE t_mrp_plansettingwip (
    fentryid BIGINT PRIMARY KEY,    -- id
    fid BIGINT,
    fseq INT,                       -- seq
    frequirefield VARCHAR(100),     -- requirefield
    fsupplyfield VARCHAR(100)       -- supplyfield
);

-- @entry mrp_plansetting.billtypeentry
CREATE TABLE t_mrp_plansettingbilltype (
    fentryid BIGINT PRIMARY KEY,    -- id
    fid BIGINT,
    fseq INT,                       -- seq
    fmaterialattr INT,              -- materialattr
    fbilltype VARCHAR(100)          -- billtype
);

-- @entry mrp_plansetting.bizparamentry
CREATE TABLE t_mrp_plansettingbizparam (
    fentryid BIGINT PRIMARY KEY,    -- id
    fid BIGINT,
    fseq INT,                       -- seq
    fmaterialattr VARCHAR(20),      -- materialattr
    fparamkey VARCHAR(100),         -- paramkey
    fparamvalue VARCHAR(255)        -- paramvalue
);

-- @entry mrp_plansetting.plantagentry
CREATE TABLE t_mrp_plansettingtag (
    fentryid BIGINT PRIMARY KEY,    -- id
    fid BIGINT,
    fseq INT,                       -- seq
    fplantag BIGINT                 -- plantag -> mrp_plantag
);

-- @entity mrp_caculate_log
CREATE TABLE t_mrp_caculate_log (
    fid BIGINT PRIMARY KEY,         -- id
    fnumber VARCHAR(100),           -- number
    fplandate TIMESTAMP,            -- plandate
    fstartdate TIMESTAMP,           -- startdate
    fisrecalc CHAR(1),              -- isrecalc
    fplan BIGINT,                   -- plan -> mrp_plansetting
    fplanorg BIGINT,                -- planorg
    fisass CHAR(1),                 -- isass
    fsrcrunlog BIGINT,              -- srcrunlog -> mrp_caculate_log
    fcpstype VARCHAR(10),           -- cpstype
    fmaterialgroup BIGINT,          -- materialgroup
    fasscycle INT,                  -- asscycle
    fassrange VARCHAR(255),         -- assrange
    fissinglecalc CHAR(1),          -- issinglecalc
    fisselectbillplan CHAR(1),      -- isselectbillplan
    fisselectmaterialplan CHAR(1),  -- isselectmaterialplan
    fisselectmatplanscope CHAR(1),  -- isselectmaterialplan4planscope
    fdataversion BIGINT,            -- dataversion
    fhisno BIGINT                   -- hisno
);


-- configuration values by EnvCfgItem name, and custom parameters
-- @entry mrp_caculate_log.paramentry
CREATE TABLE t_mrp_caculate_logparam (
    fentryid BIGINT PRIMARY KEY,    -- id
    fid BIGINT,
    fseq INT,                       -- seq
    fparamkey VARCHAR(100),         -- paramkey
    fparamvalue VARCHAR(4000)       -- paramvalue
);

-- ASS: constrainttype "1" lead-time constrained, "2" lead time only
-- @entry mrp_caculate_log.constraintentry
CREATE TABLE t_mrp_caculate_logcons (
    fentryid BIGINT PRIMARY KEY,    -- id
    fid BIGINT,
    fseq INT,                       -- seq
    fmaterial BIGINT,               -- material
    fconstrainttype VARCHAR(1)      -- constrainttype
);

-- step log lines of a kitting check (KDCloudCPSEnv.createLogRecorder)
CREATE TABLE t_mrp_steplog (
    fid BIGINT PRIMARY KEY,
    frunlogid BIGINT,
    flevel INT,
    ftag VARCHAR(100),
    fmsg VARCHAR(4000),
    fcreatetime TIMESTAMP
);

-- @entity mrp_billfieldtransfer
CREATE TABLE t_mrp_billfieldtransfer (
    fid BIGINT PRIMARY KEY,         -- id
    fnumber VARCHAR(100),           -- number
    fsrcbill VARCHAR(100)           -- srcbill -> bos_entityobject
);

-- @entry mrp_billfieldtransfer.entryentity
CREATE TABLE t_mrp_billfieldtransferentry (
    fentryid BIGINT PRIMARY KEY,    -- id
    fid BIGINT,
    fseq INT,                       -- seq
    fsrcfield VARCHAR(255),         -- srcfield
    ftargetfield VARCHAR(255)       -- targetfield
);

-- @entity mrp_resource_dataconfig
CREATE TABLE t_mrp_resource_dataconfig (
    fid BIGINT PRIMARY KEY,         -- id
    fnumber VARCHAR(100),           -- number
    fbillfieldtransfer BIGINT,      -- billfieldtransfer -> mrp_billfieldtransfer
    fsplitstrategy VARCHAR(1)       -- splitstrategy
);

-- @entity mrp_orgmerge
CREATE TABLE t_mrp_orgmerge (
    fid BIGINT PRIMARY KEY,         -- id
    fcreateorg BIGINT,              -- createorg
    fmergerule BIGINT,              -- mergerule -> mrp_mergerule
    fenable CHAR(1),                -- enable
    fstatus VARCHAR(1)              -- status
);


-- @entity mrp_mergerule
CREATE TABLE t_mrp_mergerule (
    fid BIGINT PRIMARY KEY,         -- id
    fcycletype VARCHAR(1),          -- cycletype
    fmergetype VARCHAR(1),          -- mergetype
    fdateoffsetday INT,             -- dateoffsetday
    fdynamiccycle INT,              -- dynamiccycle
    ffixedcycle INT,                -- fixedcycle
    fisrequiresource CHAR(1),       -- isrequiresource
    fsplitbatch DECIMAL(23,10)      -- splitbatch
);

-- @entry mrp_mergerule.fieldentry
CREATE TABLE t_mrp_mergerulefield (
    fentryid BIGINT PRIMARY KEY,    -- id
    fid BIGINT,
    fseq INT,                       -- seq
    ffieldname VARCHAR(100)         -- fieldname
);

-- @entry mrp_mergerule.cycleentry
CREATE TABLE t_mrp_mergerulecycle (
    fentryid BIGINT PRIMARY KEY,    -- id
    fid BIGINT,
    fseq INT,                       -- seq
    fstartdate TIMESTAMP,           -- startdate
    fenddate TIMESTAMP,             -- enddate
    fmergedate TIMESTAMP            -- mergedate
);

-- @entity msplan_priority_model
CREATE TABLE t_msplan_priority_model (
    fid BIGINT PRIMARY KEY,         -- id
    fnumber VARCHAR(100),           -- number
    fdbfieldval VARCHAR(255)        -- dbfieldval
);


-- @entry msplan_priority_model.entryentity
CREATE TABLE t_msplan_priority_modelentry (
    fentryid BIGINT PRIMARY KEY,    -- id
    fid BIGINT,
    fseq INT,                       -- seq
    fdimvalue VARCHAR(100),         -- dimvalue
    fsortfield VARCHAR(100),        -- sortfield
    fsorttype VARCHAR(10)           -- sorttype
);

-- ---------------------------------------------------------------- requirement and supply records
-- @entity mrp_demandbill_record
CREATE TABLE t_mrp_demandbill_record (
    fid BIGINT PRIMARY KEY,         -- id
    frunlog BIGINT,                 -- runlog
    fplanorg BIGINT,                -- planorg
    fstarttime TIMESTAMP,           -- starttime
    fmrpdatasource BIGINT,          -- mrpdatasource
    fcreatetime TIMESTAMP,          -- createtime
    fisdependent CHAR(1),           -- isdependent
    fprojectnumber BIGINT,          -- projectnumber
    fdji_productline BIGINT,        -- dji_productline
    fdji_incrementtype VARCHAR(10), -- dji_incrementtype
    fmaterial BIGINT,               -- material
    fproductionorgunit BIGINT,      -- productionorgunit
    fisincrement CHAR(1),           -- isincrement
    fbilldate TIMESTAMP,            -- billdate
    fdemandqty DECIMAL(23,10),      -- demandqty
    fbillid BIGINT,                 -- billid
    fbillentryid BIGINT,            -- billentryid
    fbillentryseq INT,              -- billentryseq
    fbillnumber VARCHAR(100)        -- billnumber
);

-- @entity mrp_supply_model_record
CREATE TABLE t_mrp_supply_model_record (
    fid BIGINT PRIMARY KEY,         -- id
    frunlog BIGINT,                 -- runlog
    fplanorg BIGINT,                -- planorg
    fstarttime TIMESTAMP,           -- starttime
    fmrpdatasource BIGINT,          -- mrpdatasource
    fcreatetime TIMESTAMP,          -- createtime
    fmaterial BIGINT,               -- material
    fsupplyorgunit BIGINT,          -- supplyorgunit
    fdate TIMESTAMP,                -- date
    fqty DECIMAL(23,10),            -- qty
    fbillid BIGINT,                 -- billid
    fbillentryid BIGINT,            -- billentryid
    fbillnumber VARCHAR(100)        -- billnumber
);

-- ---------------------------------------------------------------- plan orders
-- @entity mrp_planorder
CREATE TABLE t_mrp_planorder (
    fid BIGINT PRIMARY KEY,         -- id
    fbillno VARCHAR(100),           -- billno
    fmaterial BIGINT,               -- material
    fbaseunit BIGINT,               -- baseunit
    forg BIGINT,                    -- org
    fproorpurorg BIGINT,            -- proorpurorg
    forderqty DECIMAL(23,10),       -- orderqty
    fstartdate TIMESTAMP,           -- startdate
    favailabledate TIMESTAMP,       -- availabledate
    fdemandbillid VARCHAR(100),     -- demandbillid
    fdemandbillentryid VARCHAR(100), -- demandbillentryid
    fdemandbillno VARCHAR(100),     -- demandbillno
    fplanoperatenum VARCHAR(100),   -- planoperatenum
    fplantags BIGINT,               -- plantags
    fauxproperty BIGINT,            -- auxproperty
    fsupplier BIGINT,               -- supplier
    ftracknumber VARCHAR(100),      -- tracknumber
    fproject BIGINT,                -- project
    fwbs BIGINT,                    -- wbs
    fplanscope BIGINT,              -- planscope
    fbomid BIGINT,                  -- bomid
    fdependsourceno VARCHAR(255),   -- dependsourceno
    fisjumporder CHAR(1),           -- isjumporder
    fbillstatus VARCHAR(1),         -- billstatus
    fbilltype VARCHAR(100)          -- billtype
);

-- @entry mrp_planorder.entryentity
CREATE TABLE t_mrp_planorderentry (
    fentryid BIGINT PRIMARY KEY,    -- id
    fid BIGINT,
    fseq INT,                       -- seq
    fentrymaterial BIGINT,          -- entrymaterial
    fentryunit BIGINT,              -- entryunit
    fentrydemanddate TIMESTAMP,     -- entrydemanddate
    fentryrequireqty DECIMAL(23,10), -- entryrequireqty
    fentrystandqty DECIMAL(23,10),  -- entrystandqty
    fentrylossqty DECIMAL(23,10),   -- entrylossqty
    fentryscraprate DECIMAL(23,10), -- entryscraprate
    fentryfixscrap DECIMAL(23,10),  -- entryfixscrap
    fwastagerateformula VARCHAR(10), -- wastagerateformula
    fentryreplaceplan BIGINT,       -- entryreplaceplan
    fentryauxproperty BIGINT,       -- entryauxproperty
    fentrydependsourceno VARCHAR(255), -- entrydependsourceno
    fentryisjumplevel CHAR(1),      -- entryisjumplevel
    fentryisjumpsupply CHAR(1)      -- entryisjumpsupply
);

-- @entry mrp_planorder.copentry
CREATE TABLE t_mrp_planordercopentry (
    fentryid BIGINT PRIMARY KEY,    -- id
    fid BIGINT,
    fseq INT,                       -- seq
    fcopentrymaterial BIGINT,       -- copentrymaterial
    fcopentryunit BIGINT,           -- copentryunit
    fcopentryqty DECIMAL(23,10),    -- copentryqty
    fcopentrytype VARCHAR(10),      -- copentrytype
    fcopentryauxproperty BIGINT     -- copentryauxproperty
);

-- @entity mrp_collaborativeorder
CREATE TABLE t_mrp_collaborativeorder (
    fid BIGINT PRIMARY KEY,         -- id
    fbillno VARCHAR(100),           -- billno
    fbillstatus VARCHAR(1),         -- billstatus
    fmaterial BIGINT,               -- material
    forg BIGINT,                    -- org
    fsupplyorg BIGINT,              -- supplyorg
    fdemandqty DECIMAL(23,10),      -- demandqty
    fresidualtransferqty DECIMAL(23,10), -- residualtransferqty
    fdemandbillid VARCHAR(100),     -- demandbillid
    fdemandbillentryid VARCHAR(100), -- demandbillentryid
    fplanoperatenum VARCHAR(100)    -- planoperatenum
);

-- ---------------------------------------------------------------- reservations and net change
-- @entity msplan_net_change_record
CREATE TABLE t_msplan_net_change_record (
    fid BIGINT PRIMARY KEY,         -- id
    fs_materiel BIGINT,             -- s_materiel
    f_bill_obj_id VARCHAR(100),     -- bill_obj -> bos_billmainentity
    f_bill_no VARCHAR(100),         -- bill_no
    f_bill_id BIGINT,               -- bill_id
    f_billentry_id BIGINT,          -- billentry_id
    f_billentry_seq INT,            -- billentry_seq
    fr_sale_org BIGINT,             -- r_sale_org
    fisdepend CHAR(1),              -- isdepend
    f_base_qty DECIMAL(23,10),      -- base_qty
    f_qty DECIMAL(23,10),           -- qty
    fbal_entryid BIGINT             -- bal_entryid
);

-- @entity msmod_reserve_record
CREATE TABLE t_msmod_reserve_record (
    fid BIGINT PRIMARY KEY,         -- id
    f_bill_obj_id VARCHAR(100),     -- bill_obj -> bos_billmainentity
    f_bill_no VARCHAR(100),         -- bill_no
    f_bill_id BIGINT,               -- bill_id
    f_billentry_id BIGINT,          -- billentry_id
    f_billentry_seq INT,            -- billentry_seq
    f_base_qty DECIMAL(23,10),      -- base_qty
    f_qty DECIMAL(23,10)            -- qty
);

-- @entity mrp_net_change_detail
CREATE TABLE t_mrp_net_change_detail (
    fid BIGINT PRIMARY KEY,         -- id
    ftype VARCHAR(1),               -- type
    frecord_id BIGINT,              -- record_id
    f_bill_obj_id VARCHAR(100),     -- bill_obj -> bos_billmainentity
    f_bill_no VARCHAR(100),         -- bill_no
    f_bill_id BIGINT,               -- bill_id
    f_billentry_id BIGINT,          -- billentry_id
    f_billentry_seq INT,            -- billentry_seq
    f_base_qty DECIMAL(23,10),      -- base_qty
    f_ori_qty DECIMAL(23,10)        -- ori_qty
);

-- @entity mrp_reqcalc_record
CREATE TABLE t_mrp_reqcalc_record (
    fid BIGINT PRIMARY KEY,         -- id
    fbill_obj VARCHAR(100),         -- bill_obj
    fbill_no VARCHAR(100),          -- bill_no
    fbill_id BIGINT,                -- bill_id
    fbillentry_id BIGINT,           -- billentry_id
    fbillentry_seq INT,             -- billentry_seq
    flast_runlogno VARCHAR(100),    -- last_runlogno
    flast_runtime TIMESTAMP         -- last_runtime
);

-- ---------------------------------------------------------------- calculation details
-- @entity mrp_calcdetail
CREATE TABLE t_mrp_calcdetail (
    fid BIGINT PRIMARY KEY,         -- id
    fcaculatelog VARCHAR(100)       -- caculatelog
);

-- @entry mrp_calcdetail.entryentity
CREATE TABLE t_mrp_calcdetailentry (
    fentryid BIGINT PRIMARY KEY,    -- id
    fid BIGINT,
    frequireorg BIGINT,             -- requireorg
    fmaterial BIGINT,               -- material -> bd_material
    fmaterialattr VARCHAR(20),      -- materialattr
    fdemanddate TIMESTAMP,          -- demanddate
    fdemandqty DECIMAL(23,10),      -- demandqty
    fdemandbilltype VARCHAR(100),   -- demandbilltype
    fdemandbillf7 VARCHAR(100),     -- demandbillf7
    fdemandgroup BIGINT,            -- demandgroup
    fdemandcategory VARCHAR(100),   -- demandcategory
    fdemandauxpty BIGINT,           -- demandauxpty
    fdemandproject BIGINT,          -- demandproject
    fsupplyorg BIGINT,              -- supplyorg
    fsupplydate TIMESTAMP,          -- supplydate
    fsupplyqty DECIMAL(23,10),      -- supplyqty
    fsupplybilltype VARCHAR(100),   -- supplybilltype
    fsupplybillf7 VARCHAR(100),     -- supplybillf7
    fsupplysourceentity VARCHAR(100), -- supplysourceentity
    fsupplybillno VARCHAR(100),     -- supplybillno
    fsupplybillentryseq INT,        -- supplybillentryseq
    fsupplybillid BIGINT,           -- supplybillid
    fsupplybillentryid BIGINT,      -- supplybillentryid
    fsupplydetail VARCHAR,          -- supplydetail
    fsupplyadjustsourcebillno VARCHAR(255), -- supplyadjustsourcebillno
    fsupplyproject BIGINT,          -- supplyproject
    fsupplyoperator BIGINT,         -- supplyoperator
    fsuptracknumber VARCHAR(100),   -- suptracknumber
    freplaceplan BIGINT,            -- replaceplan
    freppriority INT,               -- reppriority
    fllc INT,                       -- llc
    fiskeypart CHAR(1),             -- iskeypart
    fparentbomid BIGINT,            -- parentbomid
    fbomid BIGINT,                  -- bomid
    fbomqty DECIMAL(23,10),         -- bomqty
    finnersupplyid VARCHAR(100),    -- innersupplyid
    fadjustsourcebillno VARCHAR(255), -- adjustsourcebillno
    fadjustdate TIMESTAMP,          -- adjustdate
    freqsourcebillno VARCHAR(255),  -- reqsourcebillno
    ftopreqsourcebillno VARCHAR(255), -- topreqsourcebillno
    freqpriority INT,               -- reqpriority
    fbillno VARCHAR(100),           -- billno
    fbillentryseq INT,              -- billentryseq
    fbillid BIGINT,                 -- billid
    fbillentryid BIGINT,            -- billentryid
    frequiretype VARCHAR(100),      -- requiretype
    frequiresourceentity VARCHAR(100), -- requiresourceentity
    frequireoperator BIGINT,        -- requireoperator
    findependrequire CHAR(1),       -- independrequire
    fistoindependrequire CHAR(1),   -- istoindependrequire
    fptodependsourceno VARCHAR(255), -- ptodependsourceno
    fdependsourceno VARCHAR(255),   -- dependsourceno
    foutputshortage CHAR(1),        -- outputshortage
    finnerpurchase CHAR(1),         -- innerpurchase
    fcisincreq CHAR(1),             -- cisincreq
    fisincrement CHAR(1),           -- isincrement
    fconfiguredcode BIGINT,         -- configuredcode
    ftracknumber VARCHAR(100),      -- tracknumber
    fproductline BIGINT,            -- productline
    fproductfamily BIGINT,          -- productfamily
    fproductseries BIGINT,          -- productseries
    fproductmodel BIGINT,           -- productmodel
    flot VARCHAR(100)               -- lot
);

-- @entity mrp_assdetail like mrp_calcdetail
CREATE TABLE t_mrp_assdetail AS SELECT * FROM t_mrp_calcdetail WHERE 1 = 0;
-- @entry mrp_assdetail.entryentity like mrp_calcdetail.entryentity
CREATE TABLE t_mrp_assdetailentry AS SELECT * FROM t_mrp_calcdetailentry WHERE 1 = 0;

-- @entity mrp_simulationdetail like mrp_calcdetail
CREATE TABLE t_mrp_simulationdetail AS SELECT * FROM t_mrp_calcdetail WHERE 1 = 0;
-- @entry mrp_simulationdetail.entryentity like mrp_calcdetail.entryentity
CREATE TABLE t_mrp_simulationdetailentry AS SELECT * FROM t_mrp_calcdetailentry WHERE 1 = 0;

-- @entity msplan_invlevel_detail like mrp_calcdetail
CREATE TABLE t_msplan_invlevel_detail AS SELECT * FROM t_mrp_calcdetail WHERE 1 = 0;
-- @entry msplan_invlevel_detail.entryentity like mrp_calcdetail.entryentity
CREATE TABLE t_msplan_invlevel_detailentry AS SELECT * FROM t_mrp_calcdetailentry WHERE 1 = 0;

-- @entity mrp_repalce_globaloptimum
CREATE TABLE t_mrp_repalce_globaloptimum (
    fid BIGINT PRIMARY KEY          -- id
);

-- @entry mrp_repalce_globaloptimum.entryentity
CREATE TABLE t_mrp_repalce_globaloptimumentry (
    fentryid BIGINT PRIMARY KEY,    -- id
    fid BIGINT,
    ftype VARCHAR(10),              -- type
    frequireorg BIGINT,             -- requireorg
    fmaterial BIGINT,               -- material
    fdemanddate TIMESTAMP,          -- demanddate
    forigindemanddate TIMESTAMP,    -- origindemanddate
    fdemandqty DECIMAL(23,10),      -- demandqty
    fsrcdemandqty DECIMAL(23,10),   -- srcdemandqty
    fdemandbilltype VARCHAR(100),   -- demandbilltype
    fbillid BIGINT,                 -- billid
    fbillno VARCHAR(100),           -- billno
    fbillentryid BIGINT,            -- billentryid
    fbillentryseq INT,              -- billentryseq
    freqsourcebillno VARCHAR(255),  -- reqsourcebillno
    freqpriority INT,               -- reqpriority
    fsupplyorg BIGINT,              -- supplyorg
    fsupplydate TIMESTAMP,          -- supplydate
    fsupplyqty DECIMAL(23,10),      -- supplyqty
    fsupplybilltype VARCHAR(100),   -- supplybilltype
    fsupplybillid BIGINT,           -- supplybillid
    fsupplybillno VARCHAR(100),     -- supplybillno
    fsupplybillentryid BIGINT,      -- supplybillentryid
    fsupplybillentryseq INT,        -- supplybillentryseq
    fsupplydetail VARCHAR,          -- supplydetail
    fsuppriority INT,               -- suppriority
    freplaceplan BIGINT,            -- replaceplan
    freplacemethod VARCHAR(10),     -- replacemethod
    freplacestra VARCHAR(10),       -- replacestra
    freplaceratio DECIMAL(23,10),   -- replaceratio
    frepqtyratio DECIMAL(23,10),    -- repqtyratio
    freppriority INT,               -- reppriority
    fgrouprepclass VARCHAR(10),     -- grouprepclass
    fcpsreplacetype VARCHAR(10),    -- cpsreplacetype
    fisratiosplit CHAR(1),          -- isratiosplit
    fisreplaceplanmm CHAR(1),       -- isreplaceplanmm
    freplace_packageno VARCHAR(100), -- replace_packageno
    fcalc_seq INT                   -- calc_seq
);


-- replacement log of a run (ReplaceUtil.createReplaceLog)
-- @entity mrp_replacelog
CREATE TABLE t_mrp_replacelog (
    fid BIGINT PRIMARY KEY,         -- id
    fcalclogno VARCHAR(100),        -- calclogno
    freplacekey VARCHAR(255),       -- replacekey
    freplaceplan BIGINT,            -- replaceplan
    fparentmaterial BIGINT,         -- parentmaterial
    fmainmaterial BIGINT,           -- mainmaterial
    fmaterial BIGINT,               -- material
    fdemandorg BIGINT,              -- demandorg
    freplacepriority INT,           -- replacepriority
    fdemanddate TIMESTAMP,          -- demanddate
    fmainqty DECIMAL(23,10),        -- mainqty
    fqty DECIMAL(23,10)             -- qty
);

-- demand and supply balance per day of a run (MRPEdcAdjustCalcUtil)
-- @entity mrp_edc_adjustdetail
CREATE TABLE t_mrp_edc_adjustdetail (
    fid BIGINT PRIMARY KEY,         -- id
    frunlogno VARCHAR(100),         -- runlogno
    flogid BIGINT,                  -- logid
    fmaterial BIGINT,               -- material
    forg BIGINT,                    -- org
    fbaseunit BIGINT,               -- baseunit
    ftracknumber VARCHAR(100),      -- tracknumber
    fbizdate TIMESTAMP,             -- bizdate
    fdemandqty DECIMAL(23,10),      -- demandqty
    fsupplyqty DECIMAL(23,10),      -- supplyqty
    fbalanceqty DECIMAL(23,10),     -- balanceqty
    fadjustdays INT                 -- adjustdays
);

-- net additions of an ASS run (ASSCalcNetAddResolver)
CREATE TABLE t_mrp_assnetadddetail_e (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT,
    fseq INT,
    fdemandgroup BIGINT,
    frequireorg BIGINT,
    fmaterial BIGINT,
    fmaterialattr VARCHAR(20),
    fdemanddate TIMESTAMP,
    fassdemandqty DECIMAL(23,10),
    fmrpdemandqty DECIMAL(23,10),
    fnetaddqty DECIMAL(23,10),
    fweekstart TIMESTAMP,
    fmonthstart TIMESTAMP
);

-- shortage details of an ASS run (ASSCreateShortageDetailNewResolver); the *TXT_TAG columns hold
-- packed per-day values
CREATE TABLE t_mrp_assshortagedetaile (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT,
    frequireorgid BIGINT,
    fmaterialid BIGINT,
    fmaterialattr VARCHAR(20),
    fmaterialtype BIGINT,
    fiskeypart CHAR(1),
    fconfirmstatus VARCHAR(10),
    fsuppliercapacity DECIMAL(23,10),
    finvqty DECIMAL(23,10),
    frequireqty DECIMAL(23,10),
    finrequireqty DECIMAL(23,10),
    fonwayqty DECIMAL(23,10),
    fconfirmqty DECIMAL(23,10),
    fshortageqty DECIMAL(23,10),
    fleadtime INT,
    fcrequireqtytxt_tag VARBINARY,
    fcincreqtytxt_tag VARBINARY,
    fcinvqtytxt_tag VARBINARY,
    fconwayqtytxt_tag VARBINARY,
    fcconfirmqtytxt_tag VARBINARY,
    fcshortageqtytxt_tag VARBINARY,
    fdatetxt_tag VARBINARY,
    fdemandgroup BIGINT
);

-- material supply analysis of an ASS run (ASSMatSupAnalysisResolver)
CREATE TABLE t_mrp_matsupanal_entry (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT,
    freqorg BIGINT,
    fmaterialid BIGINT,
    fmaterialattr VARCHAR(20),
    fconfiguredcodeid BIGINT,
    fauxpropertyid BIGINT,
    fdailydata_tag VARCHAR,
    fweeklydata_tag VARCHAR,
    fmonthlydata_tag VARCHAR
);

-- MPS supply analysis of an ASS run (MPSSupplyAssResolver)
CREATE TABLE t_mrp_mpssupplyassentry (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT,
    frequireorg BIGINT,
    fprequireorg BIGINT,
    fproductline BIGINT,
    fproductfamily BIGINT,
    fproductseries BIGINT,
    fproductmodel BIGINT,
    fproduct BIGINT,
    fmaterial BIGINT,
    fmaterialattr VARCHAR(20),
    fdailydata_tag VARCHAR
);

-- ---------------------------------------------------------------- material details (ASS)
-- @entity mrp_materialdetail_before
CREATE TABLE t_mrp_materialdetail (
    fid BIGINT PRIMARY KEY,         -- id
    frunlog BIGINT,                 -- runlog
    fisrecalc CHAR(1)               -- isrecalc
);

-- @entry mrp_materialdetail_before.entryentity
CREATE TABLE t_mrp_materialdetailentry (
    fentryid BIGINT PRIMARY KEY,    -- id
    fid BIGINT,
    fseq INT,                       -- seq
    frequireorg BIGINT,             -- requireorg
    frequirematerial BIGINT,        -- requirematerial
    frequireqty DECIMAL(23,10),     -- requireqty
    frequiredate TIMESTAMP,         -- requiredate
    findependrequire CHAR(1),       -- independrequire
    fisincrement CHAR(1),           -- isincrement
    fdji_producthierarchy BIGINT,   -- dji_producthierarchy
    fdji_demandproject BIGINT,      -- dji_demandproject
    fdji_productline BIGINT,        -- dji_productline
    fproductline BIGINT,            -- productline
    fproductfamily BIGINT,          -- productfamily
    fproductseries BIGINT,          -- productseries
    fproductmodel BIGINT,           -- productmodel
    freqsourcebillno VARCHAR(255),  -- reqsourcebillno
    fbillid BIGINT,                 -- billid
    fbillentryid BIGINT,            -- billentryid
    frequirebillno VARCHAR(100),    -- requirebillno
    frequireseq INT,                -- requireseq
    fllc INT,                       -- llc
    fleadtime INT,                  -- leadtime
    fsupplydetail_tag VARCHAR,      -- supplydetail_tag
    fcpsdate TIMESTAMP,             -- cpsdate
    ftotalcpsqty DECIMAL(23,10),    -- totalcpsqty
    ftotalcpsqty1 DECIMAL(23,10),   -- totalcpsqty1
    finvcpsqty DECIMAL(23,10),      -- invcpsqty
    fonwaycpsqty DECIMAL(23,10),    -- onwaycpsqty
    finvcpsqty1 DECIMAL(23,10),     -- invcpsqty1
    fonwaycpsqty1 DECIMAL(23,10),   -- onwaycpsqty1
    frecpsdate TIMESTAMP,           -- recpsdate
    frecpsqty DECIMAL(23,10),       -- recpsqty
    freinvcpsqty DECIMAL(23,10),    -- reinvcpsqty
    freonwaycpsqty DECIMAL(23,10),  -- reonwaycpsqty
    finvcpsqty2 DECIMAL(23,10),     -- invcpsqty2
    fonwaycpsqty2 DECIMAL(23,10),   -- onwaycpsqty2
    ftotalcpsqty2 DECIMAL(23,10)    -- totalcpsqty2
);

-- @entry mrp_materialdetail_before.entryentity.subentryentity
CREATE TABLE t_mrp_materialdetailsen (
    fdetailid BIGINT PRIMARY KEY,   -- id
    fentryid BIGINT,
    fseq INT,                       -- seq
    fclevel VARCHAR(200),           -- clevel
    fcrequireorg BIGINT,            -- crequireorg
    fcmaterial BIGINT,              -- cmaterial
    fcmaterialattr VARCHAR(20),     -- cmaterialattr
    fcmaterialgroup BIGINT,         -- cmaterialgroup
    fcconfiguredcode BIGINT,        -- cconfiguredcode
    fcdemandauxpty BIGINT,          -- cdemandauxpty
    fcdemandauxptyplan CHAR(1),     -- cdemandauxptyplan
    fcleadtime INT,                 -- cleadtime
    fcllc INT,                      -- cllc
    fcrequiredate TIMESTAMP,        -- crequiredate
    fcrequireqty DECIMAL(23,10),    -- crequireqty
    fcrequirebilltypef7 VARCHAR(100), -- crequirebilltypef7
    fcsupplyorg BIGINT,             -- csupplyorg
    fcsupplytype VARCHAR(20),       -- csupplytype
    fcsupplytypef7 VARCHAR(100),    -- csupplytypef7
    fcsupplyqty DECIMAL(23,10),     -- csupplyqty
    fcsupplydate TIMESTAMP,         -- csupplydate
    fccpsqty DECIMAL(23,10),        -- ccpsqty
    fccpsdate TIMESTAMP,            -- ccpsdate
    fccpstype VARCHAR(10),          -- ccpstype
    fcrequirecpsqty DECIMAL(23,10), -- crequirecpsqty
    fcadjustsourcebillno VARCHAR(255), -- cadjustsourcebillno
    fcsupadjustsourcebillno VARCHAR(255), -- csupadjustsourcebillno
    fcreqsourcebillno VARCHAR(255), -- creqsourcebillno
    fcisshortage VARCHAR(10),       -- cisshortage
    fcshortagetype VARCHAR(10),     -- cshortagetype
    fcshortageqty DECIMAL(23,10),   -- cshortageqty
    fcisincreq CHAR(1),             -- cisincreq
    fcpurshortage CHAR(1),          -- cpurshortage
    fciskeypart CHAR(1),            -- ciskeypart
    fcbillid BIGINT,                -- cbillid
    fcbillentryid BIGINT,           -- cbillentryid
    fcsupplybillid BIGINT,          -- csupplybillid
    fcsupplybillentryid BIGINT,     -- csupplybillentryid
    fcreplacedata VARCHAR,          -- creplacedata
    fcreplacepriority INT,          -- creplacepriority
    fcbomid BIGINT,                 -- cbomid
    fcparentbomid BIGINT,           -- cparentbomid
    fcusage DECIMAL(23,10),         -- cusage
    fptodependsourceno VARCHAR(255), -- ptodependsourceno
    fdependsourceno VARCHAR(255),   -- dependsourceno
    ftopmaterial BIGINT,            -- topmaterial
    ftoprequireorg BIGINT,          -- toprequireorg
    fcrecpsdate TIMESTAMP,          -- crecpsdate
    fcrecpsqty DECIMAL(23,10),      -- crecpsqty
    fcreshortageqty DECIMAL(23,10), -- creshortageqty
    fcrerequirecpsqty DECIMAL(23,10), -- crerequirecpsqty
    fpcpsdate TIMESTAMP,            -- pcpsdate
    fpcpscalc CHAR(1)               -- pcpscalc
);

-- @entity mrp_materialdetail_after like mrp_materialdetail_before
CREATE TABLE t_mrp_materialdetailaf AS SELECT * FROM t_mrp_materialdetail WHERE 1 = 0;
-- @entry mrp_materialdetail_after.entryentity like mrp_materialdetail_before.entryentity
CREATE TABLE t_mrp_materialdetailafe AS SELECT * FROM t_mrp_materialdetailentry WHERE 1 = 0;
-- @entry mrp_materialdetail_after.entryentity.subentryentity like mrp_materialdetail_before.entryentity.subentryentity
CREATE TABLE t_mrp_materialdetailafse AS SELECT * FROM t_mrp_materialdetailsen WHERE 1 = 0;

-- ---------------------------------------------------------------- ASS reports
-- @entity mrp_projectassshorttpl
CREATE TABLE t_mrp_projectassshortn (
    fid BIGINT PRIMARY KEY,         -- id
    flognumber BIGINT,
    frequireorg BIGINT,
    fproject BIGINT,
    fproductline BIGINT,
    frequirematerial BIGINT,
    fsumtype VARCHAR(10),
    fentityname VARCHAR(100),
    ftype VARCHAR(10),
    fbillstatus VARCHAR(1),
    fcreatetime TIMESTAMP,
    fproducthierarchy BIGINT,
    fstockmaterial BIGINT,
    fshowdata VARCHAR(10),
    fmonthqtys VARCHAR,
    fweekqtys VARCHAR,
    fbomused DECIMAL(23,10)
);

-- @entity mrp_projectkittingtpl
CREATE TABLE t_mrp_projectkittingn (
    fid BIGINT PRIMARY KEY,         -- id
    flognumber BIGINT,
    frequireorg BIGINT,
    fproject BIGINT,
    fproductline BIGINT,
    frequirematerial BIGINT,
    fsumtype VARCHAR(10),
    fentityname VARCHAR(100),
    ftype VARCHAR(10),
    fbillstatus VARCHAR(1),
    fcreatetime TIMESTAMP,
    fproducthierarchy BIGINT,
    finventory DECIMAL(23,10),
    fshortagematerial_tag VARCHAR,
    fincrementtype VARCHAR(10),
    fmonthqtys VARCHAR,
    fweekqtys VARCHAR
);

-- @entity mrp_materialassshorttpl
CREATE TABLE t_mrp_materialassshorttpl (
    fid BIGINT PRIMARY KEY,         -- id
    flognumber BIGINT,
    frequireorg BIGINT,
    fproductline BIGINT,
    fproductfamily BIGINT,
    fproductseries BIGINT,
    fproductmodel BIGINT,
    fmaterial BIGINT,
    fsumtype VARCHAR(10),
    fentityname VARCHAR(100),
    ftype VARCHAR(10),
    fbillstatus VARCHAR(1),
    fcreatetime TIMESTAMP,
    fstockmaterial BIGINT,
    fshowdata VARCHAR(10),
    fmonthqtys VARCHAR,
    fweekqtys VARCHAR
);

-- @entity mrp_materialkittingrpt
CREATE TABLE t_mrp_materialkitting (
    fid BIGINT PRIMARY KEY,         -- id
    flognumber BIGINT,
    frequireorg BIGINT,
    fproductline BIGINT,
    fproductfamily BIGINT,
    fproductseries BIGINT,
    fproductmodel BIGINT,
    fsumtype VARCHAR(10),
    fentityname VARCHAR(100),
    ftype VARCHAR(10),
    fbillstatus VARCHAR(1),
    fcreatetime TIMESTAMP,
    fmaterial BIGINT,
    finventory DECIMAL(23,10),
    fshortagematerial_tag VARCHAR,
    fmonthqtys VARCHAR,
    fweekqtys VARCHAR
);

-- ---------------------------------------------------------------- source bills of resource models
-- Plain source entities that a resource model (mrp_resource_dataconfig -> mrp_billfieldtransfer,
-- srcbill) can read requirement, supply and BOM rows from.
-- @entity mrp_srcrequire
CREATE TABLE t_mrp_srcrequire (
    fid BIGINT PRIMARY KEY,         -- id
    fbillno VARCHAR(100),           -- billno
    forg BIGINT,                    -- org
    fmaterial BIGINT,               -- material
    fdate TIMESTAMP,                -- date
    fqty DECIMAL(23,10),            -- qty
    freservedtype VARCHAR(1)        -- reservedtype
);

-- @entity mrp_srcsupply
CREATE TABLE t_mrp_srcsupply (
    fid BIGINT PRIMARY KEY,         -- id
    fbillno VARCHAR(100),           -- billno
    forg BIGINT,                    -- org
    fmaterial BIGINT,               -- material
    fdate TIMESTAMP,                -- date
    fqty DECIMAL(23,10),            -- qty
    fisstorage CHAR(1)              -- isstorage
);

-- @entity mrp_srcbom
CREATE TABLE t_mrp_srcbom (
    fid BIGINT PRIMARY KEY,         -- id
    fnumber VARCHAR(100),           -- number
    forg BIGINT,                    -- org
    fmaterial BIGINT                -- material
);

-- @entry mrp_srcbom.entry
CREATE TABLE t_mrp_srcbomentry (
    fentryid BIGINT PRIMARY KEY,    -- id
    fid BIGINT,
    fseq INT,                       -- seq
    fchildmaterial BIGINT,          -- childmaterial
    fqty DECIMAL(23,10),            -- qty
    fqtytype VARCHAR(10),           -- qtytype
    fistieredqty CHAR(1)            -- istieredqty
);

-- @entry mrp_srcbom.entry.qtyentry
CREATE TABLE t_mrp_srcbomqtyentry (
    fdetailid BIGINT PRIMARY KEY,   -- id
    fentryid BIGINT,
    fseq INT,                       -- seq
    fqtyentrybatchstartqty DECIMAL(23,10), -- qtyentrybatchstartqty
    fqtyentrybatchendqty DECIMAL(23,10), -- qtyentrybatchendqty
    fqtyentryisstepfix CHAR(1),     -- qtyentryisstepfix
    fqtyentryqtynumerator DECIMAL(23,10), -- qtyentryqtynumerator
    fqtyentryqtydenominator DECIMAL(23,10), -- qtyentryqtydenominator
    fqtyentryfixscrap DECIMAL(23,10), -- qtyentryfixscrap
    fqtyentryscraprate DECIMAL(23,10) -- qtyentryscraprate
);
