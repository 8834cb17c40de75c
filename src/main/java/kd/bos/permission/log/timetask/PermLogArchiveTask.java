/*
 * Moves permission log rows whose archive period has passed from t_perm_log into
 * t_perm_log_archive, then deletes the moved rows and their child-table rows. start builds the
 * insert statement and a per-id select once, then calls doBackup in rounds; each round asks
 * PermLogService for due ids and hands them one at a time to doArchive. batchInsert copies the
 * rows and deletes the source rows and the rows in every table in ARCHIVE_CLEAR_CHILD_TABLE, all
 * inside a new transaction. It then asks the business type's diff handler to clear its own tables,
 * and every archived row gets the run's fixed timestamp as ffiling_time.
 */
package kd.bos.permission.log.timetask;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.log.factory.PermLogServiceFactory;
import kd.bos.permission.log.handler.PermLogDiffHandler;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class PermLogArchiveTask extends AbstractTask {

	/** 日志 */
	private static final Log log = LogFactory.getLog(PermLogArchiveTask.class);

	/** 待归档字段名称, 定义字段顺序 */
	private static final String[] COLUMN = { "fid", "fnumber", "fbusi_from", "fbusi_type", "fbusi_typeid", "fcloud_id",
			"fcloud_name", "fapp_id", "fapp_num", "fapp_name", "fform_identity", "fform_name", "fperm_item_id",
			"fperm_item_name", "fop", "fopbtn", "finterface_method", "fop_item_id", "fop_item_number", "fop_item_name",
			"fpre_data", "fafter_data", "fdiff_content", "foper_id", "foper_name", "foper_number", "foper_username",
			"foper_org_id", "foper_org_name", "foper_time", "fop_desc", "fclient_type", "fclient_ip", "fclient_name",
			"fcreate_time", "fmodify_time", "fhas_gendiff", "ffiling_time" };

	/** 清理归档数据时清理子表数据 */
	private static final String[] ARCHIVE_CLEAR_CHILD_TABLE = { "t_perm_log_user", "t_perm_log_diff_funcperm",
			"t_perm_log_diff_fieldperm", "t_perm_log_diff_newdr", "t_perm_log_diff_newdrprop",
			"t_perm_log_diff_dimuser", "t_perm_log_diff_commrole", "t_perm_log_diff_busirole", "t_perm_log_diff_bcperm",
			"t_perm_log_diff_disperm", "t_perm_log_diff_dimrange", "t_perm_log_diff_user", "t_perm_log_diff_dimrole",
			"t_perm_log_diff_dimfunc", "t_perm_log_diff_dimfield", "t_perm_log_diff_dimnewdr",
			"t_perm_log_diff_dimnewdrp", "t_perm_log_diff_dimdis", "t_perm_log_copytaruser", "t_perm_log_diff_busiunit",
			"t_perm_log_diff_admorg", "t_perm_log_diff_admorgusr", "t_perm_log_diff_app", "t_perm_log_diff_oprinfo",
			"t_perm_log_diff_oprdirect", "t_perm_log_diff_oprexusr", "t_perm_log_diff_oprexusgr",
			"t_perm_log_diff_oprexrole", "t_perm_log_diff_drinfo" };


	private static final Long[] forTestPermLogId = {
			2105422113037741056L,
			2105429307859118080L,
			2105437283894029312L,
			2105807171721334784L,
			2105821228142661632L,
			2105444049868418048L,
			2105454791539682304L,
			2105937248407362560L,
			2105939321383394304L,
			2105924031296667648L,
			2105928469603261440L,
			2105385543292660736L,
			2105943523866287104L,
			2160980804860837888L,
			2160981021208310784L};

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
		// 检查总开关
		if(!PermCommonUtil.isEnablePermLog()) {
			return;
		}
		log.debug("权限日志归档-定时任务, 启动");
		long startTime = System.currentTimeMillis();
		start();
		long spendTime = System.currentTimeMillis() - startTime;
		log.debug("权限日志归档-定时任务, 完成所花费时长：" + spendTime);
	}

	private void start() {
		// 从数据库加载权限日志业务类型配置信息
		Map<String, PermLogBusiType> busiTypeArchiveaPeriodMap = PermLogService
				.loadBusiTypeMapFromDB(null);
		// Nothing is archived when no business type settings load; otherwise rounds continue while
		// a round found ids and the perm_log entity still has a row.
		if (null != busiTypeArchiveaPeriodMap && !busiTypeArchiveaPeriodMap.isEmpty()) {
			Date curTime = new Date();
			// Built once: with the 38 names in COLUMN this gives an insert into t_perm_log_archive
			// with 38 placeholders in the same order the select reads them.
			String writeRecordSql = calcWriteRecordSql(PermLogArchiveTask.COLUMN, "t_perm_log_archive");
			StringBuilder sql = new StringBuilder();
			// The select uses the same COLUMN list, so row.get(j) in doArchive lines up with
			// insert placeholder j; ffiling_time is read too but later overwritten.
			sql.append("select ").append(StringUtils.join(PermLogArchiveTask.COLUMN, ","));
			sql.append(" from ").append("t_perm_log");
			// One id per query; the placeholder is bound to that id in doArchive.
			sql.append(" where fid = ?");

			// 测试用 Begin 该值用作不归档的权限日志id
			String join = StringUtils.join(forTestPermLogId,",");
			sql.append(" and fid not in(").append(join).append(')');
			// 测试用 End
			boolean needBackUp = true;
			do {
				needBackUp = doBackup(curTime, busiTypeArchiveaPeriodMap, writeRecordSql, sql.toString());
			} while (needBackUp && null != QueryServiceHelper.queryOne("perm_log", "id", null));
		}
	}

	/**
	 * Returns false only when no due ids are found, which ends the loop in start. archiveCount is
	 * passed through each doArchive call, so it grows across the ids of one round.
	 */
	private boolean doBackup(Date curTime, Map<String, PermLogBusiType> busiTypeArchiveaPeriodMap,
			String writeRecordSql, String selectSql) {
		List<Long> idList = PermLogService.getNeedArchievePermLogId(curTime, busiTypeArchiveaPeriodMap, forTestPermLogId);
		if (CollectionUtils.isEmpty(idList)) {
			return false;
		}
		log.debug("权限日志归档-定时任务, 执行的插入sql语句【" + writeRecordSql + "】");
		int archiveCount = 0;
		for (Long permLogId : idList) {
			archiveCount = doArchive(curTime, writeRecordSql, archiveCount, selectSql, permLogId);
		}
		return true;
	}

	/**
	 * With batchSize 1, every row is inserted and removed in its own transaction as soon as it is
	 * read. A failure later in the loop therefore leaves the earlier ids already archived.
	 */
	private int doArchive(Date curTime, String writeRecordSql, int archiveCount, String sql, Long permLogId) {
		// 每次批量做数据库操作的记录数
		int batchSize = 1;
		List<Object> fidList = new LinkedList<>();
		List<Object[]> writeBuffer = new ArrayList<>(batchSize);
		try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.log, sql, new Object[] { permLogId })) {
			while (ds.hasNext()) {
				Row row = ds.next();

				// 填充插入记录值
				Object[] record = new Object[PermLogArchiveTask.COLUMN.length];
				for (int j = 0; j < PermLogArchiveTask.COLUMN.length; j++) {
					String str = PermLogArchiveTask.COLUMN[j];
					// fidList fills in step with writeBuffer so the delete in batchInsert removes
					// exactly the rows just copied; both lists are cleared together after each
					// write.
					if ("fid".equals(str)) {
						fidList.add(row.get(j));
					}
					// The last column, ffiling_time at index 37, gets the run's curTime instead of
					// the value read from t_perm_log.
					if ("ffiling_time".equals(str)) {
						record[j] = curTime;
					} else {
						record[j] = row.get(j);
					}
				}
				writeBuffer.add(record);

				// 当插入数据达到设定记录条数, 开始一次批量插入
				if (writeBuffer.size() >= batchSize) {
					batchInsert(writeBuffer, writeRecordSql, fidList);
					archiveCount += writeBuffer.size();
					writeBuffer.clear();
					fidList.clear();
				}
			}

			// 最后一批写入
			if (!writeBuffer.isEmpty()) {
				batchInsert(writeBuffer, writeRecordSql, fidList);
				archiveCount += writeBuffer.size();
				writeBuffer.clear();
				fidList.clear();
			}
			log.debug("权限日志归档-定时任务, 归档数据量共：{}", archiveCount);
		} catch (Exception e) {
			log.warn("权限日志归档-定时任务, 发生异常", e);
			// The exception is logged and rethrown, so it leaves execute and skips the remaining
			// ids and rounds of this run.
			throw e;
		}
		return archiveCount;
	}

	private void batchInsert(List<Object[]> records, String writeRecordSql, List<Object> fidList) {
		// TX.requiresNew gives each batch its own transaction: the insert, the source delete and
		// the listed child deletes commit together, or markRollback undoes them all.
		// delOtherChildTab catches its own errors, so a failure there does not roll the batch
		// back.
		try (TXHandle txHandle = TX.requiresNew()) {
			try {
				DB.executeBatch(DBRoute.log, writeRecordSql, records);
				// Ids are comma-joined, e.g. ids 11 and 12 give "fid in (11,12)". The same string
				// is reused for every child table.
				List<String> fidStrList = fidList.stream().map(String::valueOf).collect(Collectors.toList());
				String fidStr = String.join(",", fidStrList);
				StringBuilder delSql = new StringBuilder();
				delSql.append("delete from ").append("t_perm_log");
				delSql.append(" where fid in (").append(fidStr).append(')');
				DB.execute(DBRoute.log, delSql.toString());

				// 涉及到插入的表记录, 同步删除
				StringBuilder delSb = null;
				for (int i = 0; i < ARCHIVE_CLEAR_CHILD_TABLE.length; i++) {
					delSb = new StringBuilder();
					delSb.append("delete from ").append(ARCHIVE_CLEAR_CHILD_TABLE[i]);
					// Child tables link to the log row through fperm_logid.
					delSb.append(" where fperm_logid in (").append(fidStr).append(')');
					DB.execute(DBRoute.log, delSb.toString());
				}

				// 删除其他子表记录
				delOtherChildTab(records, fidStr);
			} catch (Exception e) {
				txHandle.markRollback();
				throw e;
			}
		}
	}

	/**
	 * Only the first record's business type, index 3 or fbusi_type in COLUMN, is used for the
	 * whole batch. The method returns quietly when the record, type, type settings or handler name
	 * is missing.
	 */
	private void delOtherChildTab(List<Object[]> records, String fidStr) {
		String busiType = "";
		try {
			Object[] objects = records.get(0);
			if (null == objects || 0 == objects.length) {
				return;
			}
			busiType = (String) objects[3];
			if (StringUtils.isEmpty(busiType)) {
				return;
			}
			PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType(busiType);
			if (null == permLogBusiType) {
				return;
			}
			String diffHandler = permLogBusiType.getDiffHandler();
			if (StringUtils.isEmpty(diffHandler)) {
				return;
			}

			// The handler class named in the type's settings is looked up by name and deletes its
			// own child rows for the same ids.
			PermLogDiffHandler handler = (PermLogDiffHandler) PermLogServiceFactory.getServiceByClassName(diffHandler);
			handler.delChildTab(fidStr);
		} catch (Exception e) {
			log.warn("PermLogArchiveTask.delOtherChildTab error, 删除其他日志子表记录, 异常, busiType:{}, fidStr:{}", busiType, fidStr, e);
		}
	}


	/**
	 * For columns {"a","b"} and table "t" this returns "insert into t (a,b) values(?,?)"; the
	 * table is filled in through the %s in the template.
	 */
	public String calcWriteRecordSql(final String[] column, final String table) {
		List<String> valueHolders = new ArrayList<>(column.length);
		for (int i = 0; i < column.length; i++) {
			valueHolders.add("?");
		}
		String writeSqlTemplate = "insert into %s (" + StringUtils.join(column, ",") + ") values(" + StringUtils.join(valueHolders, ",")
				+ ")";
		return String.format(writeSqlTemplate, table);
	}

}
