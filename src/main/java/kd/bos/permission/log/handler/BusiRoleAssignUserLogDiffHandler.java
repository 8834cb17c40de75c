/*
 * Builds the difference log for assigning users to business roles. saveLogDiff decompresses the
 * diff, converts its del and add lists into BizRoleUser entries and loads user details for every
 * id involved. It then writes one detail row per entry to t_perm_log_diff_user and stores the
 * affected users as influence rows. The status is set to success and the change relation recorded
 * only after both writes succeed; otherwise the exception message becomes the status.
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
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.BizRoleUser;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.enums.EnumsDataChangeType;
import kd.bos.permission.log.model.LogUser;
import kd.bos.permission.log.service.GenDiffService;
import kd.bos.permission.log.service.PermLogService;

/**
 * @description : 业务组织角色分配人员
 */
public class BusiRoleAssignUserLogDiffHandler implements PermLogDiffHandler {
    private static final Log log = LogFactory.getLog(BusiRoleAssignUserLogDiffHandler.class);

    /**
     * Clears both child tables that this handler fills, for the given ids.
     */
    @Override
    public void delChildTab(String fidStr) {
        // 分录表数据删除
        PermLogService.delChildTab("t_perm_log_diff_user", fidStr);
        // 影响用户信息删除
        PermLogService.delChildTab("t_perm_log_user", fidStr);
    }

    /**
     * Left empty; all work for this handler happens in saveLogDiff.
     */
    @Override
    public void genLogDiff(Long fid, String preImage, String afterImage) {

    }

    @Override
    public void saveLogDiff(Long fid, String diffContent) {
        try {
            String uncompress = StrUtil.uncompress(diffContent);
            ObjectMapper mapper = new ObjectMapper();
            Map<String, Object> diffMap = mapper.readValue(uncompress, Map.class);
            String langStr = (String) diffMap.get("langStr");

            ObjectMapper delObjMapper = new ObjectMapper();
            // Each list is written back to JSON and re-read with a List<BizRoleUser> type, which
            // turns Jackson's generic maps into typed objects. A missing key serializes as null
            // and reads back as null.
            List<BizRoleUser> delList = delObjMapper.readValue(delObjMapper.writeValueAsString(diffMap.get("del")),
                    delObjMapper.getTypeFactory().constructParametricType(List.class, BizRoleUser.class));
            // Null lists become empty, so the loops below and saveDiffDetail need no null checks.
            delList = null == delList ? new ArrayList<>(0) : delList;
            ObjectMapper addObjMapper = new ObjectMapper();
            List<BizRoleUser> addList = addObjMapper.readValue(addObjMapper.writeValueAsString(diffMap.get("add")),
                    addObjMapper.getTypeFactory().constructParametricType(List.class, BizRoleUser.class));
            addList = null == addList ? new ArrayList<>(0) : addList;

            // 生成日志差异子表，涉及人事影响子表
            Set<Long> userIdSet = new HashSet<>(8);
            // Ids from both lists go into one set, so a user who is both removed and added is
            // loaded once: removing user 5 and adding users 5 and 7 gives {5, 7}.
            for (BizRoleUser bizRoleUser : delList) {
                userIdSet.add(bizRoleUser.getFuserid());
            }
            for (BizRoleUser bizRoleUser : addList) {
                userIdSet.add(bizRoleUser.getFuserid());
            }
            // 人员数据map
            Map<Long, User> userInfoMap = UserHelper.getUserInfoMapByIds(userIdSet, langStr);
            // 日志差异详情落库
            this.saveDiffDetail(fid, delList, addList, userInfoMap);
            // 人事影响子表落库
            this.saveInfluenceUser(fid, userInfoMap.values().stream().collect(Collectors.toList()));

            // 更新日志差异分析状态
            GenDiffService.updateHasGenDiff(fid, "success");
            // 记录变更关系
            this.permChangedExt("perm_bizroleuser", uncompress, fid);

        } catch (Exception e) {
            // saveDiffDetail rethrows its failures as KDBizException, so a failed insert also
            // lands here and skips the influence rows and the success status.
            log.error("BusiRoleAssignUserLogDiffHandler.genLogDiff error", e);
            GenDiffService.updateHasGenDiff(fid, e.getMessage());
        }
    }

