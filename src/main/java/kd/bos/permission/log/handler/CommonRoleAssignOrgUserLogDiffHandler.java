/*
 * Turns a compressed change record of dimension-scoped user role assignments into per-dimension
 * detail rows. saveLogDiff reads removed, added and updated PermUserRole lists, unions their user
 * ids, and hands everything to saveDiffDetail. saveDiffDetail groups dimension ids by dimension
 * type, loads user and dimension details in bulk, and converts each entry through pur2ldu into a
 * LogDimUser saved by LogDimUser.save2DB. The changed users are then stored as affected users, and
 * the log record is marked "success" or given the exception message.
 */
package kd.bos.permission.log.handler;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.Dim;
import kd.bos.permission.cache.model.PermUserRole;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.enums.EnumsDataChangeType;
import kd.bos.permission.log.model.LogDimUser;
import kd.bos.permission.log.service.GenDiffService;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.util.StringUtils;

/**
 * 通用角色用户分配
 */
public class CommonRoleAssignOrgUserLogDiffHandler implements PermLogDiffHandler {

    private static final Log log = LogFactory.getLog(CommonRoleAssignOrgUserLogDiffHandler.class);

    @Override
    public void delChildTab(String fidStr) {
        // 删除子表信息
        PermLogService.delChildTab("t_perm_log_diff_dimuser", fidStr);
        // Clears both child tables this handler writes, the dimension-user diff rows and the
        // affected users.
        PermLogService.delChildTab("t_perm_log_user", fidStr);
    }

    @Override
    public void genLogDiff(Long fid, String preImage, String afterImage) {
    }

    /**
     *  保存日志差异到数据库中
     * @param permLogId 日志主表ID
     * @param content  日志主表中的日志内容
     */
    @Override
    public void saveLogDiff(Long permLogId, String content) {
        // Any exception below is caught, logged and recorded on the log record through
        // updateHasGenDiff rather than propagated.
        try {
            content = StrUtil.uncompress(content);
            //反序列化日志内容
            Map<String, Object> logsMap = new ObjectMapper().readValue(content, Map.class);
            String langStr = (String) logsMap.get("langStr");
            // 删除集合反序列化
            ObjectMapper delObjMapper = new ObjectMapper();
            // The node is serialized back to JSON and re-read as List<PermUserRole>, because the
            // raw Map holds only maps; a missing node becomes null and then an empty list.
            List<PermUserRole> delList = delObjMapper.readValue(delObjMapper.writeValueAsString(logsMap.get("del")), delObjMapper.getTypeFactory().constructParametricType(List.class, PermUserRole.class));
            delList = null == delList ? new ArrayList<>(0) : delList;
            // 新增集合反序列化
            ObjectMapper addObjMapper = new ObjectMapper();
            List<PermUserRole> addList = addObjMapper.readValue(addObjMapper.writeValueAsString(logsMap.get("add")), addObjMapper.getTypeFactory().constructParametricType(List.class, PermUserRole.class));
            addList = null == addList ? new ArrayList<>(0) : addList;
            // 修改集合反序列化
            ObjectMapper updateObjMapper = new ObjectMapper();
            // The "update" node is read the same way; its entries later become rows with the
            // UPDATE change type.
            List<PermUserRole> updateList = updateObjMapper.readValue(updateObjMapper.writeValueAsString(logsMap.get("update")), updateObjMapper.getTypeFactory().constructParametricType(List.class, PermUserRole.class));
            updateList = null == updateList ? new ArrayList<>(0) : updateList;
            //获得用户ID集合
            Set<Long> delUserIdSet = delList.stream().map(PermUserRole::getFuserid).collect(Collectors.toSet());
            Set<Long> addUserIdSet = addList.stream().map(PermUserRole::getFuserid).collect(Collectors.toSet());
            Set<Long> updateUserIdSet = updateList.stream().map(PermUserRole::getFuserid).collect(Collectors.toSet());
            //将所有出现过变化的用户ID加入set中
            delUserIdSet.addAll(addUserIdSet);
            delUserIdSet.addAll(updateUserIdSet);
            // Details are saved before the affected users and the success mark, so a failure
            // leaves the error message on the record.
            saveDiffDetail(permLogId, delList, addList, updateList, delUserIdSet, langStr);
            List<User> userList = UserHelper.getUserListBySet(delUserIdSet, langStr);
            saveInfluenceUser(permLogId, userList);
            // 更新日志差异生成结果
            GenDiffService.updateHasGenDiff(permLogId, "success");
            // Runs after the success mark, so an exception here overwrites it with the message
            // through the catch.
            permChangedExt("perm_userrole_multype", content, permLogId);
        } catch (Exception e) {
            log.error("CommonRoleAssignOrgUserLogDiffHandler.saveLogDiff error", e);
            // 出现异常时记录异常信息
            GenDiffService.updateHasGenDiff(permLogId, e.getMessage());
        }
    }

