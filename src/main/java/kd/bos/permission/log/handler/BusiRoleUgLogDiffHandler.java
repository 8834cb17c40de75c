/*
 * Turns a compressed change record of user-group/business-role assignments into log detail rows.
 * saveLogDiff unpacks the content into lists of removed and added UsrGrpBusiRole entries, collects
 * their user-group and business-role ids, and looks both up in bulk. saveDiffDetail then enriches
 * each entry through full and batch-inserts one row per entry into t_perm_log_diff_ugbizrole.
 * Afterwards the users returned for the touched groups are written as affected users, and the log
 * record is marked "success" or given the exception message.
 */
package kd.bos.permission.log.handler;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.PermBusiRoleHelper;
import kd.bos.permission.cache.helper.UserGroupHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.model.log.UsrGrpUser;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.enums.EnumsDataChangeType;
import kd.bos.permission.log.service.GenDiffService;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.model.perm.usrgrpbusirole.UsrGrpBusiRole;
import kd.bos.util.StringUtils;

/**
 * 日志生成处理器
 */
public class BusiRoleUgLogDiffHandler implements PermLogDiffHandler {
    private static final Log log = LogFactory.getLog(BusiRoleUgLogDiffHandler.class);

    @Override
    public void delChildTab(String fidStr) {
        // Clears the two child tables this handler fills, the detail rows and the affected-user
        // rows, for the ids in fidStr.
        PermLogService.delChildTab("t_perm_log_diff_ugbizrole", fidStr);
        PermLogService.delChildTab("t_perm_log_user", fidStr);
    }

    @Override
    public void genLogDiff(Long fid, String preImage, String afterImage) {
    }


    /**
     * 1.解压并解析content中的参数
     * 2.解析出增加或删除的数据，关联用户组和业务角色信息,之后插入日志明细表
     * 3.查询哪些用户接收到了变更并插入用户表
     * 4.更新日志差异生成结果
     */
    @Override
    public void saveLogDiff(Long permLogId, String content) {
        // Exceptions from decoding, lookups or inserts land in the catch below, including the
        // KDBizException that saveDiffDetail rethrows, so failures are reported through
        // updateHasGenDiff rather than propagated to the caller.
        try {
            content = StrUtil.uncompress(content);
            // langStr travels inside the payload and drives the language-dependent role and user
            // lookups below.
            Map<String, Object> logsMap = new ObjectMapper().readValue(content, Map.class);
            String langStr = (String) logsMap.get("langStr");
            //反序列化删除和添加的数据
            ObjectMapper delObjMapper = new ObjectMapper();
            // The "del" node is written back to JSON and re-read with an explicit
            // List<UsrGrpBusiRole> type, because the first pass into a raw Map yields only maps; a
            // missing node reads as null, which the next line replaces with an empty list.
            List<UsrGrpBusiRole> delList = delObjMapper.readValue(delObjMapper.writeValueAsString(logsMap.get("del")), delObjMapper.getTypeFactory().constructParametricType(List.class, UsrGrpBusiRole.class));
            delList = null == delList ? new ArrayList<>(0) : delList;

            ObjectMapper addObjMapper = new ObjectMapper();
            // Same round trip for the "add" node.
            List<UsrGrpBusiRole> addList = addObjMapper.readValue(addObjMapper.writeValueAsString(logsMap.get("add")), addObjMapper.getTypeFactory().constructParametricType(List.class, UsrGrpBusiRole.class));
            addList = null == addList ? new ArrayList<>(0) : addList;

            // Sets make each user group and role be looked up once, even when it appears in many
            // entries or in both lists.
            Set<Long> ugIdSet = new HashSet<>(8);
            Set<Long> busiRoleIdSet = new HashSet<>(8);

            for (UsrGrpBusiRole bizRoleUser : delList) {
                ugIdSet.add(bizRoleUser.getUserGroupId());
                // An empty busi-role id is collected as 0L so the set always receives a number; a
                // non-numeric id makes Long.parseLong throw into the catch.
                busiRoleIdSet.add(StringUtils.isEmpty(bizRoleUser.getBusiRoleId())?0L:Long.parseLong(bizRoleUser.getBusiRoleId()));
            }
            for (UsrGrpBusiRole bizRoleUser : addList) {
                ugIdSet.add(bizRoleUser.getUserGroupId());
                busiRoleIdSet.add(StringUtils.isEmpty(bizRoleUser.getBusiRoleId())?0L:Long.parseLong(bizRoleUser.getBusiRoleId()));
            }
            //获取ID与用户组信息映射
            Map<Long, UsrGrpUser> usrGrpInfoMap = UserGroupHelper.getUsrGrpInfoMapByIds(ugIdSet);
            //获取ID与业务角色信息映射
            Map<Long, Map<String,Object>> roleMap = PermBusiRoleHelper.getRoleMap(new ArrayList<>(busiRoleIdSet),langStr);
            // Detail rows are written before the affected users and before the success mark, so a
            // failure here leaves the record with the error message instead.
            saveDiffDetail(permLogId, delList, addList, usrGrpInfoMap,roleMap);
            Set<Long> changeUserIds = UserGroupHelper.getUserListBySet(ugIdSet);
            List<User> userList = UserHelper.getUserListBySet(changeUserIds, langStr);
            saveInfluenceUser(permLogId, userList);
            // Success is marked only after the details and affected users are stored;
            // permChangedExt runs after the mark, so an exception there replaces it with the error
            // message through the catch.
            GenDiffService.updateHasGenDiff(permLogId, ("success"));
            permChangedExt("perm_usrgrpbusirole", content, permLogId);
        } catch (Exception e) {
            log.error("BusiRoleUgLogDiffHandler.genLogDiff error", e);
            GenDiffService.updateHasGenDiff(permLogId, e.getMessage());
        }
    }

