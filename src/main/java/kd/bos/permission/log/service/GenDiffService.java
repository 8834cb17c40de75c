/*
 * Generates and records field-level differences for permission log rows, and checks that
 * Elasticsearch configuration exists for a log type. genDiff2DB validates an ExtHandleMsg, loads
 * the requested rows whose fhas_gendiff is still '0', and picks a PermLogDiffHandler for each row
 * from its business type. doGenDiff then takes a distributed lock per record id, re-reads the
 * status, and lets the handler either save the stored diff or compute one from the before and
 * after data. genDiffContent and updateHasGenDiff write the diff text and the status flag back to
 * the log table.
 */
package kd.bos.permission.log.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.model.ExtHandleMsg;
import kd.bos.bd.log.util.EsUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.log.factory.PermLogServiceFactory;
import kd.bos.permission.log.handler.PermLogDiffHandler;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.util.StringUtils;

/**
 * Holds no instance state; every method is static, and the only shared resource is the log
 * database reached through DBRoute.log.
 */
public class GenDiffService {
    private static final Log log = LogFactory.getLog(GenDiffService.class);

    /**
     * 校验日志差异写入 ES 的参数及 ES 配置
     *
     * @param extHandleMsg ExtHandleMsg
     * @param index        索引
     */
    public static void genDiff2Es(ExtHandleMsg extHandleMsg, String index) {
        String logType = extHandleMsg.getLogType();
        Integer num = extHandleMsg.getNum();
        // A missing log type, or a count that is null or zero, means there is nothing to process,
        // so the method just returns after a debug log.
        if (StringUtils.isEmpty(logType) || null == num || num.equals(0)) {
            log.debug("GenDiffService.genDiff2Es, param invalid, extHandleMsg：{}", JSON.toJSONString(extHandleMsg));
            return;
        }

        // 查询 ES 配置信息
        JSONObject properties = EsUtils.getTenantEsProperties(logType);
        // A non-empty tenant configuration is the only case that returns normally; a null or empty
        // one is logged and turned into a RuntimeException.
        if (properties != null && properties.size() > 0) {
            return;
        } else {
            log.warn("[{}], 日志差异写入Elasticsearch，配置信息获取为空", EnumBDLogType.getDescriByType(logType));
            throw new RuntimeException("log diff write to es, es config is empty.");
        }
    }

