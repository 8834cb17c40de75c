/*
 * Stand-in for the host platform's queue consumer contract (not part of this module).
 */
package kd.bos.mq;

public interface MessageConsumer {
    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