    /**
     * @param permLogId  日志主表ID
     * @param delList    删除的业务角色与用户组关系集合
     * @param addList    增加的业务角色与用户组关系集合
     * @param usrGrpInfoMap 用户组ID与信息Map
     * @param roleMap 业务角色ID与信息Map
     */
    private void saveDiffDetail(Long permLogId, List<UsrGrpBusiRole> delList, List<UsrGrpBusiRole> addList, Map<Long, UsrGrpUser> usrGrpInfoMap, Map<Long,Map<String,Object>> roleMap) {
        // Failures are logged and rethrown as KDBizException carrying the original message, which
        // saveLogDiff catches and records.
        try {
            EnumsDataChangeType delEnum = EnumsDataChangeType.DEL;
            EnumsDataChangeType addEnum = EnumsDataChangeType.ADD;
            String descConst = ConstantsHelper.getUserGroupBusiRoleRelate();
            String delDesc = ConstantsHelper.getDel();
            // Each op text is the change word followed by the shared relation text, for example
            // the delete word plus the user-group/business-role relation text.
            String delOpDesc = delDesc + descConst;
            String addDesc = ConstantsHelper.getAdd();
            String addOpDesc = addDesc + descConst;
            // full fills each bean in place; the add entries are appended, so removal rows come
            // first in the combined list.
            List<UsrGrpBusiRole> del = delList.stream().map(bru -> full(bru, usrGrpInfoMap,roleMap, delEnum, delDesc, delOpDesc)).collect(Collectors.toList());
            List<UsrGrpBusiRole> add = addList.stream().map(bru -> full(bru, usrGrpInfoMap,roleMap, addEnum, addDesc, addOpDesc)).collect(Collectors.toList());
            del.addAll(add);

            // 插入日志明细表
            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append("t_perm_log_diff_ugbizrole");
            sb.append("(fid, fperm_logid, fusrgrp_id, fusrgrp_name, fusrgrp_number, fusrgrpstdid, fusrgrpstd_desc, fbusirole_id, fbusirole_number, fbusirole_name, fstarttime, fendtime, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");//列名
            sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");//参数
            int size = del.size();
            // One id per row is generated up front, and ids[i] belongs to del.get(i); for example,
            // 2 removals and 3 additions give 5 ids, with indexes 0-1 for removals and 2-4 for
            // additions.
            long[] ids = ID.genLongIds(size);
            List<Object[]> paramList = new ArrayList<>(size);
            Object[] obj = null;
            // One timestamp serves as fcreate_time for every row in this batch.
            LocalDateTime curTime = LocalDateTime.now();
            for (int i = 0; i < size; i++) {
                // Parameter order must match the 16 columns of the insert; text fields go through
                // StrUtil.nullAbleStr, while ids, times and the change type are passed as they
                // are.
                UsrGrpBusiRole one = del.get(i);
                //fid, fperm_logid, fusrgrp_id, fusrgrp_name, fusrgrp_number, fusrgrpstdid, fusrgrpstd_desc, fbusirole_id, fbusirole_number, fbusirole_name, fstarttime, fendtime, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc
                obj = new Object[]{ids[i], permLogId, one.getUserGroupId(), StrUtil.nullAbleStr(one.getUserGroupName()), StrUtil.nullAbleStr(one.getUserGroupNum()),one.getUsrGrpStdId(),StrUtil.nullAbleStr(one.getUsrGrpStdDesc()), StringUtils.isEmpty(one.getBusiRoleId())?0L:Long.valueOf(one.getBusiRoleId()), StrUtil.nullAbleStr(one.getBusiRoleNumber()), StrUtil.nullAbleStr(one.getBusiRoleName()), one.getStartTime(), one.getEndTime(), StrUtil.nullAbleStr(one.getOpDesc()),curTime, one.getDataChangeType().getType(), String.valueOf(one.getDataChangeType().getType())};
                paramList.add(obj);
            }
            // All rows go to the log database route in a single syncInsert call.
            SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log,true);
        } catch (Exception e) {
            log.error("BusiRoleUgLogDiffHandler.saveDiffDetail error,", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * Copies group name, number and std id/desc from the group lookup, and role name and number
     * from the "fname"/"fnumber" keys of the role lookup, only when an entry exists; otherwise
     * those fields stay as they were. Change type, its text and the op text are always set. The
     * passed bean itself is modified and returned.
     */
    private UsrGrpBusiRole full(UsrGrpBusiRole bru, Map<Long, UsrGrpUser> usrGrpInfoMap ,Map<Long,Map<String,Object>> roleMap, EnumsDataChangeType dataChangeType, String dataChangeTypeDesc, String opDesc) {
        Long ugId = bru.getUserGroupId();
        UsrGrpUser usrGrpUser = usrGrpInfoMap.get(ugId);
        if (null != usrGrpUser) {
            bru.setUserGroupName(usrGrpUser.getUsrGrpName());
            bru.setUserGroupNum(usrGrpUser.getUsrGrpNumber());
            bru.setUsrGrpStdId(usrGrpUser.getUsrGrpStdId());
            bru.setUsrGrpStdDesc(usrGrpUser.getUsrGrpStdDesc());
        }
        Map<String, Object> roleInfoMap = roleMap.get(StringUtils.isEmpty(bru.getBusiRoleId())?0L:Long.valueOf(bru.getBusiRoleId()));
        if (null!=roleInfoMap && !roleInfoMap.isEmpty()){
            bru.setBusiRoleName((String)roleInfoMap.get("fname"));
            bru.setBusiRoleNumber((String)roleInfoMap.get("fnumber"));
        }
        bru.setDataChangeType(dataChangeType);
        bru.setDataChangeTypeDesc(dataChangeTypeDesc);
        bru.setOpDesc(opDesc);
        return bru;
    }
}
