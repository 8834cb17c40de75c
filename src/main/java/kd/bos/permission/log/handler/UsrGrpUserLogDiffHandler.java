/*
 * Turns a compressed diff of user–user-group membership changes into log detail rows. saveLogDiff
 * parses the deleted and added memberships and deletes the log entry when they name no user or
 * group. Otherwise it looks up user and group details and passes both lists to saveDiffDetail,
 * which fills each membership through fullugu and hands the combined list to save2DB for a batch
 * insert into t_perm_log_diff_usrgrpu. The users found in the lookup are then saved as affected
 * users, and the log entry is marked as generated, or marked with the error message if any step
 * throws.
 */
package kd.bos.permission.log.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.UserGroupHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.model.log.UsrGrpUser;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.enums.EnumsDataChangeType;
import kd.bos.permission.enums.GrpUsrFromTypeEnum;
import kd.bos.permission.log.service.GenDiffService;
import kd.bos.permission.log.service.PermLogService;

/**
 * 用户与用户组关系日志生成差异详情处理器
 */
public class UsrGrpUserLogDiffHandler implements PermLogDiffHandler {
    private static final Log log = LogFactory.getLog(CommonRoleAssignOrgUserLogDiffHandler.class);

    @Override
    public void delChildTab(String fidStr) {
        // Clears rows for the given log ids from both child tables of this log type: the
        // membership detail table and the user table.
        PermLogService.delChildTab("t_perm_log_diff_usrgrpu", fidStr);
        PermLogService.delChildTab("t_perm_log_user", fidStr);
    }

    /**
     * Empty body; detail rows for this log type come only from saveLogDiff.
     */
    @Override
    public void genLogDiff(Long fid, String preImage, String afterImage) {

    }

    @SuppressWarnings("rawtypes")
    @Override
    public void saveLogDiff(Long fid, String diffContent) {
        try {
            String uncompress = StrUtil.uncompress(diffContent);
            // Only langStr, del and add are read; this diff has no update list.
            Map<String, Object> diffMap = new ObjectMapper().readValue(uncompress, Map.class);
            String langStr = (String)diffMap.get("langStr");

            ObjectMapper delObjMapper = new ObjectMapper();
            // Writes the loosely parsed del entry back to JSON and reads it as typed UsrGrpUser
            // objects. A missing key reads back as null and becomes an empty list.
            List<UsrGrpUser> delList = delObjMapper.readValue(delObjMapper.writeValueAsString(diffMap.get("del")), delObjMapper.getTypeFactory().constructParametricType(List.class, UsrGrpUser.class));
            delList = (null == delList ? new ArrayList<>(0) : delList);

            ObjectMapper addObjMapper = new ObjectMapper();
            List<UsrGrpUser> addList = addObjMapper.readValue(addObjMapper.writeValueAsString(diffMap.get("add")), addObjMapper.getTypeFactory().constructParametricType(List.class, UsrGrpUser.class));
            addList = (null == addList ? new ArrayList<>(0) : addList);

            // Ids from both lists are merged, so each user and each group is looked up once.
            Set<Long> userIdSet = new HashSet<>(8);
            Set<Long> groupIdSet = new HashSet<>(8);
            for (UsrGrpUser usrGrpUser : delList) {
                userIdSet.add(usrGrpUser.getUserId());
                groupIdSet.add(usrGrpUser.getUsrGrpId());
            }
            for (UsrGrpUser usrGrpUser : addList) {
                userIdSet.add(usrGrpUser.getUserId());
                groupIdSet.add(usrGrpUser.getUsrGrpId());
            }
            // 若用户集合和用户组集合都为空，说明没有需要记录的用户和用户组，直接删除该条日志
            if ((null == userIdSet || userIdSet.isEmpty()) && (null == groupIdSet || groupIdSet.isEmpty())) {
                // Both sets are empty only when both lists are empty. The method then returns
                // before any success mark or permChangedExt call.
                PermLogService.del(Sets.newHashSet(fid));
                return;
            }

            // 1、生成日志差异详情
            // 根据用户id查找用户信息
            Map<Long, User> userInfoMap = UserHelper.getUserInfoMapByIds(userIdSet, langStr);
            // 根据用户组id获取用户组信息
            Map<Long, UsrGrpUser> usrGrpInfoMap = UserGroupHelper.getUsrGrpInfoMapByIds(groupIdSet);
            saveDiffDetail(fid, delList, addList, userInfoMap, usrGrpInfoMap);

            // 2、获取受影响用户的信息
            List<User> userList = userInfoMap.values().stream().collect(Collectors.toList());

            // 3、保存用户信息
            saveInfluenceUser(fid, userList);

            // 4、标识差异信息生成成功
            GenDiffService.updateHasGenDiff(fid, "success");

            // This is inside the try, so an exception here sends control to the catch, and the
            // success mark is replaced with the error message.
            permChangedExt("bos_usergroupstaff", uncompress, fid);
        } catch (Exception e) {
            log.error("UsrGrpUserLogDiffHandler.saveLogDiff error", e);
            // 标识差异信息生成失败
            GenDiffService.updateHasGenDiff(fid, e.getMessage());
        }
    }

