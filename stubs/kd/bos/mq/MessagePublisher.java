/*
 * Stands in for the host platform's queue publisher. In this stand-in a queue is handed over in
 * process: the platform (the host) registers the consumer of a queue, and a message published to
 * the queue goes to that consumer on the publishing thread, with a new message id and an acker.
 */
package kd.bos.mq;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class MessagePublisher {
    private static final ConcurrentMap<String, MessageConsumer> CONSUMERS = new ConcurrentHashMap<>();

    private final String queue;

    private MessagePublisher(String queue) {
        this.queue = queue;
    }

    public static MessagePublisher create(String queue) {
        return new MessagePublisher(queue);
    }

    /** Makes consumer the receiver of every message published to queue. */
    public static void register(String queue, MessageConsumer consumer) {
        CONSUMERS.put(queue, consumer);
    }

    public void publish(Object message) {
        MessageConsumer consumer = CONSUMERS.get(queue);
        if (consumer == null) {
            throw new IllegalStateException("no consumer on queue " + queue);
        }
        consumer.onMessage(message, UUID.randomUUID().toString(), false, messageId -> {
        });
    }
}
