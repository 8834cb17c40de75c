/*
 * Records a user hand-over change. `saveLogDiff` inflates the compressed diff JSON and rebuilds
 * its "delSet" and "addSet" entries as `UserHandOver` objects. `saveDetail` tags each one DEL or
 * ADD, inserts one row per record into `t_perm_log_userhandover`, and returns the receiving users'
 * ids. Those ids become the affected-user rows, and when there are none the log entry is deleted
 * instead. The generation status ends as "success" or the exception message, and the raw diff is
 * passed on under "user_handover".
 */
package kd.bos.permission.log.handler;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.enums.EnumsDataChangeType;
import kd.bos.permission.log.service.GenDiffService;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.model.perm.user.UserHandOver;

public class UserHandOverLogDiffHandler implements PermLogDiffHandler {

    private static final Log log = LogFactory.getLog(UserCopyPermSaveLogHandler.class);

    /**
     * Removes the hand-over and affected-user rows for the log ids in `fidStr`.
     */
    @Override
    public void delChildTab(String fidStr) {
        PermLogService.delChildTab("t_perm_log_userhandover", fidStr);
        PermLogService.delChildTab("t_perm_log_user", fidStr);
    }

    @Override
    public void genLogDiff(Long fid, String preImage, String afterImage) {
    }

    @Override
    public void saveLogDiff(Long fid, String diffContent) {
        try {
            String uncompress = StrUtil.uncompress(diffContent);
            @SuppressWarnings("unchecked")
            Map<String, Object> diffMap = new ObjectMapper().readValue(uncompress, Map.class);

            // 处理删除列表
            ObjectMapper delMapper = new ObjectMapper();
            // The generic value from the first parse is written back to JSON and read again as a
            // Set of `UserHandOver`. A missing key reads back as null and is replaced by an empty
            // set on the next line.
            Set<UserHandOver> delSet = delMapper.readValue(delMapper.writeValueAsString(diffMap.get("delSet")),
                delMapper.getTypeFactory().constructParametricType(Set.class, UserHandOver.class));
            delSet = null == delSet ? new HashSet<>(0) : delSet;
            // 处理新增列表
            ObjectMapper addMapper = new ObjectMapper();
            Set<UserHandOver> addSet = addMapper.readValue(addMapper.writeValueAsString(diffMap.get("addSet")),
                addMapper.getTypeFactory().constructParametricType(Set.class, UserHandOver.class));
            addSet = null == addSet ? new HashSet<>(0) : addSet;

            // 保存日志内容详情
            Set<Long> influenUserIdSet = saveDetail(fid, delSet, addSet);

            // An empty id set means both sets were empty, so the log entry itself is removed and
            // no status is recorded.
            if (null == influenUserIdSet || influenUserIdSet.isEmpty()) {
                PermLogService.del(ListUtil.newHashSet(fid));
                return;
            }
            // `langStr` is read only when there is something to save, and it is passed to the user
            // lookup.
            String langStr = (String)diffMap.get("langStr");
            //保存受影响的用户信息到数据库
            List<User> userList = UserHelper.getUserListBySet(influenUserIdSet, langStr);
            saveInfluenceUser(fid, userList);

            // 更新保存日志差异内容成功
            GenDiffService.updateHasGenDiff(fid, "success");

            permChangedExt("user_handover", uncompress, fid);

        } catch (Exception e) {
            log.warn("UserHandOverLogDiffHandler.saveLogDiff error", e);
            // 更新保存日志差异内容失败
            GenDiffService.updateHasGenDiff(fid, e.getMessage());
        }
    }

    /**
     * Affected users are the receivers (`toUserId`) of both removed and added hand-overs; senders
     * are not collected. When both inputs are empty, it returns an empty set without touching the
     * database.
     */
    private static Set<Long> saveDetail(Long fid, Set<UserHandOver> delSet, Set<UserHandOver> addSet) {
        Set<Long> influenUserIdSet = new HashSet<>(8);
        if ((null == delSet || delSet.isEmpty()) && (null == addSet || addSet.isEmpty())) {
            return influenUserIdSet;
        }

        EnumsDataChangeType delDCTEnum = EnumsDataChangeType.DEL;
        EnumsDataChangeType addDCTEnum = EnumsDataChangeType.ADD;
        // 收集受影响用户并设置变更类型
        for (UserHandOver userHandOver : delSet) {
            influenUserIdSet.add(userHandOver.getToUserId());
            userHandOver.setEnumsDataChangeType(delDCTEnum);
        }
        for (UserHandOver userHandOver : addSet) {
            influenUserIdSet.add(userHandOver.getToUserId());
            userHandOver.setEnumsDataChangeType(addDCTEnum);
        }
        // 合并记录
        Set<UserHandOver> set = new HashSet<>(10);
        set.addAll(delSet);
        set.addAll(addSet);
        List<UserHandOver> list = new ArrayList<>(set);
        // 保存日志数据到数据库
        StringBuilder sb = new StringBuilder();
        sb.append("insert into ").append("t_perm_log_userhandover");
        sb.append("(fid, fperm_logid, ffrom_uid, ffrom_unum, fto_uid, fto_unum, fdatachange_type_desc, fcreate_time)");
        sb.append(" values(?,?,?,?,?,?,?,?)");
        int size = list.size();
        // One generated id per row, indexed in step with `list`, so `ids[i]` becomes the primary
        // key of the i-th record.
        long[] ids = ID.genLongIds(size);
        List<Object[]> paramList = new ArrayList<>(size);
        // Every row of one save shares this timestamp.
        LocalDateTime curTime = LocalDateTime.now();
        Object[] obj = null;
        for(int i=0; i<size; i++) {
            UserHandOver one = list.get(i);
            // The change type is stored as its type code converted to a string, and both user
            // numbers go through `StrUtil.nullAbleStr`.
            obj = new Object[]{ids[i], fid, one.getFromUserId(), StrUtil.nullAbleStr(one.getFromUserNum()),
                                one.getToUserId(), StrUtil.nullAbleStr(one.getToUserNum()),
                                String.valueOf(one.getEnumsDataChangeType().getType()), curTime};
            paramList.add(obj);
        }
        // All rows go to the log database route in one `syncInsert` call, with 5000 as its size
        // argument.
        SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
        return influenUserIdSet;
    }
}