    /**
     * 生成日志差异详情
     */
    private void saveDiffDetail(Long fid, List<BizRoleUser> delList, List<BizRoleUser> addList, Map<Long, User> userInfoMap) {
        // Each operation description is the localized verb joined to the localized word for user.
        try {
            EnumsDataChangeType delEnum = EnumsDataChangeType.DEL;
            EnumsDataChangeType addEnum = EnumsDataChangeType.ADD;
            StringBuilder sb;
            // 数据变更操作描述-用户
            String userConst = ConstantsHelper.getUser();
            String delDesc = ConstantsHelper.getDel();
            String delOpDesc = delDesc + userConst;
            String addDesc = ConstantsHelper.getAdd();
            String addOpDesc = addDesc + userConst;

            List<LogUser> del = delList.stream().map(bizru -> this.trans2LogUser(bizru, userInfoMap, delEnum, delDesc, delOpDesc)).collect(Collectors.toList());
            List<LogUser> add = addList.stream().map(bizru -> this.trans2LogUser(bizru, userInfoMap, addEnum, addDesc, addOpDesc)).collect(Collectors.toList());
            // Added rows are appended after deleted ones, so deletions are inserted first, then
            // additions.
            del.addAll(add);

            // 落库
            sb = new StringBuilder();
            sb.append("insert into ").append("t_perm_log_diff_user");
            sb.append("(fid, fperm_logid, fuser_id, fuser_name, fuser_number, fuser_username, fphone, fstarttime, fendtime, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)")
                    .append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?)");

            int size = del.size();
            // One generated id is made per row, and ids[i] belongs to the i-th merged entry; for
            // example, two removals and one addition give size 3 and three ids.
            long[] ids = ID.genLongIds(size);
            List<Object[]> paramList = new ArrayList<>(size);
            LocalDateTime curTime = LocalDateTime.now();
            Object[] obj = null;
            for (int i = 0; i < size; i++) {
                LogUser one = del.get(i);
                // The values follow the thirteen columns of the insert statement in order, so a
                // change to either must be made in both.
                obj = new Object[]{ids[i], fid, one.getUserId(), StrUtil.nullAbleStr(one.getTrueName()), StrUtil.nullAbleStr(one.getUserNumber()),
                        StrUtil.nullAbleStr(one.getUserName()), StrUtil.nullAbleStr(one.getPhone()), one.getFstarttime(), one.getFendtime(), StrUtil.nullAbleStr(one.getOpDesc()), curTime, one.getDataChangeType().getType(),
                        String.valueOf(one.getDataChangeType().getType())};
                paramList.add(obj);
            }
            // The rows go to the log database route, and any failure is wrapped in KDBizException
            // with the original message.
            SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
        } catch (Exception e) {
            log.error("BusiRoleAssignUserLogDiffHandler.saveDiffDetail error,", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * Copies the assignment's user id and validity period, plus the given change type and
     * descriptions, into a LogUser.
     */
    private LogUser trans2LogUser(BizRoleUser bizru, Map<Long, User> userInfoMap, EnumsDataChangeType dataChangeType, String dataChangeTypeDesc, String opDesc) {
        LogUser logUser = new LogUser();

        Long fuserid = bizru.getFuserid();
        logUser.setUserId(fuserid);
        User user = userInfoMap.get(fuserid);
        // A user missing from the map keeps only the id, period and change fields, and its name,
        // number and phone reach the insert through StrUtil.nullAbleStr.
        if (null != user) {
            logUser.setUserNumber(user.getFnumber()); //fnumber
            logUser.setUserName(user.getFusername()); //fusername
            logUser.setTrueName(user.getFtruename()); //ftruename
            logUser.setPhone(user.getFphone());
            logUser.setEmail(user.getFemail());
        }

        logUser.setFstarttime(bizru.getFstarttime());
        logUser.setFendtime(bizru.getFendtime());
        logUser.setDataChangeType(dataChangeType);
        logUser.setDataChangeTypeDesc(dataChangeTypeDesc);
        logUser.setOpDesc(opDesc);

        return logUser;
    }

}
