/*
 * Turns cached supply or requirement rows into record entities and saves them in batches. The
 * event parameters choose the entity and cache prefix, give the model id and the id used in the
 * cache keys, and list the materials. Column metadata is read from the cache first. Then, for each
 * material, the cached rows are parsed and each value is copied into the record property whose
 * name matches its column. The total number of saved records goes back on the event.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.save;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.utils.MRPUtil;

public class MRPSupplyAndRequireDataSaveRecordResolver implements IEventResolver {
	
	private static final Log logger = LogFactory.getLog(MRPSupplyAndRequireDataSaveRecordResolver.class);	
    @Override
    public void execute(MRPEvent event, IMRPEnvProvider ctx) {
    	String modelId = event.getParam(MultiThreadCacheKey.KEY_MODEL_ID).toString();
    	// Type "0" selects requirement records. Any other value selects supply records. The
    	// prefixes match those set by the two query resolvers.
    	String entity = null, prefix = null;
        String type = event.getParam(MultiThreadCacheKey.KEY_RES_DATA_TYPE).toString();
        if ("0".equals(type)) { // 需求
            entity = "mrp_demandbill_record";
            prefix = "require-";
        } else {
            entity = "mrp_supply_model_record";
            prefix = "supply-";
        }
    	int dataAmount = 0;
        String eventid = event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID).toString();
        String[] metas = JSON.parseObject(MRPCacheManager.getInst().getData(ctx,
                MRPRuntimeConsts.getMetaKey(eventid, modelId)), String[].class);
        // If the metadata is missing, the method returns before setting the save count on the
        // event.
        if (metas == null || metas.length == 0) {
        	return;
        }
        int batchCount = (int)ctx.getCfgValue(EnvCfgItem.PLAN_ORDER_SAVE_BATCH);
        Set<String> materials = getMaterialIds(event);
        List<DynamicObject> saves = new ArrayList<>(100);
        for (String mid : materials) {
        	String cacheValue = MRPCacheManager.getInst().getSubData(ctx,
                    prefix + mid, MRPRuntimeConsts.getDataKey(eventid, modelId, ""));
            // Materials that have no cached rows are skipped.
            if(StringUtils.isNotBlank(cacheValue)) {
            	List<Object[]> datas = JSON.parseArray(cacheValue, Object[].class);               
                for (Object[] data : datas) {
                	DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);	
                	record.set("runlog", ctx.getRunLog().getLong("id"));
    				record.set("planorg", Long.parseLong(ctx.getPlanOrgId()));
    				record.set("starttime", ctx.getRunLog().get("startdate"));
    				record.set("mrpdatasource",Long.valueOf(modelId));
    				record.set("createtime", new Date());
                    // data[i] lines up with metas[i], so each row needs at least metas.length
                    // values. Column names lose their "entryentity." prefix, columns with no
                    // matching property are skipped, and each value is converted to that
                    // property's type.
                    for (int i = 0; i < metas.length; i ++) {
                        String key = metas[i].replace("entryentity.", "");
                        Object value = data[i]; 
                        if(record.containsProperty(key)){
    						record.set(key,
    								MRPUtil.convert(value,
    										record.getDataEntityType().getProperties().get(key)));
							
						}
                    }
                    saves.add(record);
                    // A batch is saved once it reaches batchCount. With a batch size of 100 and
                    // 250 rows, two batches of 100 are saved here and the remaining 50 after the
                    // loop.
                    if(saves.size() >= batchCount) {
                    	SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
                    	dataAmount+=saves.size();
                    	saves.clear();
                    }	
                }								
            }
        }
        if(!saves.isEmpty()) {
        	SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
        	dataAmount+=saves.size();
        	saves.clear();
        }
        // This count includes every batch, among them the final partial one.
        event.setParam(MultiThreadCacheKey.KEY_REPLY_SAVE_COUNT, dataAmount);
    }

    private Set<String> getMaterialIds(MRPEvent event) {
        // Ids become strings in a set, so duplicates collapse, and a missing parameter gives an
        // empty set with nothing saved.
        Object[] ids = (Object[]) event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ROWS);
        Set<String> ret = new HashSet<>();
        if (ids != null) {
            for (Object id : ids) {
                ret.add(String.valueOf(id));
            }
        }
        return ret;
    }
}
