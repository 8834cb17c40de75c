/*
 * Stand-in for the host platform's log message publisher (not part of this module): instead of a
 * broker it builds one ExtHandleMsg from the BDLogInfo list and delivers it at once to the
 * consumer that the settings file bdlog-consumer.properties names for the log type. The send
 * succeeds when the consumer acknowledges the message.
 */
package kd.bos.bd.log.rabbitmq;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.model.ExtHandleMsg;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

public class ExtMQPublishService {

    private static final ExtMQPublishService INSTANCE = new ExtMQPublishService();
    private static final AtomicLong MESSAGE_ID = new AtomicLong();

    public static ExtMQPublishService getInstance() {
        return INSTANCE;
    }

    public boolean sendForResult(List<BDLogInfo> logInfoList, String logType) {
        MessageConsumer consumer = consumerFor(logType);
        Set<String> ids = new LinkedHashSet<>();
        for (BDLogInfo one : logInfoList) {
            ids.add(one.getLogRecordId());
        }
        ExtHandleMsg msg = new ExtHandleMsg();
        msg.setLogType(logType);
        msg.setLogRecordIdSet(ids);
        msg.setNum(ids.size());
        boolean[] acked = new boolean[1];
        MessageAcker acker = new MessageAcker() {
            @Override
            public void ack(String id) {
                acked[0] = true;
            }

            @Override
            public void discard(String id) {
                acked[0] = false;
            }
        };
        consumer.onMessage(msg, String.valueOf(MESSAGE_ID.incrementAndGet()), false, acker);
        return acked[0];
    }

    private static MessageConsumer consumerFor(String logType) {
        Properties props = new Properties();
        try (InputStream in = ExtMQPublishService.class.getResourceAsStream("/bdlog-consumer.properties")) {
            props.load(in);
            String className = props.getProperty(logType);
            if (className == null) {
                throw new IllegalArgumentException("no consumer for log type " + logType);
            }
            return (MessageConsumer) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
