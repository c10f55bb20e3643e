/*
 * Stands in for the host platform's queue consumer contract: the queue hands each message, its
 * parameter text (the message id), the resend flag and an acknowledger to onMessage.
 */
package kd.bos.mq;

public interface MessageConsumer {
    void onMessage(Object message, String paramText, boolean isResend, MessageAcker acker);
}
