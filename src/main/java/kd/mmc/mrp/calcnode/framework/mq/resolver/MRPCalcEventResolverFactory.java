/*
 * Maps each MRP event class that reaches a calculation node's queue to the resolver class that
 * handles it, and builds a new resolver for a given event. The map is filled once in the static
 * initializer and is only read afterwards. initResolver first looks for a custom class name in the
 * event's parameters, which overrides the map. Without one, it looks up the event's own runtime
 * class. Either way it instantiates the chosen class by reflection and returns it as an
 * IEventResolver.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver;

import java.util.HashMap;

import kd.mmc.mrp.calcnode.framework.mq.resolver.ass.ASSCalcNetAddResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.ass.ASSCreateMaterialDetail4OrderResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.ass.ASSCreateMaterialDetailResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.ass.ASSCreateProjectAssshortResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.ass.ASSCreateProjectRPTResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.ass.ASSCreateShortageDetailNewResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.ass.ASSCreateShortageDetailResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.ass.ASSDataBalanceResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.ass.ASSMarkKeyPart4MftResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.ass.ASSMatSupAnalysisResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.ass.ASSMaterialAssshortResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.ass.ASSMaterialRPTResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.ass.ASSRecaculateCPS4OrderResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.ass.ASSRecaculateCPSResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.ass.ASSRestoreReCalcDetailResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.ass.MPSSupplyAssResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.balance.MRPDataBalanceNewResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.balance.MRPDataBalanceResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.balance.MRPDataBalanceResolver4RealTimeRpt;
import kd.mmc.mrp.calcnode.framework.mq.resolver.edc.MRPEDCCalcResovler;
import kd.mmc.mrp.calcnode.framework.mq.resolver.order.MRPPlanOrderAfterProcessResovler;
import kd.mmc.mrp.calcnode.framework.mq.resolver.query.MRPBOMDataQueryResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.query.MRPRequireDataQueryResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.query.MRPSupplyDataQueryResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.save.MRPDataSaveResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.save.MRPSupplyAndRequireDataSaveRecordResolver;
import kd.mmc.mrp.framework.mq.event.MRPCollaboratePlanBillClearEvent;
import kd.mmc.mrp.framework.mq.event.MRPDataBalanceEvent;
import kd.mmc.mrp.framework.mq.event.MRPDataBalanceEvent4RealTimeRpt;
import kd.mmc.mrp.framework.mq.event.MRPDataBalanceNewEvent;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4BOM;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4Require;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4Supply;
import kd.mmc.mrp.framework.mq.event.MRPDataSaveEvent;
import kd.mmc.mrp.framework.mq.event.MRPDataSaveRecordEvent;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.event.MRPPlanOrderAfterProcessEvent;
import kd.mmc.mrp.framework.mq.event.MRPPlanOrderClearEvent;
import kd.mmc.mrp.framework.mq.event.ass.ASSCalcNetAddEvent;
import kd.mmc.mrp.framework.mq.event.ass.ASSCreateMaterialDetail4OrderEvent;
import kd.mmc.mrp.framework.mq.event.ass.ASSCreateMaterialDetailEvent;
import kd.mmc.mrp.framework.mq.event.ass.ASSCreateProjectAssshortEvent;
import kd.mmc.mrp.framework.mq.event.ass.ASSCreateProjectRPTEvent;
import kd.mmc.mrp.framework.mq.event.ass.ASSCreateShortageDetailEvent;
import kd.mmc.mrp.framework.mq.event.ass.ASSCreateShortageDetailNewEvent;
import kd.mmc.mrp.framework.mq.event.ass.ASSDataBalanceEvent;
import kd.mmc.mrp.framework.mq.event.ass.ASSMarkKeyPart4MftEvent;
import kd.mmc.mrp.framework.mq.event.ass.ASSMatSupAnalysisEvent;
import kd.mmc.mrp.framework.mq.event.ass.ASSMaterialRPTEvent;
import kd.mmc.mrp.framework.mq.event.ass.ASSMaterialtAssshortEvent;
import kd.mmc.mrp.framework.mq.event.ass.ASSRecaculateCPS4OrderEvent;
import kd.mmc.mrp.framework.mq.event.ass.ASSRecaculateCPSEvent;
import kd.mmc.mrp.framework.mq.event.ass.ASSRestoreReCalcDetailEvent;
import kd.mmc.mrp.framework.mq.event.ass.MPSSupplyAssEvent;
import kd.mmc.mrp.framework.mq.event.edc.EDCCalcEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

/**
 * MRP. 运算子节点-MQ消息处理解析器工厂
 */
