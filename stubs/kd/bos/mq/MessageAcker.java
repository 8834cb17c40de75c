/*
 * Stand-in for the host platform's message acknowledger (not part of this module).
 */
package kd.bos.mq;

public interface MessageAcker {
    void ack(String messageId);

    void discard(String messageId);
}