    /**
     * @param permLogId     日志主表ID
     * @param delList       删除集合
     * @param addList       新增集合
     * @param updateList    修改集合
     * @param changedUserIdSet 用户ID集合
     * @param langStr       语言
     */
    private void saveDiffDetail(Long permLogId, List<PermUserRole> delList, List<PermUserRole> addList, List<PermUserRole> updateList, Set<Long> changedUserIdSet, String langStr) {
        //按维度类型分组, key：维度类型 value:维度ID集合
        Map<String,Set<Long>> dimTypeDimIdMap = new HashMap<>(8);
        // The orgid field is treated as the dimension id; each dimension type keeps a set, so a
        // dimension shared by several entries is fetched once.
        for (PermUserRole pur : delList) {
            dimTypeDimIdMap.computeIfAbsent(pur.getFdimtype(), k -> new HashSet<>(8)).add(pur.getForgid());
        }
        for (PermUserRole pur : addList) {
            dimTypeDimIdMap.computeIfAbsent(pur.getFdimtype(), k -> new HashSet<>(8)).add(pur.getForgid());
        }
        for (PermUserRole pur : updateList) {
            dimTypeDimIdMap.computeIfAbsent(pur.getFdimtype(), k -> new HashSet<>(8)).add(pur.getForgid());
        }
        // When all three lists are empty nothing is saved here, yet the caller still stores an
        // empty affected-user list and marks success.
        if (null!=dimTypeDimIdMap && !dimTypeDimIdMap.isEmpty()){
            List<LogDimUser> list = new ArrayList<>(10);
            // Control types and users are fetched once for all dimension types, while dimensions
            // are fetched per type inside the loop.
            Map <String,Map<String,Object>>permCtrlTypeMap = IsoDimHelper.getPermCtrlTypeMap(langStr);
            Map<Long, User> userInfoMap = UserHelper.getUserInfoMapByIds(changedUserIdSet, langStr);
            EnumsDataChangeType delEnum = EnumsDataChangeType.DEL;
            EnumsDataChangeType addEnum = EnumsDataChangeType.ADD;
            EnumsDataChangeType updateEnum = EnumsDataChangeType.UPDATE;
            String delDesc = ConstantsHelper.getDel();
            String addDesc = ConstantsHelper.getAdd();
            String updateDesc = ConstantsHelper.getUpdate();
            String includeDesc = ConstantsHelper.getInclude();
            String notIncludeDesc = ConstantsHelper.getNotInclude();

            // Rows come out grouped by dimension type in HashMap iteration order, and within a
            // type as removals, then additions, then updates.
            for (Map.Entry<String,Set<Long>> dimTypeDimId : dimTypeDimIdMap.entrySet()){
                String key = dimTypeDimId.getKey();
                Set<Long> value = dimTypeDimId.getValue();
                if (null==value || value.isEmpty()){
                    continue;
                }
                //通过维度类型和维度ID 得到维度信息
                Map<Long, Dim> dimMap = IsoDimHelper.getDimMap(new LinkedList<>(value), key);
                // The type's display name comes from its "fname" entry and also goes into the op
                // text, for example the add word followed by the org-user text built for that
                // name.
                Map<String, Object> dimTypeMap = permCtrlTypeMap.get(key);
                String dimTypeName = (String) dimTypeMap.get("fname");
                // 操作描述
                String orgUserDesc = ConstantsHelper.getOrgUser(dimTypeName);
                String delOpDesc = delDesc + orgUserDesc;
                String addOpDesc = addDesc + orgUserDesc;
                String updateOpDesc=updateDesc+orgUserDesc;

                // Each full list is filtered once per dimension type; Objects.equals lets a null
                // dimension type match its own group.
                List<LogDimUser> del = delList.stream().filter(x->Objects.equals(x.getFdimtype(),key))
                        .map(pur1 -> pur2ldu(dimMap, userInfoMap, pur1, delEnum, delDesc, delOpDesc, dimTypeName,includeDesc,notIncludeDesc)).collect(Collectors.toList());

                List<LogDimUser> add = addList.stream().filter(x->Objects.equals(x.getFdimtype(),key))
                        .map(pur1 -> pur2ldu(dimMap, userInfoMap, pur1, addEnum, addDesc, addOpDesc, dimTypeName,includeDesc,notIncludeDesc)).collect(Collectors.toList());

                List<LogDimUser> update = updateList.stream().filter(x->Objects.equals(x.getFdimtype(),key))
                        .map(pur1 -> pur2ldu(dimMap, userInfoMap, pur1, updateEnum, updateDesc, updateOpDesc, dimTypeName,includeDesc,notIncludeDesc)).collect(Collectors.toList());

                list.addAll(del);
                list.addAll(add);
                list.addAll(update);
            }
            // 保存维度用户差异明细
            LogDimUser.save2DB(list, permLogId);
        }
    }