    /**
     * 获取 日志数据
     *
     * @param logRecordIdSet Set<String>, 业务日志ID集合
     * @param tableName      String, 日志表名
     * @return List<Map < String, Object>>
     */
    private static List<Map<String, Object>> getRecordDB(Set<String> logRecordIdSet, final String tableName) {
        // Returning an empty list here keeps the query from being built without any id filter.
        if (null == logRecordIdSet || logRecordIdSet.isEmpty()) {
            return new ArrayList<>(0);
        }

        List<Object> paramList = new ArrayList<>(10);
        StringBuilder sb = new StringBuilder();
        sb.append("select fid, fbusi_type, fpre_data, fafter_data, fdiff_content");
        sb.append(" from ").append(tableName);
        // Only rows still marked '0' (not processed) are read, so rows already diffed or failed
        // are never handed to a handler again.
        sb.append(" where fhas_gendiff = '0' ");

        // Each id string is parsed with Long.valueOf, so a non-numeric id throws
        // NumberFormatException before any SQL runs; the helper fills paramList with the bind
        // values that match the placeholders in inStr.
        String inStr = SqlUtil.wrapInParam(
                logRecordIdSet.stream().map(Long::valueOf).collect(Collectors.toSet()), paramList);
        // If the helper returns an empty string, the fid clause is left out and every unprocessed
        // row in the table is selected.
        if (StringUtils.isNotEmpty(inStr)) {
            sb.append(" and fid in (").append(inStr).append(") ");
        }

        List<Map<String, Object>> list = DB.query(DBRoute.log, sb.toString(), paramList.toArray(new Object[paramList.size()]),
                new ResultSetHandler<List<Map<String, Object>>>() {

                    @Override
                    public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
                        // Each row becomes a map keyed by the column name without its leading "f"
                        // (id, busi_type, pre_data, after_data, diff_content), which doGenDiff
                        // reads back by those keys.
                        List<Map<String, Object>> list = new ArrayList<>(1);
                        Map<String, Object> map = null;
                        while (rs.next()) {
                            map = new HashMap<>();
                            map.put("id", rs.getLong("fid"));
                            map.put("busi_type", rs.getString("fbusi_type"));
                            map.put("pre_data", rs.getString("fpre_data"));
                            map.put("after_data", rs.getString("fafter_data"));
                            map.put("diff_content", rs.getString("fdiff_content"));
                            list.add(map);
                        }
                        return list;
                    }
                });
        return list;
    }

    /**
     * 生成差异内容，并保存到业务表中
     *
     * @param fid 日志ID
     * @param diffContent 差异内容
     */
    public static void genDiffContent(Long fid, String diffContent) {
        // The table name is fixed here, unlike genDiff2DB, which takes it from entity metadata.
        String tableName = "t_perm_log";
        // Writing the diff and setting fhas_gendiff to '1' in one statement marks the row as done
        // together with its content.
        StringBuilder sql = new StringBuilder("update " + tableName + " set fdiff_content = ?, fhas_gendiff = '1' where fid = ? ");
        Object[] params = new Object[]{diffContent, fid};
        DB.execute(DBRoute.log, sql.toString(), params);
    }

    /**
     * 更新 日志记录 有产生差异的状态
     *
     * @param fid    记录ID
     * @param genDiffResult 产生差异失败的错误信息
     */
    public static void updateHasGenDiff(Long fid, String genDiffResult) {
        // Marks the record as successfully generated ('1') while still storing the given result
        // text.
        updateHasGenDiff(fid, "1", genDiffResult);
    }

    /**
     * 更新 日志记录 有产生差异的状态
     *
     * @param fid    记录ID
     * @param hasGenDiffStatus 产生差异状态 0:未产生差异 1:已产生差异 2:产生差异失败
     * @param genDiffResult 产生差异失败的错误信息
     */
    public static void updateHasGenDiff(Long fid, String hasGenDiffStatus, String genDiffResult) {
        try {
            String tableName = "t_perm_log";
            // fmodify_time is refreshed on every status change, not only when an error text is
            // present.
            StringBuilder sql = new StringBuilder("update ").append(tableName).append(" set fhas_gendiff = ?, fmodify_time = ?");
            List<Object> params = new ArrayList<>(4);
            params.add(hasGenDiffStatus);
            params.add(LocalDateTime.now());
            if (!StringUtils.isEmpty(genDiffResult)) {
                // Result text is cut to 300 characters, so a 450-character stack message keeps
                // only its first 300 characters; an empty text leaves fgendiff_result unchanged.
                if (genDiffResult.length() > 300) {
                    genDiffResult = genDiffResult.substring(0, 300);
                }
                sql.append(", fgendiff_result = ?");
                params.add(genDiffResult);
            }
            sql.append(" where fid = ? ");
            params.add(fid);

            DB.execute(DBRoute.log, sql.toString(), params.toArray());
        } catch (Exception e) {
            log.error("GenDiffService.updateHasGenDiff error,", e);
            // Any database failure is logged and rethrown as a KDBizException that carries the
            // original message.
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * 生成日志差异，并存储 DB
     * @param extHandleMsg ExtHandleMsg
     * @return boolean
     */
    public static boolean genDiff2DB(ExtHandleMsg extHandleMsg) {
        // Stays empty until the rows are loaded, so a failure before that point logs an empty type
        // description.
        String logTypeDesc = "";
        try {
            Set<String> logRecordIdSet = extHandleMsg.getLogRecordIdSet();
            if (null == logRecordIdSet || logRecordIdSet.isEmpty()) {
                log.debug("GenDiffService.genDiff2DB, logRecordIdSet is empty, extHandleMsg：{}",
                        JSON.toJSONString(extHandleMsg));
                return false;
            }

            String logType = extHandleMsg.getLogType();
            Integer num = extHandleMsg.getNum();
            if (StringUtils.isEmpty(logType) || null == num || num.equals(0)) {
                log.debug("GenDiffService.genDiff2DB, param invalid, extHandleMsg：{}", JSON.toJSONString(extHandleMsg));
                return false;
            }

            // 获取日志类型
            EnumBDLogType enumLogType = EnumBDLogType.getEnum(logType);

            // Only the PERM log type is handled; any other type, or an unknown one, returns false
            // without touching the database.
            if (EnumBDLogType.PERM != enumLogType) {
                log.debug("GenDiffService.genDiff2DB, EnumBDLogType invalid, extHandleMsg：{}", JSON.toJSONString(extHandleMsg));
                return false;
            }

            // The table name comes from the entity's alias, so the log type string must also be a
            // registered entity name.
            MainEntityType met = EntityMetadataCache.getDataEntityType(logType);
            String tableName = met.getAlias();
            // 获取数据，只取 fhas_gendiff = '0' 的记录
            List<Map<String, Object>> list = getRecordDB(logRecordIdSet, tableName);
            if (CollectionUtils.isEmpty(list)) {
                log.debug("GenDiffService.genDiff2DB, getRecordDB is empty, extHandleMsg：{}", JSON.toJSONString(extHandleMsg));
                return false;
            }

            logTypeDesc = enumLogType.getDescri();

            // Rows whose business type has no configuration, no diff handler class, or no
            // directSaveDiff flag are skipped silently, and the method still returns true.
            for (Map<String, Object> map : list) {
                String busiType = (String) map.get("busi_type");
                PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType(busiType);
                if (null == permLogBusiType) {
                    continue;
                }

                String diffHandler = permLogBusiType.getDiffHandler();
                if (StringUtils.isEmpty(diffHandler)) {
                    continue;
                }

                String directSaveDiff = permLogBusiType.getDirectSaveDiff();
                if (StringUtils.isEmpty(directSaveDiff)) {
                    continue;
                }

                // 获取日志差异处理器
                PermLogDiffHandler handler = (PermLogDiffHandler) PermLogServiceFactory.getServiceByClassName(diffHandler);

                // 生成日志差异
                Long fid = (Long) map.get("id");
                // Records are processed one after another; an exception on one record stops the
                // loop, so later records stay at '0'.
                doGenDiff(map, permLogBusiType, directSaveDiff, handler, fid, tableName);
            }

        } catch (Exception e) {
            log.warn("GenDiffService.genDiff2DB error, [{}], 产生日志差异，并存储 DB, 异常!",
                    logTypeDesc, e);
            // The original cause reaches only the warn log; the caller receives a generic
            // KDBizException.
            throw new KDBizException(new ErrorCode("0", "GenDiffService.genDiff2DB error."));
        }
        return true;
    }

    private static void doGenDiff(Map<String, Object> map, PermLogBusiType permLogBusiType,
                                  String directSaveDiff, PermLogDiffHandler handler,
                                  Long fid, String tableName) {
        DLock dl = null;
        try {
            // The lock key includes the record id, so two workers can handle different records at
            // the same time but never the same record.
            dl = DLock.create("GenDiffService_doGenDiff_" + fid);
            dl.lock();
            String hasGendiff = null;
            StringBuilder sb = new StringBuilder();
            sb.append("select fhas_gendiff from ").append(tableName);
            sb.append(" where fid = ? ");

            // 查询当前的 fhas_gendiff 状态
            try (DataSet ds = DB.queryDataSet(GenDiffService.class.getSimpleName() + ".doGenDiff",
                    DBRoute.log, sb.toString(), new Object[]{fid})) {

                if (ds.hasNext()) {
                    Row row = ds.next();
                    hasGendiff = row.getString("fhas_gendiff");
                }
            }

            // A null status means the row no longer exists, so there is nothing to generate.
            if (null == hasGendiff) {
                return;
            }

            // '1' (generated) and '2' (failed) are final states; only '0' continues to generation.
            if (Objects.equals("1", hasGendiff)
                    || Objects.equals("2", hasGendiff)) {
                return;
            }

            // 产生差异
            if ("1".equals(directSaveDiff)) {
                String diff_content = (String) map.get("diff_content");
                handler.saveLogDiff(fid, diff_content);
            } else {
                String fpre_data = (String) map.get("pre_data");
                String fafter_data = (String) map.get("after_data");
                handler.genLogDiff(fid, fpre_data, fafter_data);
            }
        } catch (Exception e) {
            log.warn("GenDiffService.doGenDiff error.", e);
            // The exception is logged and rethrown so genDiff2DB can abort; the finally block
            // still releases the lock.
            throw e;
        } finally {
            // dl stays null when DLock.create throws, and then there is no lock to release.
            if (dl != null) {
                dl.unlock();
            }
        }
    }
}
