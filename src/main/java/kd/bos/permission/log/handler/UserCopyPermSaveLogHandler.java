/*
 * Writes the log detail for a user-to-user permission copy. genLogDiff parses the after-image JSON
 * into LogUserCopyPermSave and inserts one row per target user into t_perm_log_copytaruser through
 * saveDetail. It then passes the affected users to saveInfluenceUser, marks the log successful,
 * and hands both raw images to permChangedExt under the bos_copyperm key. saveLogDiff is empty, so
 * genLogDiff does all of this handler's work. Any exception on that path is logged, and its
 * message is stored as the generation status for the same fid.
 */
package kd.bos.permission.log.handler;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.log.model.LogCopyTarUser;
import kd.bos.permission.log.model.LogUserCopyPermSave;
import kd.bos.permission.log.service.GenDiffService;
import kd.bos.permission.log.service.PermLogService;

public class UserCopyPermSaveLogHandler implements PermLogDiffHandler {
    private static final Log log = LogFactory.getLog(UserCopyPermSaveLogHandler.class);

    @Override
    public void delChildTab(String fidStr) {
        // Clears the two child tables this handler fills: t_perm_log_copytaruser and t_perm_log_user.
        PermLogService.delChildTab("t_perm_log_copytaruser", fidStr);
        PermLogService.delChildTab("t_perm_log_user", fidStr);
    }

    @Override
    public void genLogDiff(Long fid, String preImage, String afterImage) {
        try {
            ObjectMapper after_mapper = new ObjectMapper();
            // Only the after-image is deserialized; preImage is never parsed and reaches
            // permChangedExt exactly as received.
            LogUserCopyPermSave after = after_mapper.readValue(afterImage, LogUserCopyPermSave.class);
            saveDetail(fid, after);
            saveInfluenceUser(fid, after.getAffectUserList());
            // Success is recorded only after both inserts return; if permChangedExt then throws,
            // the catch below overwrites that status with the exception message.
            GenDiffService.updateHasGenDiff(fid, "success");
            Map<String, String> map = new HashMap<>(2);
            map.put("preImage", preImage);
            map.put("afterImage", afterImage);
            permChangedExt("bos_copyperm", SerializationUtils.toJsonString(map), fid);
        } catch (Exception e) {
            log.error("UserCopyPermSaveLogHandler.genLogDiff error", e);
            // 更新生成error
            GenDiffService.updateHasGenDiff(fid, e.getMessage());
        }

    }

    @Override
    public void saveLogDiff(Long fid, String diffContent) {

    }

    private void saveDetail(Long fid, LogUserCopyPermSave after) {

        List<LogCopyTarUser> tarUserList = after.getTarUserList();
        if (CollectionUtils.isEmpty(tarUserList)) {
            return;
        }
        // 保存详细Diff
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append("t_perm_log_copytaruser"); // 目标表名
            sb.append("(fid, fperm_logid, fuser_id, fname, fnumber, fuser_name, fop_desc, ftype, fcreate_time)"); // 列名
            sb.append(" values(?,?,?,?,?,?,?,?,?)");

            int size = tarUserList.size();
            // One id per target user is taken in a single call so that ids[i] pairs with the i-th
            // list entry; every row also shares the same curTime.
            long[] ids = ID.genLongIds(size);
            List<Object[]> paramList = new ArrayList<>(size);
            LocalDateTime curTime = LocalDateTime.now();
            Object[] obj = null;
            for (int i = 0; i < size; i++) {
                LogCopyTarUser one = tarUserList.get(i);
                // The four text columns pass through nullAbleStr, while the user id and
                // change-type description are bound as they are.
                String trueName = StrUtil.nullAbleStr(one.getTrueName());
                String userNumber = StrUtil.nullAbleStr(one.getUserNumber());
                String userName = StrUtil.nullAbleStr(one.getUserName());
                String opDesc = StrUtil.nullAbleStr(one.getOpDesc());
                obj = new Object[] {ids[i], fid, one.getUserId(), trueName, userNumber, userName, opDesc,
                    one.getDataChangeTypeDesc(), curTime};
                paramList.add(obj);
            }
            // For example, 12000 target users go out as batches of 5000, 5000 and 2000.
            SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, // 每5000个元素拆包
                DBRoute.log, true);
        } catch (Exception e) {
            log.error("UserCopyPermSaveLogHandler.saveDetail error,", e);
            // The failure is rethrown as a KDBizException carrying the original message, which
            // genLogDiff catches and stores as the generation status.
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }

    }

}
