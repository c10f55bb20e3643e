/*
 * Runs the tracking-number timeline adjustment through MRPEdcAdjustCalcUtil for the materials
 * carried by an event, then reports the number of saved records back on the event. The event is
 * kept in a field because the no-argument material-id supplier needs it. The save callback adds
 * each batch's size to dataAmount as it is saved.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.edc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.event.edc.MRPEdcAdjustCalcUtil;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

/**
 * 跟踪号调整时间线事件
 */
public class MRPEDCCalcResovler implements IEventResolver {
    private MRPEvent _event;
    /**
     * The count is only initialised here, not in execute, so a reused instance keeps adding to the
     * previous event's total.
     */
    private int dataAmount = 0;
    @Override
    public void execute(MRPEvent event, IMRPEnvProvider ctx) {
        _event = event;
        // batchSaveDatas is passed in as the save step, so dataAmount is complete only after this
        // call returns; that is why the count is put on the event afterwards.
        MRPEdcAdjustCalcUtil.innerExecuteImpl(ctx, 0, () -> 0L,
                this::createEmptyLogRecorder, MRPEdcAdjustCalcUtil::getResultType, this::getMaterialIds,
                MRPEdcAdjustCalcUtil::genMaterialBaseUnit, this::batchSaveDatas);

        // 保存数量相加
        event.setParam(MultiThreadCacheKey.KEY_REPLY_SAVE_COUNT, dataAmount);
    }

    private Set<String> getMaterialIds() {
        return getMaterialIds(_event);
    }

    private Set<String> getMaterialIds(MRPEvent event) {
        // A missing parameter gives an empty set; ids are stored in String form, so duplicate ids
        // collapse.
        Object[] ids = (Object[]) event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ROWS);
        Set<String> ret = new HashSet<>();
        if (ids != null) {
            for(int i = 0; i < ids.length; i++) {
                ret.add(String.valueOf(ids[i]));
            }
        }
        return ret;
    }


    private void batchSaveDatas(Set<DynamicObject> edcSet) {

        if (!edcSet.isEmpty()) {
            DynamicObject[] edcs = edcSet.toArray(new DynamicObject[0]);
            dataAmount += edcs.length;
            SaveServiceHelper.save(edcs);
        }
        // The set is cleared even when it was empty, so the caller can refill the same set for the
        // next batch.
        edcSet.clear();
    }

    private IMRPExecuteLogRecorder createEmptyLogRecorder() {
        // Every method of this proxy returns null, so recorder calls made during the adjustment
        // record nothing.
        return (IMRPExecuteLogRecorder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IMRPExecuteLogRecorder.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        return null;
                    }
                });
    }
}
