/*
 * Stands in for the host platform's message acknowledger: the consumer of a queue message confirms
 * it with the message id, after which the queue will not deliver it again.
 */
package kd.bos.mq;

public interface MessageAcker {
    void ack(String messageId);
}
