/*
 * Builds a JSON snapshot of a data rule for permission logging. drEventImage reads the rule's
 * entity, number, name, rule text and enable flag from t_perm_datarule through getDrBaseInfo. For
 * an after-image it also attaches the users the rule currently affects. An empty id or missing
 * info still serializes an empty LogDrEvent, and on failure the exception message is returned
 * instead of JSON.
 */
package kd.bos.permission.log.helper;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.helper.DrHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.model.log.LogDrEvent;
import kd.bos.permission.model.perm.LogDrInfo;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class DrLogHelper {

    private static final Log log = LogFactory.getLog(DrLogHelper.class);

    /**
     * isAfterImage adds the affected users, while a before-image carries base info only; a
     * non-empty paramEntityNum replaces the entity number stored with the rule.
     */
    public static String drEventImage(Long dataRuleId, String langStr, boolean isAfterImage,String paramEntityNum){
        LogDrEvent logEvent = new LogDrEvent();
        try {
            // A null or zero id counts as no rule, and the empty event is serialized so the result
            // is still JSON.
            if (null == dataRuleId || 0L == dataRuleId) {
                log.debug("DrLogHelper.drEventImage dataRuleId is empty, dataRuleId:{}, langStr:{}",
                        dataRuleId, langStr);
                return new ObjectMapper().writeValueAsString(logEvent);
            }

            LogDrInfo baseInfo = getDrBaseInfo(dataRuleId, langStr, paramEntityNum);
            if (null == baseInfo) {
                log.debug("DrLogHelper.drEventImage baseInfo is empty, dataRuleId:{}, langStr:{}",
                        dataRuleId, langStr);
                return new ObjectMapper().writeValueAsString(logEvent);
            }

            List<User> affectUserList = logEvent.getAffectUserList();
            if (isAfterImage) {
                // 后操作对象查询
                List<Long> userIdList = DrHelper.getUserIdList(dataRuleId);
                // Wrapping the id list in a HashSet drops duplicate user ids before the users are
                // loaded in langStr.
                affectUserList.addAll(UserHelper.getUserListBySet(new HashSet<>(userIdList),langStr));
            }

            logEvent.setBaseInfo(baseInfo);
            logEvent.setAffectUserList(affectUserList);

            return new ObjectMapper().writeValueAsString(logEvent);
        }catch (Exception e){
            log.warn("DrLogHelper.drEventImage error, dataRuleId:{}, langStr:{}",dataRuleId, langStr,e);
            return e.getMessage();
        }
    }

    /**
     * 获取数据规则基本信息
     */
    public static LogDrInfo getDrBaseInfo(Long dataRuleId, String langStr, String paramEntityNum){
        StringBuilder sql = new StringBuilder();
        sql.append("select fentitynum, fnumber, fname,frule, fenable");
        sql.append(" from t_perm_datarule");
        sql.append(" where fid = ?");
        Object[] queryParams = new Object[]{dataRuleId};
        return DB.query(DBRoute.basedata, sql.toString(), queryParams, new ResultSetHandler<LogDrInfo>() {

            @Override
            public LogDrInfo handle(ResultSet rs) throws SQLException {
                // The object is created before any row is read, so an id with no row yields a
                // LogDrInfo whose fields are unset, not a null result.
                LogDrInfo one = new LogDrInfo();
                // Each row overwrites the same fields, so if several rows matched, the last one's
                // values would remain.
                while (rs.next()) {
                    // For example, paramEntityNum "x" is used as is, while null or "" falls back
                    // to the fentitynum column.
                    String entityId = StringUtils.isEmpty(paramEntityNum)? rs.getString("fentitynum"):paramEntityNum;
                    one.setEntityId(entityId);
                    one.setDrNumber(rs.getString("fnumber"));
                    one.setDrName(rs.getString("fname"));
                    one.setRuleText(rs.getString("frule"));
                    one.setDrEnable(rs.getString("fenable"));
                }
                return one;
            }
        });
    }

}
