/*
 * Retries delivery of permission log messages that failed to publish earlier, reading them from
 * t_perm_log_diff_failmsg. Each stored message is a JSON array of BDLogInfo, sent through
 * ExtMQPublishService under the first entry's log type. A successful send deletes the row; a
 * failed send raises its retry count and schedules the next attempt.
 */
package kd.bos.permission.log.timetask;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.rabbitmq.ExtMQPublishService;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.schedule.executor.AbstractTask;

public class PermLogDiffFailMsgResendTask extends AbstractTask {

	private static final Log log = LogFactory.getLog(PermLogDiffFailMsgResendTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
		// 检查总开关
		if(!PermCommonUtil.isEnablePermLog()) {
			return;
		}
		StringBuilder sql = new StringBuilder("select fid, fmessage, fretrytimes, fnextretrytime, fcreatetime from ");
		sql.append("t_perm_log_diff_failmsg");
		// Rows are selected only while fretrytimes is below 3. After the third failed resend the
		// row stays in the table with a count of 3 and is never picked up again.
		sql.append(" where fretrytimes <3");
		try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.log, sql.toString())) {
			long id;
			String message;
			List<BDLogInfo> appLogInfoList;
			String logType;
			int retryTime;
			Long nextTime;
			boolean result;
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				id = row.getLong(0);
				message = row.getString(1);
				appLogInfoList = JSON.parseArray(message, BDLogInfo.class);
				// A message that parses to an empty list is skipped without any update, so it is
				// read again on every run.
				if (CollectionUtils.isEmpty(appLogInfoList)) {
					continue;
				}
				logType = appLogInfoList.get(0).getLogType();
				retryTime = row.getInteger(2);
				nextTime = row.getLong(3);
				// 时间未达到
				if (null != nextTime && 0 != nextTime &&
						Long.parseLong(String.valueOf(nextTime)) > System.currentTimeMillis()) {
					continue;
				}

				// If this call throws, the outer catch ends processing of all remaining rows for
				// this run.
				result = ExtMQPublishService.getInstance().sendForResult(appLogInfoList, logType);
				if (result) {
					clearRecord(id);
				} else {
					updateRecord(id, retryTime);
				}
			}

		} catch (Exception e) {
			log.warn("PermLogDiffFailMsgResendTask.execute, rabbitmq 权限操作日志重试投递任务, 运行异常 ", e);
		}
	}

	/**
	 * 发送成功, 清除发送信息
	 */
	private void clearRecord(long id) {
		// A failed delete is only logged; the row stays, so the message can be sent again on a
		// later run.
		try {
			StringBuilder sql = new StringBuilder("delete from ");
			sql.append("t_perm_log_diff_failmsg");
			sql.append(" where fid=");
			sql.append(id);
			DB.execute(DBRoute.log, sql.toString());
		} catch (Exception e) {
			log.warn("PermLogDiffFailMsgResendTask.clearRecord, rabbitmq 权限操作日志重试投递任务，清除发送成功记录失败", e);
		}
	}

	/**
	 * 更新发送信息, 此次发送失败, 等待下次重试
	 */
	private void updateRecord(long id, int retryTime) {
		// The delay grows with the retries already made: retryTime 0 waits 5 minutes (300000 ms),
		// 1 waits 10 and 2 waits 15. The select never returns other values.
		long nextRetryTime = System.currentTimeMillis();
		if (0 == retryTime) {
			// 第一次重新发送, 延时 5 分钟
			nextRetryTime += 5 * 60 * 1000;
		} else if (1 == retryTime) {
			// 第二次重新发送, 延时 10 分钟
			nextRetryTime += 10 * 60 * 1000;
		} else if (2 == retryTime) {
			// 第三次重新发送, 延时 15 分钟
			nextRetryTime += 15 * 60 * 1000;
		}
		StringBuilder sql = new StringBuilder("update ");
		sql.append("t_perm_log_diff_failmsg");
		sql.append(" set fretrytimes=").append(retryTime + 1).append(',');
		sql.append(" fnextretrytime=").append(nextRetryTime);
		sql.append(" where fid = ").append(id);

		// If the update fails, the error is only logged; the row keeps its old count and time and
		// is tried again on the next run.
		try {
			DB.execute(DBRoute.log, sql.toString());
		} catch (Exception e) {
			log.warn("PermLogDiffFailMsgResendTask.updateRecord, rabbitmq 权限操作日志重试投递任务，更新记录信息失败", e);
		}
	}
}
