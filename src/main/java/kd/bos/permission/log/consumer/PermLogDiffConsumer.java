/*
 * Consumes queue messages that ask for permission-log differences to be generated, and validates
 * each message before handing it to GenDiffService.genDiff2DB. The body must be an ExtHandleMsg
 * with record ids, a non-empty log type and a non-zero count. The type must also pass
 * EnumBDLogType, and its form must be instantiable. A message that is rejected or fails is
 * discarded, and it is acknowledged only when genDiff2DB returns true.
 */
package kd.bos.permission.log.consumer;

import com.alibaba.fastjson.JSON;

import java.util.Set;

import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.model.ExtHandleMsg;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.permission.log.service.GenDiffService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @description : 生成日志差异mq消息消费者
 */
public class PermLogDiffConsumer implements MessageConsumer {

    private static final Log logger = LogFactory.getLog(PermLogDiffConsumer.class);

    @Override
    public void onMessage(Object body, String id, boolean redelivered, MessageAcker acker) {
        ExtHandleMsg extHandleMsg = null;
        if (body instanceof ExtHandleMsg) {
            extHandleMsg = (ExtHandleMsg) body;
            Set<String> logRecordIdSet = extHandleMsg.getLogRecordIdSet();
            if (null == logRecordIdSet || logRecordIdSet.isEmpty()) {
                logger.warn("PermLogDiffConsumer.onMessage, logRecordIdSet is empty, extHandleMsg：{}", JSON.toJSONString(extHandleMsg));
                acker.discard(id);
                return;
            }
            String logType = extHandleMsg.getLogType();
            Integer num = extHandleMsg.getNum();
            // A null or zero num counts as invalid, as does an empty logType, and the message is
            // discarded rather than left for redelivery.
            if (StringUtils.isEmpty(logType) || null == num || num.equals(0)) {
                logger.warn("PermLogDiffConsumer.onMessage, param invalid, extHandleMsg：{}", JSON.toJSONString(extHandleMsg));
                acker.discard(id);
                return;
            }
            // 数据校验
            boolean checkLogType = EnumBDLogType.checkLogType(logType);
            if (!checkLogType) {
                logger.warn("PermLogDiffConsumer.onMessage, 日志类型不存在或非法!");
                acker.discard(id);
                return;
            }
            // The description is used only in the warning messages below.
            String logTypeDesc = EnumBDLogType.getDescriByType(logType);
            try {
                // Building an empty object of the log type proves that its form metadata exists; a
                // null result and an exception both lead to discard.
                DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject(logType);
                if (null == logObj) { // 元数据不存在
                    logger.warn("PermLogDiffConsumer.onMessage, [{}], 产生日志差异，表单:{} 不存在", logTypeDesc, logType);
                    acker.discard(id);
                    return;
                }
            } catch (Exception e) { // 元数据不存在
                logger.warn("PermLogDiffConsumer.onMessage, [{}], 产生日志差异，表单:{} 元数据不存在", logTypeDesc, logType, e);
                acker.discard(id);
                return;
            }
            // 日志差异生成&落库
            try {
                // A false result and an exception both discard the message, so a failed diff is
                // not redelivered.
                boolean ack = GenDiffService.genDiff2DB(extHandleMsg);
                if (ack) {
                    acker.ack(id);
                } else {
                    acker.discard(id);
                }
            } catch (Exception e) {
                logger.warn("PermLogDiffConsumer.onMessage, [{}], 产生日志差异， 数据库 异常!", logTypeDesc, e);
                acker.discard(id);
            }
        } else {
            logger.warn("PermLogDiffConsumer.onMessage, 传入参数类型不是提醒生成日志差异!");
            acker.discard(id);
        }
    }
}