    /**
     * Deleted memberships come first, then added ones, in one list that a single save2DB call
     * writes.
     */
    private void saveDiffDetail(Long fid, List<UsrGrpUser> delList, List<UsrGrpUser> addList, Map<Long, User> userInfoMap, Map<Long, UsrGrpUser> usrGrpInfoMap) {

        EnumsDataChangeType delEnum = EnumsDataChangeType.DEL;
        EnumsDataChangeType addEnum = EnumsDataChangeType.ADD;

        // Each operation description joins the change word with the membership-relation text, one
        // for each change type.
        String userGroupUserRelate = ConstantsHelper.getUserGroupUserRelate();
        String delDesc = ConstantsHelper.getDel();
        // 组装操作描述
        String delOpDesc = delDesc + userGroupUserRelate;
        String addDesc = ConstantsHelper.getAdd();
        // 组装操作描述
        String addOpDesc = addDesc + userGroupUserRelate;
        List<UsrGrpUser> del = delList.stream().map(ugu -> fullugu(ugu, userInfoMap, usrGrpInfoMap, delEnum, delDesc, delOpDesc)).collect(Collectors.toList());
        List<UsrGrpUser> add = addList.stream().map(ugu -> fullugu(ugu, userInfoMap, usrGrpInfoMap, addEnum, addDesc, addOpDesc)).collect(Collectors.toList());
        del.addAll(add);
        save2DB(del, fid);
    }


    /**
     * Fills the passed UsrGrpUser in place and returns the same object, so the input lists hold
     * the filled values afterwards. userName takes the user's Ftruename, while userUserName takes
     * Fusername.
     */
    private UsrGrpUser fullugu(UsrGrpUser ugu, Map<Long, User> userInfoMap, Map<Long, UsrGrpUser> usrGrpInfoMap, EnumsDataChangeType dataChangeType, String dataChangeTypeDesc, String opDesc) {
        User user = userInfoMap.get(ugu.getUserId());
        if (null != user) {
            ugu.setUserNumber(user.getFnumber());
            ugu.setUserName(user.getFtruename());
            ugu.setUserUserName(user.getFusername());
            ugu.setPhone(user.getFphone());
            ugu.setEmail(user.getFemail());
        }

        // Group details come from a map of UsrGrpUser objects keyed by group id; only the number
        // and name are copied.
        UsrGrpUser usrGrpUser = usrGrpInfoMap.get(ugu.getUsrGrpId());
        if (null != usrGrpUser) {
            ugu.setUsrGrpNumber(usrGrpUser.getUsrGrpNumber());
            ugu.setUsrGrpName(usrGrpUser.getUsrGrpName());
        }
        ugu.setDataChangeType(dataChangeType);
        ugu.setDataChangeTypeDesc(dataChangeTypeDesc);
        ugu.setOpDesc(opDesc);

        return ugu;
    }

    /**
     * 保存日志差异数据到中间表（t_perm_log_diff_usrgrpu）
     *
     * @param diffList 差异数据集合
     * @param fid      日志id
     */
    private void save2DB(List<UsrGrpUser> diffList, Long fid) {
        StringBuilder sb = new StringBuilder();
        sb.append("insert into ").append("t_perm_log_diff_usrgrpu");
        sb.append("(fid, fperm_logid, fusrgrp_id, fusrgrp_name, fusrgrp_number, fuser_id, fuser_name, fuser_number, fuser_username, ")
                .append("fphone, ffrom_type, ffrom_type_desc, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
        // Sixteen placeholders, in the same order as the column list and the parameter array
        // below.
        sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        int size = diffList.size();
        long[] ids = ID.genLongIds(size);
        List<Object[]> paramList = new ArrayList<>(size);
        // Taken once, so every row of the batch shares one fcreate_time.
        LocalDateTime curTime = LocalDateTime.now();
        Object[] obj = null;
        for (int i = 0; i < size; i++) {
            UsrGrpUser one = diffList.get(i);
            String usrGrpName = StrUtil.nullAbleStr(one.getUsrGrpName());
            String usrGrpNumber = StrUtil.nullAbleStr(one.getUsrGrpNumber());
            String userName = StrUtil.nullAbleStr(one.getUserName());
            String userNumber = StrUtil.nullAbleStr(one.getUserNumber());
            String userUserName = StrUtil.nullAbleStr(one.getUserUserName());
            String phone = StrUtil.nullAbleStr(one.getPhone());
            String fromTypeOri = one.getFromType();

            String fromType = StrUtil.nullAbleStr(fromTypeOri);
            // The source type is passed through nullAbleStr first, and its description is then
            // looked up in GrpUsrFromTypeEnum.
            String fromTypeDesc = StrUtil.nullAbleStr(GrpUsrFromTypeEnum.getDesc(fromType));
            // 操作描述
            String opDesc =StrUtil.nullAbleStr(one.getOpDesc());
            // Both change-type columns come from getType(); the description column stores its
            // string form.
            obj = new Object[]{
                    ids[i], fid, one.getUsrGrpId(), usrGrpName, usrGrpNumber, one.getUserId(),
                    userName, userNumber, userUserName, phone, fromType, fromTypeDesc, opDesc, curTime,
                    one.getDataChangeType().getType(), String.valueOf(one.getDataChangeType().getType())
            };
            paramList.add(obj);
        }
        // Batch insert on the log route, sized by SQL_INSERT_BATCH_NUM_5000.
        SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
    }
}
