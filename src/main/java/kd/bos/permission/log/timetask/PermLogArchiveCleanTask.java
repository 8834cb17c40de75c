/*
 * Deletes archived permission log records whose retention has passed, using the business type
 * settings loaded from the database. Each round fetches a batch of due ids and deletes them.
 * Rounds repeat until a batch comes back empty or the archive entity has no rows left.
 */
package kd.bos.permission.log.timetask;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class PermLogArchiveCleanTask extends AbstractTask {

	/** 日志 */
	private static final Log log = LogFactory.getLog(PermLogArchiveCleanTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
		// 检查总开关
		if(!PermCommonUtil.isEnablePermLog()) {
			return;
		}
		// 从数据库加载权限日志业务类型配置信息
		Map<String, PermLogBusiType> busiTypeArchiveaPeriodMap = PermLogService
				.loadBusiTypeMapFromDB(null);
		if (null != busiTypeArchiveaPeriodMap && !busiTypeArchiveaPeriodMap.isEmpty()) {
			// curTime is taken once, so every round measures age against the same moment and the
			// cutoff does not move during a run.
			Date curTime = new Date();
			boolean needClean = true;
			do {
				needClean = doBackupClean(busiTypeArchiveaPeriodMap, curTime);
			} while (needClean && null != QueryServiceHelper.queryOne("perm_log_archive", "id", null));
		}
	}

	/**
	 * Returns true only when ids were found and deleted, which tells execute to try another round;
	 * a null or empty list returns false and ends the loop.
	 */
	private static boolean doBackupClean(Map<String, PermLogBusiType> busiTypeArchiveaPeriodMap, Date curTime) {
		List<Long> idList = PermLogService.getNeedArchieveCleanPermLogId(curTime, busiTypeArchiveaPeriodMap);
		if (null != idList && !idList.isEmpty()) {
			log.debug("权限日志归档清理-定时任务, 启动");
			long startTime = System.currentTimeMillis();
			// All returned ids go into one IN filter, and the delete runs through the
			// perm_log_archive entity rather than raw SQL.
			DeleteServiceHelper.delete("perm_log_archive", new QFilter[]{new QFilter("id", "in", idList)});
			long spendTime = System.currentTimeMillis() - startTime;
			log.debug("权限日志归档清理-定时任务, 完成所花费时长：" + spendTime);
			return true;
		}
		return false;
	}

}