public class MRPCalcEventResolverFactory {
    /**
     * Keys are exact event classes, not supertypes, because the lookup uses evt.getClass(). A
     * subclass of a registered event therefore finds no entry unless it is registered itself. The
     * map is written only during class initialization and is never changed in the shown code.
     */
    private static HashMap<Class<?>, Class<? extends IEventResolver>> resolvers = new HashMap<Class<?>, Class<? extends IEventResolver>>();
    static {
        //平衡需求、供应
        resolvers.put(MRPDataBalanceEvent.class, MRPDataBalanceResolver.class);// 平衡
        // This second balance event has its own resolver, so the sender chooses between the two
        // balance paths by which event class it posts, not by any flag here.
        resolvers.put(MRPDataBalanceNewEvent.class, MRPDataBalanceNewResolver.class);// 平衡
        resolvers.put(ASSDataBalanceEvent.class, ASSDataBalanceResolver.class);// 拆并单-重新缺料分析
        //工单齐套
        resolvers.put(ASSCreateMaterialDetailEvent.class, ASSCreateMaterialDetailResolver.class);// 生产计划-分层缺料分析（自顶向下）
        // Plan-level and order-level variants each map to their own resolver, so they are told
        // apart only by event class.
        resolvers.put(ASSCreateMaterialDetail4OrderEvent.class, ASSCreateMaterialDetail4OrderResolver.class);// 工单齐套-分层缺料分析（自顶向下）
        resolvers.put(ASSRecaculateCPSEvent.class, ASSRecaculateCPSResolver.class);// 生产计划-齐套检查
        resolvers.put(ASSRecaculateCPS4OrderEvent.class, ASSRecaculateCPS4OrderResolver.class);// 工单齐套-齐套检查
        //生产计划缺料
        resolvers.put(ASSCreateShortageDetailEvent.class, ASSCreateShortageDetailResolver.class);
        // Both shortage-detail events stay registered side by side, and because their keys differ,
        // neither put overwrites the other.
        resolvers.put(ASSCreateShortageDetailNewEvent.class, ASSCreateShortageDetailNewResolver.class);
        //项目优化缺料
        resolvers.put(ASSRestoreReCalcDetailEvent.class, ASSRestoreReCalcDetailResolver.class);
        //MRP重算
        resolvers.put(MRPDataBalanceEvent4RealTimeRpt.class, MRPDataBalanceResolver4RealTimeRpt.class);// 平衡
        // Each of the three data-fetch events gets its own query resolver.
        resolvers.put(MRPDataFetchEvent4Require.class, MRPRequireDataQueryResolver.class);// 查需求
        resolvers.put(MRPDataFetchEvent4Supply.class, MRPSupplyDataQueryResolver.class);// 查供应
        resolvers.put(MRPDataFetchEvent4BOM.class, MRPBOMDataQueryResolver.class);// 查BOM
        //其他
        resolvers.put(MRPDataSaveEvent.class, MRPDataSaveResolver.class);// 数据保存（运算结果）
        // Three keys point at MRPDataSaveResolver, so this one class is handed plain save events
        // as well as both kinds of clear event.
        resolvers.put(MRPPlanOrderClearEvent.class, MRPDataSaveResolver.class);// mrp计划订单(逻辑删除)
        resolvers.put(MRPCollaboratePlanBillClearEvent.class, MRPDataSaveResolver.class);// mrp协同计划单(逻辑删除)
        resolvers.put(EDCCalcEvent.class, MRPEDCCalcResovler.class);// EDC协同库存计算
        resolvers.put(MRPDataSaveRecordEvent.class, MRPSupplyAndRequireDataSaveRecordResolver.class);// 供需保存记录
        resolvers.put(MRPPlanOrderAfterProcessEvent.class, MRPPlanOrderAfterProcessResovler.class);// MRP运算后处理
        resolvers.put(ASSCreateProjectAssshortEvent.class, ASSCreateProjectAssshortResolver.class);// 项目缺料
        resolvers.put(ASSCreateProjectRPTEvent.class, ASSCreateProjectRPTResolver.class);// 项目进度表
        resolvers.put(ASSMarkKeyPart4MftEvent.class, ASSMarkKeyPart4MftResolver.class);// 标记关键部件
        resolvers.put(ASSMaterialRPTEvent.class, ASSMaterialRPTResolver.class);// 物料进度表
        resolvers.put(ASSMaterialtAssshortEvent.class, ASSMaterialAssshortResolver.class);// 物料缺料
        resolvers.put(ASSCalcNetAddEvent.class, ASSCalcNetAddResolver.class);// 净需求合一
        resolvers.put(ASSMatSupAnalysisEvent.class, ASSMatSupAnalysisResolver.class);// 物料供料分析
        // An event class that is not listed here and arrives without a custom class name has no
        // entry, which makes initResolver fail.
        resolvers.put(MPSSupplyAssEvent.class, MPSSupplyAssResolver.class);// MPS供应齐套
    }

    /**
     * 构建消息处理的resolver
     * 
     * @param evt MQ事件
     * @return 解析器实例
     * @throws Exception
     */
    public static IEventResolver initResolver(MRPEvent evt) throws Exception {
        Class<?> clz;
        // A custom class name in the event's parameters wins over the map even when the event
        // class is registered. String.valueOf turns whatever object was stored into the class
        // name, and Class.forName throws ClassNotFoundException if that class cannot be loaded.
        if (evt.getParam(MultiThreadCacheKey.KEY_CUSTOM_CLASS_NAME) != null) {
            // support for 3rd-party resolver
            clz = Class.forName(String.valueOf((Object)evt.getParam(MultiThreadCacheKey.KEY_CUSTOM_CLASS_NAME)));
        } else {
            // build-in resolver
            clz = resolvers.get(evt.getClass());
        }
        // If clz is null (an unregistered event with no custom name), this throws
        // NullPointerException. Otherwise the class needs an accessible no-argument constructor,
        // and a custom class that does not implement IEventResolver fails the cast with
        // ClassCastException. A new instance is made on every call, so no resolver instance is
        // reused across events.
        return (IEventResolver)clz.newInstance();

    }

}