    /**
     * Builds a fresh LogDimUser from one entry. User and dimension ids are always copied, while
     * user details (true name, number, username, phone, email) and dimension number/name are
     * copied only when the lookups hold them. Dimension type and its name, start and end times,
     * the change type, its text and the op text are copied as given.
     */
    private LogDimUser pur2ldu(Map<Long, Dim> dimMap, Map<Long, User> userInfoMap, PermUserRole pur, EnumsDataChangeType dataChangeType, String dataChangeTypeDesc, String opDesc,String dimTypeName,String includeDesc,String notIncludeDesc) {

        LogDimUser ldu = new LogDimUser();
        // 设置用户信息
        Long fuserid = pur.getFuserid();
        ldu.setUserId(fuserid);
        //填充用户其他信息
        User user = userInfoMap.get(fuserid);
        if (null != user) {
            ldu.setTrueName(user.getFtruename());
            ldu.setUserNumber(user.getFnumber());
            ldu.setUserName(user.getFusername());
            ldu.setPhone(user.getFphone());
            ldu.setEmail(user.getFemail());
        }
        // 设置维度信息
        Long dimId = pur.getForgid();
        // Uses the same orgid value that saveDiffDetail grouped by, so it matches the dimMap keys.
        ldu.setDimId(dimId);
        //通过维度ID得到维度信息
        Dim dim = dimMap.get(dimId);
        if (null != dim) {
            ldu.setDimNumber(dim.getDimNumber());
            ldu.setDimName(dim.getDimName());
        }
        String fisincludesuborg = pur.getFisincludesuborg();
        ldu.setIncludesuborg(fisincludesuborg);
        // A flag of "1" gives includeDesc, any other non-empty value such as "0" gives
        // notIncludeDesc, and an empty flag gives an empty string.
        String fisincludesuborgDesc = StringUtils.isEmpty(fisincludesuborg)?"":("1".equals(fisincludesuborg)?includeDesc:notIncludeDesc);
        ldu.setIncludesuborgDesc(fisincludesuborgDesc);
        ldu.setDimType(pur.getFdimtype());
        ldu.setDimTypeDesc(dimTypeName);
        ldu.setStarTime(pur.getFstarttime());
        ldu.setEndTime(pur.getFendtime());
        ldu.setDataChangeType(dataChangeType);
        ldu.setDataChangeTypeDesc(dataChangeTypeDesc);
        ldu.setOpDesc(opDesc);
        return ldu;
    }
}
