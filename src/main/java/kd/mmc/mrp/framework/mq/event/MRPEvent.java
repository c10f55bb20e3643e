/*
 * Base of every MRP calculation event that travels over the queue to a calculation node: the
 * event id, the id of the node that sent it and the run (context) id, plus the parameters keyed by
 * MultiThreadCacheKey. The resolver that handles the event writes its replies (KEY_REPLY_*,
 * KEY_DETAILS) into the same parameters, so they travel back with the event.
 */
package kd.mmc.mrp.framework.mq.event;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

/**
 * MRP运算事件
 */
public abstract class MRPEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    // 每个事件默认带一个唯一ID，发送方可改写
    private String eventId = UUID.randomUUID().toString();
    private String nodeId;
    private String mrpContextId;
    private final Map<MultiThreadCacheKey, Object> params = new LinkedHashMap<>();

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getMrpContextId() {
        return mrpContextId;
    }

    public void setMrpContextId(String mrpContextId) {
        this.mrpContextId = mrpContextId;
    }

    /**
     * 事件参数，不存在时返回null
     */
    public Object getParam(MultiThreadCacheKey key) {
        synchronized (params) {
            return params.get(key);
        }
    }

    public void setParam(MultiThreadCacheKey key, Object value) {
        synchronized (params) {
            params.put(key, value);
        }
    }
}
