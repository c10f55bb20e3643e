/*
 * A first-in first-out queue that holds each element once. offerAll appends the elements not yet
 * queued, in the order given; pollAll hands back every queued element in that order and leaves
 * the queue empty, so an element can be queued again afterwards.
 */
package kd.mmc.mrp.calcnode.framework.step.queue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * 去重队列
 */
public class UniqueQueue<E> {

    private final LinkedHashSet<E> elements = new LinkedHashSet<>();

    /**
     * 入队，已在队列中的元素不重复入队
     */
    public void offerAll(Collection<? extends E> items) {
        elements.addAll(items);
    }

    /**
     * 全部出队；队列为空时返回空列表
     */
    public List<E> pollAll() {
        List<E> all = new ArrayList<>(elements);
        elements.clear();
        return all;
    }
}
